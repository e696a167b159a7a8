/*
 * Base fragment activity that sets up its window, tells a static start listener about each
 * creation, and reports lifecycle state to the application. On resume it marks the app foreground
 * and sends an analytics screen view named after the concrete subclass. On pause it clears that
 * flag and, if the activity is finishing, notifies the registered activity listeners. The
 * finish-request handler is initialised in onCreate and destroyed in onDestroy, so the two calls
 * stay paired over the instance's life.
 */
package unique.packagename;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieFragmentActivity extends FragmentActivity implements IActivity {
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	/**
	 * Static, so one listener serves every instance of this class; a later
	 * setActivityStartListener call replaces it, and null turns notifications off.
	 */
	private static IActivityStartListener sActivityStartListener;
	private ActivityListeners mListeners = new ActivityListeners();

	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}

	public static void notifyActivityStarted() {
		if (sActivityStartListener != null) {
			sActivityStartListener.onActivityStarted();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window pans instead of resizing when the keyboard opens, and the keyboard stays
		// hidden on entry even if a field takes focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		notifyActivityStarted();

		finishRequestHandler.init(this);
	}

	@Override
	public void onResume() {
		VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
		super.onResume();
		storeAnaliticsData();
	}

	public void storeAnaliticsData() {
		try {
			Tracker tracker = VippieApplication.getTracker();
			tracker.setScreenName(getClass().getName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Log.e("VippieFragmentActivity", t);
		}
	}

	@Override
	public void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners hear only about real finishes, not pauses caused by another screen coming to
		// the front.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	protected void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				// getCurrentFocus returns null when no view has focus; the exception that follows
				// is caught below, and the keyboard is left as it is.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
