/*
 * EditText that sets its typeface to Roboto-Medium from the app's assets at construction, outside
 * the layout editor preview. The first instance's init loads the font into a static field, and all
 * later instances reuse that one Typeface.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class TittleEditText extends EditText {
    private static Typeface mTypeface;

    public TittleEditText(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }

    }

    public TittleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public TittleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    public void init() {
        // In edit mode init is skipped, so the preview shows the default font.
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(VippieApplication.getAssetsManager(),
                    getFont());
        }
        setTypeface(mTypeface);
    }

    @NonNull
    private String getFont() {
        return "fonts/Roboto-Medium.ttf";
    }
}
