/*
 * Gallery that divides horizontal fling velocity by a settable divider before Gallery handles it,
 * so one fling travels fewer items; flings can also be declined outright.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery with adjustable fling speed.
 *
 */
public class SlowGallery extends Gallery {

    /**
     * Starts at 4; a divider of 1 leaves velocity unchanged. For example, a 2000 px/s fling
     * reaches Gallery as 500 px/s.
     */
    private int mFlingVelocityDivider = GALLERY_DIVIDER_SLOW;
    public static final int GALLERY_DIVIDER_DEFAULT = 1;
    public static final int GALLERY_DIVIDER_SLOW = 4;
    public static final int GALLERY_DIVIDER_VERY_SLOW = 8;

	/**
	 * When false, onFling returns false without calling super, so Gallery never receives the
	 * fling.
	 */
	private boolean mFlingMoreThanOne = true;

    public SlowGallery(Context context) {
        super(context);
    }


    public SlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingMoreThanOne(boolean flingMoreThanOne) {
		this.mFlingMoreThanOne = flingMoreThanOne;
	}

	public void setFlingVelocityDivider(int flingVelocityDivider) {
		this.mFlingVelocityDivider = flingVelocityDivider;
	}

	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// If swipes of more than one image are enabled: Just pass it to super...
		if(mFlingMoreThanOne) {
			// Only the horizontal velocity is scaled; velocityY passes through unchanged.
			return super.onFling(e1, e2, (velocityX / (float)mFlingVelocityDivider), velocityY);            
		}
		// otw: decline this event
		return false;
    }

}
