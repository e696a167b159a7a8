/*
 * An EditText subclass whose constructors all lead to an empty init hook; the three common
 * constructors skip that hook during layout editor preview.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class MainEditText extends EditText {

    private static Typeface mTypeface;

    public MainEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode())
            init();
    }

    public MainEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public MainEditText(Context context) {
        super(context);

        if (!isInEditMode())
            init();
    }

    /**
     * This constructor needs API level 21, as the annotation marks, and unlike the other
     * constructors it calls init without checking edit mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void init() {
    }
}
