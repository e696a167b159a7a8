/*
 * Button that edits a linked TextView set through setTextView, by appending, removing the last
 * character or clearing. The reference is dropped on detach, so it must be set again before
 * editing.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.widget.Button;

public class TextEditButton extends Button {
	private TextView mTextView;

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public TextView getTextView() {
		return mTextView;
	}

	public TextEditButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TextEditButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TextEditButton(Context context) {
		super(context);
	}

	public void appendText(String text) {
		mTextView.append(text);
	}

	/**
	 * Empty text is left unchanged. Otherwise the last character is cut, and a result with no
	 * characters is written as null. Example: "12" becomes "1", and "1" becomes null.
	 */
	public void backspace() {
		String text = mTextView.getText().toString();

		if (text.length() == 0) {
			return;
		}

		String newText = text.substring(0, text.length() - 1);

		if (newText.length() <= 0) {
			mTextView.setText(null);
		} else {
			mTextView.setText(newText);
		}
	}

	public void clearText() {
		mTextView.setText(null);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTextView = null;
	}
}
