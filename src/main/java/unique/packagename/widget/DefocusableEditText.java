/*
 * Edit text that drops focus when Back reaches it before the input method, and that can show error
 * text in a separate TextView.
 */
package unique.packagename.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class DefocusableEditText extends MainEditText {
	
	private TextView errorView;

	public DefocusableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DefocusableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefocusableEditText(Context context) {
		super(context);
	}
	
	@Override
	@SuppressLint("InlinedApi") public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Down and up events of Back both clear focus, and the event still goes on to the default
		// handling afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			super.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setErrorTextView(TextView view){
		errorView = view;
	}
	
	/**
	 * Once a TextView is set, the error text goes there and the built-in error popup is not used.
	 */
	@Override
	public void setError(CharSequence error) {
		if(errorView != null){
			errorView.setText(error);
		} else {
			super.setError(error); 
		}
	}

}
