/*
 * AppCompatTextView with static Roboto-Medium helpers: getCustomTypeface loads the asset on its
 * first call and caches it in a static field shared by all callers, and setCustomFont applies that
 * font to any TextView. The view's own init is empty, so constructing one does not change its
 * font.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TittleTextView extends AppCompatTextView {
    private static Typeface mTypeface;

    public TittleTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }
    public TittleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }
    public void init() {
    }
    public static void setCustomFont(TextView textView) {
        Typeface tf = getCustomTypeface();
        // Passing the existing style keeps bold or italic when the view already has a typeface.
        if (textView.getTypeface() != null) {
            textView.setTypeface(tf, textView.getTypeface().getStyle());
        } else {
            textView.setTypeface(tf);
        }
    }

    public static Typeface getCustomTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                                      getFont());
        }
        return mTypeface;
    }

    @NonNull
    public static String getFont() {
        return "fonts/Roboto-Medium.ttf";
    }
}
