/*
 * Shows a swipeable intro pager before the main screen, and ends it by recording that the intro
 * was seen and then opening Main. The adapter gives web intro fragments to the ViewPager, and
 * their buttons call back into setNextPage. A leftward fling on the last page, the back key and
 * setNextPage past the end all reach skipIntro. A gesture detector fed by the pager's touch
 * listener spots the fling, and a Handler runs the exit 200 ms later.
 */
package unique.packagename.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jalvatra.util.Log;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragmentActivity;
import unique.packagename.registration.intro.first.FreeCallFragment;
import unique.packagename.registration.intro.first.InviteFragment;
import unique.packagename.registration.intro.first.RateFragment;
import unique.packagename.settings.SettingsEditor;

public class IntroActivity extends VippieFragmentActivity {
	private IntroPagerAdapter mIntroPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * These values are in pixels and pixels per second. A fling must move more than 120 leftward,
	 * drift no more than 250 vertically and move faster than 200 horizontally.
	 */
	final int SWIPE_MIN_DISTANCE = 120;
	final int SWIPE_MAX_OFF_PATH = 250;
	final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * The Handler is created with the activity on the main thread, so the delayed skipIntro runs
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Caps the pager length: getCount is min(3, 1) = 1, so index 0 is the only page and also the
	 * last one.
	 */
	public static final int NUMBER_OF_PAGES = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro_main);
		
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		mIntroPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mIntroPagerAdapter);

		final GestureDetector gesture = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
		
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						return super.onDoubleTap(e);
					}
		
					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
					}
		
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return super.onSingleTapConfirmed(e);
					}
		
					// Returning true keeps the detector tracking the gesture, so that onFling can
					// be reported.
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}
		
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						try {
							// Rejects mostly vertical motion: for example, a 300 px vertical drift
							// fails even with a long horizontal move.
							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
								return false;
		
							// right to left swipe
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								Log.d("current Item: " + mViewPager.getCurrentItem() + "childCount: " + mViewPager.getChildCount());
								// Only a fling on the last page exits. With one page, current item
								// 0 + 1 equals count 1, so any qualifying fling leaves the intro.
								if (mViewPager.getCurrentItem() + 1 == mIntroPagerAdapter.getCount()) {
									mHandler.postDelayed(new Runnable() {
									
										@Override
										public void run() {
											skipIntro();
										}
									}, 200);
								}
							}  
						} catch (Exception e) {
							Log.e("Intro Fling exception: ", e);
						}
						return false;
					}
				});
		
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Back does more than close the screen: it also marks the intro as seen and opens Main.
	 */
	@Override
	public void onBackPressed() {
		skipIntro();
	}
	
	/**
	 * Both fragment sets are built when the adapter is created. getItem serves only the web set,
	 * while getCount is bounded by the first array's length and NUMBER_OF_PAGES.
	 */
	class IntroPagerAdapter extends FragmentPagerAdapter {
		Fragment[] pages = {new FreeCallFragment(), 
				new InviteFragment(), 
				new RateFragment()};
		Fragment[] pagesWeb = {new unique.packagename.registration.intro.web.FreeCallFragment(), 
				new unique.packagename.registration.intro.web.InviteFragment(), 
				new unique.packagename.registration.intro.web.RateFragment()};
		
		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return getPages()[i];
		}

		@Override
		public int getCount() {
			return Math.min(pages.length, NUMBER_OF_PAGES);
		}
		
		private Fragment[] getPages() {
			return pagesWeb;
		} 
	}
	
	/**
	 * Smooth-scrolls to the next index if one exists, and otherwise ends the intro. With one page
	 * it always ends.
	 */
	public void setNextPage() {
		if (mViewPager.getCurrentItem() + 1 < mIntroPagerAdapter.getCount()) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		} else {
			skipIntro();
		}
	}

	/**
	 * Persists the seen flag before launching Main. finish() removes this screen, so pressing back
	 * from Main does not return here.
	 */
	public void skipIntro() {
		setIntroShowed();
		Intent conversations = new Intent(this, Main.class);
		startActivity(conversations);
		finish();
	}

	private void setIntroShowed() {
		SettingsEditor se = VippieApplication.getSettings().getEditor();
		se.get("was_intro").setValue(true);
		se.commit();
	}

}
