/*
 * Unsubscribes from the presence resource list a few seconds after the app goes to the background,
 * and subscribes again as soon as it returns. init, called after the first contact sync, sets a
 * gate flag, installs a foreground listener on the application and registers a broadcast receiver
 * for the alarm action; release undoes all of this and frees the wake lock. A background event
 * cancels any pending alarm and sets an RTC_WAKEUP alarm 5000 ms ahead. When the alarm broadcast
 * arrives, the receiver unsubscribes and holds a CPU wake lock for 10 seconds. mAlarmIntent marks
 * a scheduled alarm and is shared by the synchronized scheduling methods.
 */
package unique.packagename.rlmi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.service.CpuWakeLock;

/**
 * If {@link ApplicationBackgroundSubscribeHandler#UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND} is enabled
 * then this class is responsible for scheduling subscribtions and unsubscriptions after specific delay.
 * 
 */
public class ApplicationBackgroundSubscribeHandler {
	/**
	 * Fixed request code used together with FLAG_CANCEL_CURRENT, so each new alarm PendingIntent
	 * replaces the previous one for the same action.
	 */
	private static final int ALARM_INTENT_REQUEST_CODE = 1;

	public static final boolean UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND = true;
	
	/** Delay in millis after which we should unsubscribe from presence when application is in background **/
	public static final int UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY = 5000;

	/**
	 * Alarm intent action for Unsubscribe presence when application is in background
	 */
	public static final String ACTION_ALARM = SubscribeHandlerBroadcastReceiver.class.getName();
	
	private RlmiPresenceManager mPresenceManager;
	/**
	 * Gate: foreground events are ignored until init sets this flag and again after release clears
	 * it.
	 */
	private boolean mAreContactsFirstSynced;

	VippieApplication.ApplicationForegroundListener foregroundListener = new VippieApplication.ApplicationForegroundListener() {
		@Override
		public void onApplicationInForeground(boolean inForeground) {
			if (mAreContactsFirstSynced == false) {
				return;
			}
			// If the app returns to the foreground within the 5000 ms delay, the alarm is
			// cancelled and no unsubscribe happens.
			if (inForeground) {
				scheduleSubscribeAndCancelScheduledUnsubscribe();
			} else {
				scheduleUnsubscribe();
			}
		}
	};

	private AlarmManager mAlarmManager;
	private Context mContext;
	private CpuWakeLock mCpuWakeLock;

	private UnsubsribeTimerTask mUnsubscribeTimerTask;

	private PendingIntent mAlarmIntent;

	/** 
	 * Single receiver instance, created with this handler and reused for register and unregister.
	 */
	private final SubscribeHandlerBroadcastReceiver mReceiver = new SubscribeHandlerBroadcastReceiver();

	public ApplicationBackgroundSubscribeHandler(Context context, RlmiPresenceManager presenceManager) {
		mPresenceManager = presenceManager;
		mAreContactsFirstSynced = false;
		mContext = context;
		// The context must provide the alarm service; both cancelTimer and startTimer rely on
		// mAlarmManager.
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mCpuWakeLock = new CpuWakeLock(context);
	}

	/**
	 * Cancelling first means an alarm set by an earlier background event cannot unsubscribe after
	 * this subscribe.
	 */
	private synchronized void scheduleSubscribeAndCancelScheduledUnsubscribe() {
		cancelTimer();
		scheduleSubscribe();
	}

	/**
	 * Subscribes immediately; no timer is involved.
	 */
	private synchronized void scheduleSubscribe() {
		Log.d("AppBackgroundHandler subscribing...");
		mPresenceManager.subscribeToResourceList();
	}

	/**
	 * Cancelling first leaves mAlarmIntent null, so startTimer always sets a fresh alarm, and
	 * repeated background events restart the 5000 ms countdown.
	 */
	private synchronized void scheduleUnsubscribe() {
		cancelTimer();
		startTimer(UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY);
	}

