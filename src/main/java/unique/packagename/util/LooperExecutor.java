package unique.packagename.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs tasks one after another on its own looper thread. A task queued under a key replaces the
 * one still waiting under the same key, so repeated requests collapse into the latest.
 */
public class LooperExecutor {

	private final LooperCreator mLooperCreator = new LooperCreator();
	private Handler mHandler;

	/**
	 * Starts the looper thread if it is not running yet.
	 */
	public synchronized void requestStart() {
		if (mHandler == null) {
			mHandler = new Handler(mLooperCreator.getLooper());
		}
	}

	public void execute(Runnable runnable) {
		getHandler().post(runnable);
	}

	public void execute(String key, long delayMillis, Runnable runnable) {
		Handler handler = getHandler();
		handler.removeCallbacksAndMessages(key);
		handler.postAtTime(runnable, key, SystemClock.uptimeMillis() + delayMillis);
	}

	/**
	 * Drops the task still waiting under the key.
	 */
	public void cancel(String key) {
		getHandler().removeCallbacksAndMessages(key);
	}

	private synchronized Handler getHandler() {
		requestStart();
		return mHandler;
	}
}
