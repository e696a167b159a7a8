/*
 * An EditText that tells a registered listener when the back key reaches it before the input
 * method handles it, which is when the soft keyboard is being closed.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ControlledEditText extends EditText
{
	private IEditTextListener mListener;

	public ControlledEditText(Context context)
	{
		super(context);
	}

	public ControlledEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ControlledEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			notifyKeyboardHidden();
			// Returning false leaves the back key unconsumed, so the input method still gets it
			// and closes the keyboard.
			return false;
		}
		else
		{
			// Any other key is passed to the view's normal key dispatch, and that result is
			// returned.
			return super.dispatchKeyEvent(event);
		}
	}

	private void notifyKeyboardHidden()
	{
		if(mListener != null)
		{
			mListener.onKeyboardHidden(this);
		}
	}

	public void setListener(IEditTextListener listener)
	{
		this.mListener = listener;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The listener is dropped on detach, so the view keeps no reference to it after leaving
		// the window.
		mListener = null;
		super.onDetachedFromWindow();
	}

	public interface IEditTextListener
	{
		public void onKeyboardHidden(ControlledEditText editText);
	}

}
