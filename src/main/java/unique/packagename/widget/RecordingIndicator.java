/*
 * Animated recording indicator: it reuses the base class's three-state frame cycle and timing, and
 * swaps in recording frames by overriding how each state's bitmap is decoded.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import unique.packagename.R;

public class RecordingIndicator extends SendingIndicator {

	public RecordingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecordingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordingIndicator(Context context) {
		super(context);
	}

	/**
	 * The base constructors call this after setting mContext, so it may rely only on inherited
	 * state; any mState outside 1 to 3 falls back to the first frame.
	 */
	@Override
	protected void updateImageResourceForState() {
		final Resources res = mContext.getResources();
		
		switch(mState) {
		case 1: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1); break;
		case 2: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_2); break;
		case 3: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_3); break;
		default: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.animation_rec_1); break;
		}
	}
}
