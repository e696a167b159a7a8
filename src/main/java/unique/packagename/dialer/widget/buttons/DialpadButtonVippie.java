/*
 * DialpadButton subclass whose constructors each call setCustomFont. That method has an empty
 * body, so the class behaves like DialpadButton.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class DialpadButtonVippie extends DialpadButton {

	public DialpadButtonVippie(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context);
	}
	
	public DialpadButtonVippie(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context);
	}
	
	public DialpadButtonVippie(Context context) {
		super(context);
		setCustomFont(context);
	}
	
	private void setCustomFont(Context context) {
	}

}
