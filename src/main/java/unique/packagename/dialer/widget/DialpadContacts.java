/*
 * A Dialpad variant using the standard dialer layout, which setCustomView can turn into a plain
 * keypad.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class DialpadContacts extends Dialpad
{

	public DialpadContacts(Context context)
	{
		super(context);
	}

	public DialpadContacts(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Hides the hide button and disables all lookups and rate checks for later key presses.
	 */
	public void setCustomView()
	{
		mHideDialpadButton.setVisibility(GONE);
		mCheckRateEnabled = false;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.dialer_dialpad;
	}

}
