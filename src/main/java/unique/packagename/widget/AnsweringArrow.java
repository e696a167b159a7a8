/*
 * Arrow variant of SendingIndicator that picks one of three arrow frames for the current state and
 * can rotate each frame by a set angle. Its constructors set update delays of 700 and 1000.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * Answering indicator (arrow).
 *
 */
public class AnsweringArrow extends SendingIndicator {

    public static final int UPDATE_DELAY_ARROW = 700;
    private int mRotation = 0;

    public AnsweringArrow(Context context) {
        super(context);
		// Assigned after super(...) returns, so these values replace whatever the superclass
		// constructor left in the two fields.
		mUpdateDelay = AnsweringArrow.UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
    }

    public AnsweringArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
		mUpdateDelay = AnsweringArrow.UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
    }

    public AnsweringArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		mUpdateDelay = AnsweringArrow.UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = 1000;
    }

    @Override
    protected void updateImageResourceForState() {
        Resources res = mContext.getResources();
        switch (mState) {
            case 1 :
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_1);
                break;
            case 2 :
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_2);
                break;
            case 3 :
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
                break;
            // Any state other than 1, 2 or 3, 0 included, shows the third frame.
            default:
                mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
        }
		// Each call decodes a fresh bitmap, and only a positive angle rotates it, so
		// setRotation(-90) leaves the frames upright.
		if(mRotation > 0){
			rotate();
		}
    }

	private void rotate() {
		Matrix mat = new Matrix();
		mat.postRotate(mRotation);
		// Filtering is on; a 90-degree turn swaps the sides, so a 40x20 frame becomes 20x40.
		mImageHolder = Bitmap.createBitmap(mImageHolder, 0, 0, mImageHolder.getWidth(), mImageHolder.getHeight(), mat, true);
	}

	/**
	 * Overloads View.setRotation(float) rather than overriding it, so an int argument lands here
	 * and the view itself is not turned; the angle takes effect from the next frame update.
	 */
	public void setRotation(int degrees) {
		mRotation = degrees;
	}

}
