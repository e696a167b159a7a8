/*
 * TextWatcher that checks the text on each change with the subclass's isTextValid. It then
 * recolors the EditText and calls onValidText or onInValidText. It remembers the last result and
 * acts only when validity flips or the text is at most one character long.
 */
package unique.packagename.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import unique.packagename.R;

public abstract class CustomTextWatcher implements TextWatcher {
    private static final String DEFAULT_HINT_MSG = "Something is wrong :)";
    private static final int DEFAULT_VALID_COLOR = Color.BLACK;
    private static final int DEFAULT_INVALID_COLOR = Color.RED;
    public String invalidHintText = DEFAULT_HINT_MSG;

    /**
     * Starts false and is updated only when the callbacks run.
     */
    private boolean wasTextValid;
    private Context mContext;

    public CustomTextWatcher(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public abstract boolean isTextValid(String text);

    protected int getInvalidTextColor() {
        return mContext.getResources().getColor(R.color.text_watcher_default_invalid);
    }

    protected int getValidTextColor() {
        return mContext.getResources().getColor(R.color.text_watcher_default_valid);
    }

    public abstract void onInValidText();

    public abstract void onValidText();

    public abstract EditText getEditText();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Text counts as valid only when isTextValid accepts it and getEditText returns a view.
        boolean isTextValid = (isTextValid(text.toString()) && (getEditText() != null));
        // Recolor only for short text or when validity changes
        if ((text.length() <= 1) || (isTextValid != wasTextValid)) {
            // Because wasTextValid starts false, an invalid first character does not flip
            // validity. The length rule still colors that character red and calls onInValidText.
            if (isTextValid) {
                getEditText().setTextColor(getValidTextColor());
                onValidText();
                wasTextValid = true;
            } else {
                getEditText().setTextColor(getInvalidTextColor());
                onInValidText();
                wasTextValid = false;
            }
        }
    }
}
