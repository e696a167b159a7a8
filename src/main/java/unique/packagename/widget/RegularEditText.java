/*
 * EditText whose three constructors call init only outside the layout editor preview; init has an
 * empty body, so at run time it behaves as a plain EditText.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RegularEditText extends EditText {
	private static Typeface mTypeface;

    public RegularEditText(Context context) {
        super(context);
        // isInEditMode is true during the design-time preview, where init is skipped.
        if (!isInEditMode()) {
            init();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public RegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init() {
    }
}
