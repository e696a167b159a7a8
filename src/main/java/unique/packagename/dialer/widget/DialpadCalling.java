/*
 * A Dialpad variant that inflates the in-call dialpad layout, returning layout id 0 in the layout
 * editor.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class DialpadCalling extends Dialpad
{

	public DialpadCalling(Context context)
	{
		super(context);
	}

	public DialpadCalling(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public int getLayoutId()
	{
		return isInEditMode() ? 0 : R.layout.calling_dialpad;
	}
}
