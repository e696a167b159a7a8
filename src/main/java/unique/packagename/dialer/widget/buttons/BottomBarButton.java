/*
 * Button subclass whose four action hooks only delegate to the superclass, so its behaviour is
 * that of Button.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.widget.Button;

public class BottomBarButton extends Button {
	
	public BottomBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomBarButton(Context context) {
		super(context);
	}

	@Override
	public void actionDown() {
		super.actionDown();
	}

	@Override
	public void actionUp() {
		super.actionUp();
	}

	@Override
	public void actionCancel(boolean isPressed) {
		super.actionCancel(isPressed);
	}

	/**
	 * The superclass result is passed through unchanged.
	 */
	@Override
	public boolean actionLongClick() {
		return super.actionLongClick();
	}
}
