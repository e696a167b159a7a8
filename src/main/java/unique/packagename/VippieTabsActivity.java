/*
 * Tab activity base with the same window setup, start notification, finish-request handler pairing
 * and finishing-time listener notification as the other base activities, but without analytics.
 * The application foreground flag is set before super.onResume and cleared after super.onPause,
 * keyed by the subclass's simple name.
 */
package unique.packagename;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import unique.packagename.ui.IActivity;

public class VippieTabsActivity extends TabActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	/**
	 * One listener per class, shared by all of its instances; null means no one is notified.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		notifyActivityStarted();

		finishRequestHandler.init(this);
	}

	@Override
	protected void onStart() {
		// onStart and onStop only pass through to the superclass.
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listener notification is skipped for ordinary pauses and runs only when the activity is
		// finishing.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
		VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
