/*
 * Editing key that removes the last character of the linked text view on release and clears the
 * whole text on a long press. The down and cancel hooks add nothing to TextEditButton.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class BackspaceButton extends TextEditButton {

	public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BackspaceButton(Context context) {
		super(context);
	}

	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {
		super.actionUp();
		backspace();
	}

	@Override
	public void actionCancel(boolean isPressed) {
		super.actionCancel(isPressed);
	}

	/**
	 * Reports the long press as handled whatever the superclass returns, after clearing the text.
	 */
	@Override
	public boolean actionLongClick() {
		super.actionLongClick();
		clearText();
		return true;
	}

}
