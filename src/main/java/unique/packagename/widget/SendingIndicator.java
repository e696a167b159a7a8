/*
 * Animated image view that cycles through three frames by posting delayed messages to its own
 * Handler. Each tick advances mState, schedules the next tick, decodes that state's bitmap into
 * mImageHolder and invalidates, so onDraw paints the new frame. A pending message is the only
 * running flag, so stop, detaching and hiding all end the cycle by removing it. Subclasses change
 * the frames by overriding updateImageResourceForState.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import unique.packagename.R;

public class SendingIndicator extends ImageView {
	public static final int UPDATE_DELAY_DEFAULT = 1*1000;
	private static final int UPDATE_MSG_ID = 1;

	protected Context mContext;
	protected Bitmap mImageHolder;

	protected int mUpdateDelay = UPDATE_DELAY_DEFAULT;
	/**
	 * Sets how long frame 1 stays after the wrap from state 3; setUpdateDelay leaves it unchanged.
	 */
	protected int mUpdateDelayLonger = UPDATE_DELAY_DEFAULT;

	protected int mState = 1;

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * view, and tick runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_MSG_ID) {
				tick();
			}
		}
	};

	public SendingIndicator(Context context) {
		super(context);
		mContext = context;
		updateImageResourceForState();
	}
	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		updateImageResourceForState();
	}
	public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		updateImageResourceForState();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!isInEditMode()){
			// Drawn unscaled at 0,0 before super.onDraw, so any drawable set on the ImageView
			// paints over it.
			canvas.drawBitmap(mImageHolder, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	public void restart() {
		stop();
		mState = 1;
		start();
	}

	public void start() {
		// Prevents a second message chain. Starting from state 1, the immediate tick shows frame 2
		// first, and frame 3 follows after mUpdateDelay.
		if(!isRunning()) {
			updateImageResourceForState();
			tick(); // advance to the next frame and schedule the following one
		}
	}

	public void stop() {
		if(mHandler!=null) {
			mHandler.removeMessages(UPDATE_MSG_ID);
		}
	}

	private boolean isRunning() {
		return mHandler.hasMessages(UPDATE_MSG_ID);
	}

	protected void updateImageResourceForState() {
		final Resources res = mContext.getResources();
		switch(mState) {
		case 1: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1); break;
		case 2: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending2); break;
		case 3: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending3); break;
		default: mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1); break;
		}
	}

	private void tick() {
		switch(mState) {
		case 1:
			mState = 2;
			scheduleUpdate(mUpdateDelay);
			break;
		case 2:
			mState = 3;
			scheduleUpdate(mUpdateDelay);
			break;
		case 3:
			mState = 1;
			scheduleUpdate(mUpdateDelayLonger);
			break;
		default:
			break;
		}
		updateImageResourceForState();
		invalidate();
	}

	public void setUpdateDelay(int updateDelay) {
		mUpdateDelay = updateDelay;
	}

	private void scheduleUpdate(int delay) {
		if(mHandler != null) {
			Message newMsg = mHandler.obtainMessage(UPDATE_MSG_ID);
			mHandler.sendMessageDelayed(newMsg, delay);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		if(visibility != VISIBLE) {
			stop();
		}
		super.setVisibility(visibility);
	}
}