	private void cancelTimer() {
		if (mAlarmIntent != null) {
			try {
				mAlarmManager.cancel(mAlarmIntent);
			} catch (Exception e) {
				Log.w("AppBackgroundHandler cancel alarm intent error: " + e);
			}
			// Cleared even when cancel threw, so the next startTimer is not blocked.
			mAlarmIntent = null;
			Log.d("AppBackgroundHandler current unsubscribe timer cancelled");
		}
	}

	private void startTimer(long unsubscribeDelay) {
		if (mAlarmIntent == null) {
			try {
				Log.d(String.format("AppBackgroundHandler unsubscribe will occur in %d ms", unsubscribeDelay));
				Calendar calendar = Calendar.getInstance();
				// The trigger time is wall-clock now plus the delay, for example now + 5000 ms.
				// The delay is cast to int.
				calendar.add(Calendar.MILLISECOND, (int) unsubscribeDelay);

				Intent intent = new Intent(ACTION_ALARM);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, ALARM_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

				// Stored only after set succeeds; on an exception it stays null.
				mAlarmIntent = alarmIntent;
			} catch (Exception e) {
				Log.w("AppBackgroundHandler start timer error: " + e);
				mAlarmIntent = null;
			}
		} else {
			Log.w("AppBackgroundHandler unsubscribe timer start interrupted - already started");
		}
	}

	class UnsubsribeTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (ApplicationBackgroundSubscribeHandler.this) {
				if (mUnsubscribeTimerTask == this) {
					unsubscribeFromPresence();
					mUnsubscribeTimerTask = null;
				}
			}
		}
	}

	class SubscribeHandlerBroadcastReceiver extends BroadcastReceiver {

		private void register() {
			try {
				IntentFilter intentFilter = new IntentFilter(ACTION_ALARM);
				// The filter action equals the action of the alarm Intent, so the alarm broadcast
				// reaches this receiver. Registration errors are logged, not thrown.
				mContext.registerReceiver(mReceiver, intentFilter);
			} catch (Exception e) {
				Log.w("ApplicationBackgroundSubscribeHandler registering receiver error: " + e);
			}
		}

		private void unregister() {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is caught here, so release before init or a second release only logs.
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.w("ApplicationBackgroundSubscribeHandler unregistering receiver error: " + e);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			unsubscribeFromPresence();

			// Help Android to do something meaningful after it wakes up the device.
			mCpuWakeLock.acquireForSpecificTimePeriod(TimeUnit.SECONDS.toMillis(10));
		}
	}

	private void unsubscribeFromPresence() {
		Log.d("AppBackgroundHandler unsubscribing...");
		mPresenceManager.unsubscribeFromResourceList();
	}

	/**
	 * This method should be called, after contacts have been first synced.
	 */
	public void init() {
		// The flag is set before the listener is installed so the first foreground event is not
		// discarded.
		mAreContactsFirstSynced = true;
		startListeningForApplicationBackgroundEvents();
		mReceiver.register();
	}

	public void release() {
		// Clearing the flag first makes any listener callback that arrives during teardown a
		// no-op. The wake lock is then released down to a reference count of zero.
		mAreContactsFirstSynced = false;
		cancelTimer();
		stopListeningForApplicationBackgroundEvents();
		mReceiver.unregister();
		mCpuWakeLock.releaseUntilRefCountIsZero();
	}

	/**
	 * Removes ApplicationForegroundListener
	 */
	private void stopListeningForApplicationBackgroundEvents() {
		VippieApplication.setApplicationForegroundListener(null);
	}

	private void startListeningForApplicationBackgroundEvents() {
		VippieApplication.setApplicationForegroundListener(foregroundListener);
	}

	public boolean isSubscribeAllowed() {
		// Subscription is allowed only while the application reports itself in the foreground.
		return VippieApplication.isApplicationInForeground();
	}

	public void onRegistered(boolean registered) {
	}
}
