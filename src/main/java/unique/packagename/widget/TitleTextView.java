/*
 * TextView that provides a lazily created, static Roboto-Medium typeface from the app's assets and
 * a helper that applies it to any TextView. Its own constructors call an empty init, so instances
 * keep the default font unless setCustomFont is applied to them.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class TitleTextView extends TextView {
    private static Typeface mTypeface;

    public TitleTextView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public static void setCustomFont(TextView textView) {
        Typeface tf = getCustomTypeface();
        // When the view already has a typeface, its style (such as bold or italic) is passed along
        // and kept.
        if (textView.getTypeface() != null) {
            textView.setTypeface(tf, textView.getTypeface().getStyle());
        } else {
            textView.setTypeface(tf);
        }
    }

    public static Typeface getCustomTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(), "fonts/Roboto-Medium.ttf");
        }
        return mTypeface;
    }

    public void init() {
    }
}
