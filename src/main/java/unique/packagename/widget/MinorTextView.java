/*
 * A TextView subclass whose three constructors call an empty init hook, except when the layout
 * editor is rendering a preview.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MinorTextView extends TextView {

    private static Typeface mTypeface;

    public MinorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Skipped in preview, where isInEditMode returns true.
        if (!isInEditMode())
            init();
    }

    public MinorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }
    public MinorTextView(Context context) {
        super(context);

        if (!isInEditMode())
            init();
    }

    public void init() {
    }
}
