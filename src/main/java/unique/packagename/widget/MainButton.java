/*
 * A Button subclass whose constructors call an empty init hook, skipping it when the view is drawn
 * in the layout editor's preview.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class MainButton extends Button {

    private static Typeface mTypeface;

    public MainButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // isInEditMode is true only in design-time preview, where init is not run.
        if (!isInEditMode())
            init();
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public MainButton(Context context) {
        super(context);

        if (!isInEditMode())
            init();
    }

    public void init() {
    }

}
