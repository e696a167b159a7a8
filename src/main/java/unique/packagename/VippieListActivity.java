/*
 * Base list activity that reports each creation to its own static start listener and pairs the
 * finish-request handler's init and destroy with onCreate and onDestroy. It sets the application
 * foreground flag on resume and clears it on pause, keyed by the subclass's simple name. Unlike
 * the fragment base, it sends no analytics and leaves the window's input mode and pixel format
 * unchanged.
 */
package unique.packagename;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippieListActivity extends ListActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	/**
	 * This field is separate from the fields of the same name in the other base activities, so
	 * setting one has no effect on this class.
	 */
	private static IActivityStartListener sActivityStartListener;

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

		notifyActivityStarted();

		finishRequestHandler.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		// The flag is cleared before super.onPause, the reverse of onResume, so it is already
		// false while the superclass pauses.
		VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
		super.onPause();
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

	protected void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e("Problem hiding keyboard, will not hide", e);
		}
	}

	@Override
	public void addActivityListener(IActivityListener listener) {

	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
	}
}
