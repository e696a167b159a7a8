/*
 * Holds a partial CPU wake lock from the system power service, creating it on first acquire and
 * dropping the reference once the lock is no longer held. Callers either acquire with no time
 * limit or acquire with a one-shot release timer; when the timer fires it releases every
 * outstanding count. Every method that touches the lock or the timer fields is synchronized, or is
 * called only from one that is, so they share one monitor with the timer thread's callback.
 * Exceptions from the platform calls are logged and not rethrown.
 */
package unique.packagename.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CpuWakeLock {
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private Timer mReleaseTimer;
	private TimerTask mReleaseTimerTask;

	public CpuWakeLock(Context context) {
		mContext = context;
	}

	public synchronized void acquire() {
		Log.v("CpuWakeLock acquiring...");
		
		try {
			createWakeLockIfNeeded();
			// Android wake locks count references by default, so each acquire needs a matching
			// release unless releaseUntilRefCountIsZero undoes them all.
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
		}
		catch(Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);
		}
	}

	public synchronized void acquireForSpecificTimePeriod(long timePeriod) {
		Log.v(String.format("CpuWakeLock acquiring for %d ms...", timePeriod));
		
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
			// Any pending timer is replaced, so only the latest period counts: asking for 5000 ms
			// and then for 1000 ms releases about 1000 ms after the second call.
			startReleaseTimer(timePeriod);
		}
		catch(Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);
		}
	}

	private synchronized void startReleaseTimer(long timePeriod) {
		cancelReleaseTimer();

		Log.v("CpuWakeLock scheduling relase timer...");

		mReleaseTimer = new Timer();
		mReleaseTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task passes itself so the handler can tell whether it is still the current
				// task.
				handleReleaseTimerTaskLaunched(this);
			}
		};
		try {
			mReleaseTimer.schedule(mReleaseTimerTask, timePeriod);
			Log.d(String.format("CpuWakeLock relase timer scheduled for %d ms", timePeriod));
			
		}
		catch(Exception e) {
			Log.w("CpuWakeLock release timer schedule error: " + e);
			cleanTimer();
		}
	}

	private synchronized void cancelReleaseTimer() {
		Log.v("CpuWakeLock cancelling relase timer");

		if(mReleaseTimer != null) {
			try {
				mReleaseTimer.cancel();
				Log.d("CpuWakeLock relase timer cancelled");
			}
			catch(Exception e) {
				Log.w("CpuWakeLock relase timer cancel error: " + e);
			}
			
			cleanTimer();
		}
		else {
			Log.v("CpuWakeLock no relase timer scheduled");
		}
	}

	/**
	 * Only called from synchronized methods, so the fields change under the instance monitor.
	 */
	private void cleanTimer() {
		mReleaseTimer = null;
		mReleaseTimerTask = null;
	}
	
	private synchronized void handleReleaseTimerTaskLaunched(TimerTask task) {
		// Timer.cancel does not stop a task that has already started, and this method waits for
		// the monitor, so a task that was cancelled or replaced meanwhile returns here without
		// releasing the lock.
		if(task != mReleaseTimerTask) {
			return;
		}
		Log.v("CpuWakeLock relase timer launched");
		cleanTimer();
		releaseUntilRefCountIsZero();
	}

	/**
	 * Also unsynchronized and reached only through synchronized callers.
	 */
	private void createWakeLockIfNeeded() {
		if(mWakeLock == null) {
			Log.v("CpuWakeLock initializing");
			PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
		}
	}

	public synchronized void release() {
		Log.v("CpuWakeLock: releasing wake lock");

		if(mWakeLock != null) {
			try {
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
					Log.i("CpuWakeLock: wake lock released");
				}
				else {
					Log.v("CpuWakeLock: wake lock already released");
				}
			}
			catch(Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}
			
			// Dropping the reference once the lock is not held makes the next acquire create a
			// fresh lock.
			nullifyIfNotHeld();
			cancelReleaseTimer();
		}
		else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
	
	private void nullifyIfNotHeld() {
		if(!mWakeLock.isHeld()) {
			mWakeLock = null;
		}
	}
	
	public synchronized void releaseUntilRefCountIsZero() {
		Log.v("CpuWakeLock: releasing wake lock until ref count is zero");
		
		if(mWakeLock != null) {
			try {
				// Each pass releases one count until isHeld turns false, so three prior acquires
				// take three releases.
				while(true) {
					if(mWakeLock.isHeld()) {
						mWakeLock.release();
					}
					else {
						break;
					}
				}
				
				Log.i("CpuWakeLock: wake lock released");
			}
			catch(Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}
			
			nullifyIfNotHeld();
			// Cancelling here keeps a pending timer from firing after an explicit full release.
			cancelReleaseTimer();
		}
		else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
}
