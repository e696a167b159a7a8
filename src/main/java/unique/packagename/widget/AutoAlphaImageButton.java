/*
 * ImageButton that dims its image when disabled and restores full opacity when enabled.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AutoAlphaImageButton extends ImageButton {

    private int alpha = 100;

    public AutoAlphaImageButton(Context context) {
        super(context);
    }

    public AutoAlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoAlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (enabled)
		{
			setAlpha(255);
		}
		else
		{
			// ImageView.setAlpha(int) takes 0 to 255, so a disabled button shows at 100/255, about
			// 39% opacity; the field has no setter, so this level is fixed.
			setAlpha(alpha);
		}
	}
}
