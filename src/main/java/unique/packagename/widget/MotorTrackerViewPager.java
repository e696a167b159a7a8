/*
 * Keeps a ViewPager's swipe paging behind a switch: while paging is off, both touch hooks return
 * false without calling the ViewPager's own handling, so the pager neither starts nor follows a
 * swipe.
 */
package unique.packagename.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off; pages can then change only through
 * setCurrentItem, for example from tabs.
 */
public class MotorTrackerViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public MotorTrackerViewPager(Context context) {
		super(context);
	}

	public MotorTrackerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The && stops before super, so a disabled pager never sees the touch and does not scroll.
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While paging is off, touches go straight to the page's own views.
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}
}
