package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;

public class DialpadNumber extends MainEditText {

	private TextWatcher mTextWatcher;
	private boolean isEditMode = false;

	public DialpadNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}

	public DialpadNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public DialpadNumber(Context context) {
		super(context);
		initialise();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DialpadNumber(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialise();
	}

	protected void initialise() {
		// Selectable text keeps the cursor and selection usable while the field reflects dialled
		// input.
		this.setTextIsSelectable(true);
		mTextWatcher = getNewTextWatcher();
		addTextChangedListener(mTextWatcher);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch switches to edit mode, which stops full formatting and shows the
				// cursor; the event is not consumed.
				setIsEditMode(true);
				return false;
			}
		});
		// Starts out of edit mode so typed digits are formatted as a whole number.
		setIsEditMode(false);
	}

	/**
	 * Set the height of text depending on its length and set BigTextSize if needed
	 */
	private void setupTextSize(CharSequence text) {
		// Fewer than 10 characters use the big size, e.g. 9 characters stay big and 10 switch to
		// small.
		if (text.length() < 10) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialpad_size_text_big));
		} else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialpad_size_text_small));
		}
	}

	/**
	 * Set the selection position in this text field
	 *
	 * @param text  text with which you're working
	 * @param start start position selection
	 * @param stop  stop position selection
	 */
	private void makeSelectionPosition(CharSequence text, int start, int stop) {
		// Clamps both ends into the range 0 to length so setSelection never gets an out-of-range
		// index.
		if (start > text.length()) {
			start = text.length();
		}
		if (stop > text.length()) {
			stop = text.length();
		}
		setSelection(start < 0 ? 0 : start, stop < 0 ? 0 : stop);
	}

	/**
	 * Required to enter new characters on the cursor pos or replace the selected characters
	 */
	@Override
	public void append(CharSequence text, int start, int end) {
		int cursorStart = Math.min(getSelectionStart(), getSelectionEnd());
		int cursorEnd = Math.max(getSelectionStart(), getSelectionEnd());
		// Throws if no valid selection exists, since substring needs 0 <= start <= end.
		String selected = getText().toString().substring(cursorStart, cursorEnd);
		// Replaces the selection with the new text, or inserts at the cursor when nothing is
		// selected; the start and end arguments are ignored.
		getText().replace(cursorStart, cursorEnd, text);
		setupTextSize(getText());
	}

	/**
	 * Formats the number when not in edit mode, otherwise normalizes it keeping the cursor position
	 *
	 * @param editable editable get currently number
	 */
	private void formatNumber(Editable editable) {
		if (!isEditMode()) {
			String countryCode = VippieApplication.getSettings().getCoutryCode();
			String formatted = PhoneNumberVippie.formatNumber(editable.toString(), countryCode);
			// Replaces the whole text with the formatted number; the watcher is detached by the
			// caller so this does not re-enter it.
			editable.clear();
			editable.append(formatted);
		} else {
			makeEditableWhitCursorPosition(editable);
		}
	}

	/**
	 * This method corrects the current cursor position and editable edit.
	 *
	 * @param editable editable get currently number
	 */
	private void makeEditableWhitCursorPosition(Editable editable) {
		int selectionStart = -1;
		int selectionEnd = -1;
		int lastLenght = -1;
		if (isTextSelectable()) {
			selectionStart = getSelectionStart();
			selectionEnd = getSelectionEnd();
			lastLenght = getText().length();
		}

		String matched = normalize(editable.toString());
		editable.clear();
		editable.append(matched);
		if (isTextSelectable()) {
			// Moves the cursor by the number of characters removed, e.g. length 8 shrinking to 6
			// moves it 2 to the left.
			int deltaLeght = lastLenght - editable.length();
			selectionStart -= deltaLeght;
			selectionEnd -= deltaLeght;
			makeSelectionPosition(editable, selectionStart, selectionEnd);
		}
	}

	/**
	 * Sets edit mode and cursor visibility
	 *
	 * @param isEditModeValue boolean editable edit enabled
	 */
	private void setIsEditMode(boolean isEditModeValue) {
		setCursorVisible(isEditModeValue);
		isEditMode = isEditModeValue;
	}

	/**
	 * This method returns boolean value edit mode
	 *
	 * @return isEditMode boolean editable edit enabled
	 */
	public boolean isEditMode() {
		return isEditMode;
	}

	/**
	 * This method is needed to track behavior for text and initialize the class TextWatcher
	 *
	 * @return TextWatcher object
	 */
	private TextWatcher getNewTextWatcher() {
		return new TextWatcher() {
			int selectionStart = -1;
			int selectionEnd = -1;
			int lenghtStart = -1;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (s != null) {
					setupTextSize(s);
					if (isTextSelectable()) {
						selectionStart = getSelectionStart();
						selectionEnd = getSelectionEnd();
						lenghtStart = getText().length();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Detached while editing so the clear and append below do not trigger this watcher
				// again.
				removeTextChangedListener(mTextWatcher);
				if (editable != null) {
					formatNumber(editable);
					checkLengthText(editable);
					if (isTextSelectable()) {
						// Uses the length captured before the change to shift the selection by the
						// amount the text grew or shrank.
						int deltaLeght = lenghtStart - editable.length();
						makeSelectionPosition(editable, selectionStart - deltaLeght, selectionEnd - deltaLeght);
					}
				}
				addTextChangedListener(mTextWatcher);
			}
		};
	}

	/**
	 * This method to check the field string length
	 *
	 * @param editable editable edit mode returned value
	 */
	private void checkLengthText(Editable editable) {
		// An empty field, a lone space, or a cursor at the end returns to formatting mode.
		if (editable.length() == 0) {
			setIsEditMode(false);
		}
		if (editable.length() == 1 && editable.toString().startsWith(" ")) {
			setIsEditMode(false);
		}
		if (isTextSelectable() && editable.length() == getSelectionStart()) {
			setIsEditMode(false);
		}
	}

	/**
	 * This method strips everything except digits, '*', '#' and spaces,
	 * keeping a leading '+' if the number contained one
	 *
	 * @param number a number to be normalized
	 * @return normalized number
	 */
	@NonNull
	private String normalize(String number) {
		// Any '+' anywhere moves to a single leading '+', e.g. "12+3" becomes "+123".
		boolean hasPlus = number.contains("+");
		String digitsString = number.replaceAll("[^0-9*#\\u0020]", "");
		return hasPlus ? "+" + digitsString : digitsString;
	}

	/**
	 * Dispatches the key event and updates the text size
	 *
	 * @param event key event {@code KeyEvent}
	 * @return result of the default dispatch
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Text size is updated after every key event, since keys may change the length without
		// passing through append.
		boolean flag = super.dispatchKeyEvent(event);
		setupTextSize(getText());
		return flag;
	}
}
