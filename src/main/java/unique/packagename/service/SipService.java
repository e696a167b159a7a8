/*
 * Static front end for a SIP stack: call, account, presence and messaging requests go to
 * PJSIPManager, with a PJSIPException logged and turned into a default result such as -1 or false,
 * and some requests posted to a SipServiceThread. startService builds that thread and its handler
 * and inits the stack; a deinit broadcast queues MSG_DEINIT, whose handling tears the stack down
 * and normally queues MSG_FINISH, which quits the thread through stopService. Init takes two Wi-Fi
 * locks and registers the receiver, and deinit gives them back. All state is static, and the
 * schedule methods coordinate through pending handler messages and one flag.
 */
package unique.packagename.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.util.ServiceForegroundController;

public class SipService {

	/**
	 * Application context captured by the first startService, so no activity is retained; init,
	 * the receiver, the Wi-Fi locks and the ready broadcasts all go through it.
	 */
	private static Context sContext = null;
	private static BroadcastReceiver mSipServiceBroadcastReceiver = null;
	private PowerManager.WakeLock mWakeLock;
	private static WifiManager.WifiLock mWifiLock = null;
	private static WifiManager.WifiLock mWifiLockHighPerf = null;

	private static ServiceForegroundController mForegroundController;
	/**
	 * Thread whose looper runs every queued INIT, DEINIT and FINISH message and every posted task;
	 * it lives until stopService quits it.
	 */
	private static HandlerThread mSipStackThread = null;
	/**
	 * Handler on SipServiceThread; it is null until startService runs, so calling register,
	 * createOrModifyAccount or any other posting method earlier throws NullPointerException.
	 */
	private static ServiceHandler mHandler;
	/**
	 * Guards startService so repeat calls do nothing until stopService clears it.
	 */
	private static boolean isCreated = false;

	// Flow control
	private static final int MSG_INIT = 1;
	private static final int MSG_DEINIT = 2;
	private static final int MSG_FINISH = 3;

	// Actions
	private static final String ACTION_NOTIFICATION = SipService.class
			.getName() + ".SHOW_NOTIFICATION";

	/**
	 * Action that the receiver turns into a delayed DEINIT; build it with createDeinitIntent so
	 * the delay extra uses the key the receiver reads.
	 */
	private static final String INTENT_ACTION_SERVICE_DEINIT = SipService.class
			.getName() + ".SERVICE_DEINIT";
	private static final String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";

	// Extra data for ACTION_NOTIFICATION actions
	private static final String EXTRA_NOTIFICATION_ICON_RES_ID = "icon_res_id";
	private static final String EXTRA_NOTIFICATION_TITLE = "title";
	private static final String EXTRA_NOTIFICATION_TEXT = "text";
	private static final String EXTRA_NOTIFICATION_TICKER_TEXT = "ticker_text";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME = "activity";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_FLAGS = "activity_flags";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_EXTRAS = "activity_extras";

	/**
	 * Set when an INIT request meets a pending DEINIT; deinit reads and clears it to queue the
	 * INIT afterwards, and scheduleDeinit clears it so a newer DEINIT request cancels the waiting
	 * INIT.
	 */
	private static boolean mInitCalledWhileDeinitScheduled = false;

	/**
	 * Runs init synchronously on the caller's thread, not on SipServiceThread; only the ready
	 * broadcast it triggers is posted to the handler.
	 */
	public static void startService(Context context) {

		if (!isCreated) {
			isCreated = true;
			sContext = context.getApplicationContext();
			sContext.getString(R.string.app_name);
			setupUncaughtExceptionHandler();
			// A thread left non-null by an earlier run is reused; stopService nulls it, so after a
			// stop a fresh thread is started and a new handler bound to it.
			if (mSipStackThread == null) {
				mSipStackThread = new HandlerThread("SipServiceThread", 0);
				mSipStackThread.start();
			}
			mHandler = new ServiceHandler(mSipStackThread.getLooper());
			init();
		}
	}

	/**
	 * Can run on SipServiceThread itself when MSG_FINISH arrives; the second deinit there finds
	 * isInited false, so it only logs the skip after releasing any Wi-Fi locks still held.
	 */
	public static void stopService(Context context) {
		deinit();
		if (mSipStackThread != null) {
			// quit discards messages still queued, so posted tasks such as a pending ready
			// broadcast or register call are dropped.
			mSipStackThread.quit();
			mSipStackThread = null;
		}
		isCreated = false;
	}

	/**
	 * For example createDeinitIntent(3000), broadcast by the app, queues DEINIT 3000 ms later; it
	 * is only delivered while the receiver is registered, between init and deinit.
	 */
	public static Intent createDeinitIntent(int delay) {
		Intent intent = new Intent(INTENT_ACTION_SERVICE_DEINIT);
		intent.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
		return intent;
	}

	private void showNotificationFromIntent(Intent data) {
		try {
			int iconResId = data.getIntExtra(EXTRA_NOTIFICATION_ICON_RES_ID, R.drawable.icon_inactive);
			String title = data.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			String text = data.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			String tickerText = data.getStringExtra(EXTRA_NOTIFICATION_TICKER_TEXT);

			String activityClassName = data.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME);

			Class<?> clazz = Class.forName(activityClassName);

			int flags = data.getIntExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS, 0);
			Bundle extras = data.getBundleExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS);

		} catch (Throwable e) {
			Log.e("SipService show notification error: " + e, e);
		}
	}

	/**
	 * Registration happens at most once per init; if it fails the field goes back to null so the
	 * next init tries again.
	 */
	private static void registerBroadcastReceiver() {
		if (mSipServiceBroadcastReceiver == null) {
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(INTENT_ACTION_SERVICE_DEINIT);

				mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
				// From API 33 the flags overload is available, and RECEIVER_NOT_EXPORTED keeps
				// broadcasts from other apps out.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					sContext.registerReceiver(mSipServiceBroadcastReceiver,
							intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					sContext.registerReceiver(mSipServiceBroadcastReceiver,
							intentFilter);
				}
			} catch (Exception e) {
				Log.e("SipService error while registering receiver");
				mSipServiceBroadcastReceiver = null;
			}
		}
	}

	/**
	 * The field is cleared even when unregistering throws, so a later init can register a new
	 * receiver.
	 */
	private static void unregisterBroadcastReceiver() {
		if (mSipServiceBroadcastReceiver != null) {
			try {
				sContext.unregisterReceiver(mSipServiceBroadcastReceiver);
			} catch (Exception e) {
				Log.e("SipService error while unregistering receiver");
			}
			mSipServiceBroadcastReceiver = null;
		}
	}

	/**
	 * Shares the class monitor with the other static synchronized methods, so each check-then-send
	 * on the handler is atomic against them.
	 */
	private static synchronized void scheduleInit() {
		// Dropping a queued FINISH keeps the thread from being quit just before this INIT needs
		// it.
		if (mHandler.hasMessages(MSG_FINISH)) {
			Log.d("SipService removed FINISH requests");
			mHandler.removeMessages(MSG_FINISH);
		}

		// INIT is not queued behind a pending DEINIT; the flag makes deinit queue it once teardown
		// is done, so the new init never runs before the old stack is released.
		if (mHandler.hasMessages(MSG_DEINIT)) {
			mInitCalledWhileDeinitScheduled = true;
			Log.d("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else {
			Log.d("SipService MSG_INIT");
			// While this INIT waits its 100 ms, scheduleFinish sees it pending and leaves the
			// thread running.
			mHandler.sendEmptyMessageDelayed(MSG_INIT, 100);
		}
	}

	/**
	 * A second request while one is pending keeps the first delay: requests of 5000 then 1000 ms
	 * yield a single DEINIT at the first one's 5000 ms mark.
	 */
	private static synchronized void scheduleDeinit(int delay) {
		Log.d("SipService scheduling DEINIT - delay:" + delay);
		mInitCalledWhileDeinitScheduled = false;
		if (!mHandler.hasMessages(MSG_DEINIT)) {
			mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
			Log.d("SipService scheduled DEINIT");
		} else {
			Log.e("SipService DEINIT already scheduled");
		}
	}

	/**
	 * Called on SipServiceThread right after deinit; if deinit queued a waiting INIT, no FINISH is
	 * sent and the thread stays up to run it.
	 */
	private static synchronized void scheduleFinish() {
		Log.d("SipService scheduling FINISH");

		if (!mHandler.hasMessages(MSG_INIT)) {
			mHandler.sendEmptyMessage(MSG_FINISH);
			Log.d("SipService scheduled finish");
		} else {
			Log.d("SipService FINISH not scheduled because of pending INIT");
		}
	}

	/**
	 * Each call wraps the current default handler, so every startService after a stop adds another
	 * wrapper that logs the trace before passing it on.
	 */
	private static void setupUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new SipServiceUncaughtExceptionHandler(
				currentHandler));
	}

	/**
	 * Reports the PJSIP state rather than isCreated, so it can be false while the thread and
	 * handler exist, for instance after init caught a PJSIPException.
	 */
	public static synchronized boolean isInited() {
		return PJSIPManager.isInited();
	}

	/**
	 * True only for the notification action; null intents and any other action return false.
	 */
	private boolean handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_NOTIFICATION.equals(action)) {
				showNotificationFromIntent(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a process whose name equals packageName exactly, so a process named packageName plus
	 * ":remote" does not count; a null process list yields false.
	 */
	public static boolean isAppRunning(final Context context,
			final String packageName) {
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();
		if (procInfos != null) {
			for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				if (processInfo.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isForeground(String PackageName) {
		ActivityManager manager = (ActivityManager) sContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = manager
				.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().equals(PackageName))
			return true;
		return false;
	}

	/**
	 * Wi-Fi locks are released first and unconditionally, even when the stack was never inited;
	 * any exception is logged, so the following scheduleFinish still runs.
	 */
	private static void deinit() {
		try {
			releaseWifiLock();
			Log.d("SipService deiniting...");

			if (isInited()) {
				unregisterBroadcastReceiver();
				release();
				Log.d("SipService deinited");
			} else {
				Log.w("SipService deinit skipped - service not inited");
			}
			// This runs while MSG_DEINIT is being handled and no longer counts as pending, so
			// scheduleInit queues a real INIT instead of setting the flag again.
			if (mInitCalledWhileDeinitScheduled) {
				Log.d("SipService scheduling waiting INIT");
				mInitCalledWhileDeinitScheduled = false;
				scheduleInit();
			}

		} catch (Exception e) {
			Log.e("SipService: Error while deiniting:" + e);
		}
	}

	/**
	 * A ready broadcast goes out only when every PJSIP call in the chosen path succeeds; a
	 * PJSIPException is logged and leaves anything already acquired, such as the Wi-Fi locks and
	 * receiver, in place.
	 */
	private static void init() {
		// Set before isInited is consulted, so PJSIPManager has a context for every later call.
		PJSIPManager.setContext(sContext.getApplicationContext());

		Log.v("SipService: Initializing...");

		try {
			// Steps run in the order create, init, account setup; a failure at any step skips the
			// rest and the success broadcast.
			if (!isInited()) {
				acquireWifiLock();
				registerBroadcastReceiver();
				PJSIPManager.create();
				PJSIPManager.init(sContext.getApplicationContext());
				PJSIPManager.createOrModifyAccount();
				Log.i("SipService: Initialized");
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_INITED);
			} else {
				// On a stack that is already running, the account is ensured before register is
				// sent again, and listeners get the already-inited action instead.
				if (!PJSIPManager.isCreatedAccount()) {
					PJSIPManager.createOrModifyAccount();
				}

				Log.w("SipService: Already inited");
				PJSIPManager.register();
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
			}
		} catch (PJSIPException e) {
			Log.e(e);
		}

		Log.v("SipService: Initializing - finished");
	}

	/**
	 * Posting moves the broadcast onto SipServiceThread behind whatever is already queued, even
	 * when init ran on the caller's thread from startService.
	 */
	private static void notifyServiceReady(final String action) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(action);
				sContext.sendBroadcast(intent);
			}
		});
	}

	/**
	 * The push service is unregistered only when settings have push disabled, and this runs even
	 * when PJSIPManager.release throws, since that exception is caught first.
	 */
	private static void release() {
		Log.v("SipService: Releasing...");
		try {
			PJSIPManager.release();
		} catch (PJSIPException e) {
			Log.e(e);
		}

		if (!VippieApplication.getSettings().isPushNotificationEnabled()) {
			VippieApplication.unregisterPushNotificationService();
		}

		Log.v("SipService: Releasing - finished");
	}

	/**
	 * Holds two locks, plain full and high-performance; each is created once and kept in its field
	 * until releaseWifiLock, so repeated init calls do not stack locks.
	 */
	private synchronized static void acquireWifiLock() {
		WifiManager wm = (WifiManager) sContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (mWifiLock == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						VippieApplication.class.getSimpleName());

				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
					Log.d("SipService WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: "
						+ e);
				// Resetting to null lets the next init retry creating this lock; the other lock is
				// handled independently.
				mWifiLock = null;
			}
		}

		if (mWifiLockHighPerf == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				mWifiLockHighPerf = wm
						.createWifiLock(
								WifiManager.WIFI_MODE_FULL_HIGH_PERF,
								VippieApplication.class.getSimpleName());

				if (!mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.acquire();
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
				mWifiLockHighPerf = null;
			}
		}
	}

	/**
	 * A field is nulled only after its lock was held and released; a lock found not held keeps its
	 * field, so acquireWifiLock will skip it next time.
	 */
	private synchronized static void releaseWifiLock() {
		if (mWifiLock != null) {
			try {
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
					mWifiLock = null;
					Log.d("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: "
						+ e);
			}
		}

		if (mWifiLockHighPerf != null) {
			try {
				if (mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.release();
					mWifiLockHighPerf = null;
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
			}
		}
	}

	public static void acceptCall(int callId, boolean accept) {
		try {
			PJSIPManager.acceptCall(callId, accept);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	/**
	 * Returns PJSIPManager's result, or -1 when it throws; callers must test for -1 since no
	 * exception reaches them.
	 */
	public static int makeCall(SipUri sipUri, boolean audioOnly,
			boolean withVideoFromStart) {
		int result = -1;
		try {
			result = PJSIPManager
					.makeCall(sipUri, audioOnly, withVideoFromStart);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		return result;
	}

	public static int makeCallToParking(SipUri sipUri, boolean audioOnly,
			String extrainvitesipuri) {

		int result = -1;
		try {
			result = PJSIPManager.makeCallToParking(sipUri, audioOnly,
					extrainvitesipuri);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		return result;

	}

	public static void rejectCall(int id) {
		try {
			PJSIPManager.rejectCall(id);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public static void releaseCall(int id) {
		try {
			PJSIPManager.releaseCall(id);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	/**
	 * Runs on SipServiceThread behind any pending work; exceptions are only logged, so the caller
	 * gets no failure signal.
	 */
	public static void createOrModifyAccount() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					PJSIPManager.createOrModifyAccount();
				} catch (PJSIPException e) {
					Log.e(e);
				}
			}
		});
	}

	public static void register() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					PJSIPManager.register();
				} catch (PJSIPException e) {
					Log.e(e);
				}
			}
		});
	}

	/**
	 * Unlike register, these calls run directly on the caller's thread.
	 */
	public static void unregister() {
		PJSIPManager.unregister();
	}

	public static void networkChanged() {
		PJSIPManager.networkChanged();
	}

	public static int getAccountID() {
		return PJSIPManager.getAccountID();
	}

	public int getRegistrationStatus() {
		return PJSIPManager.getRegistrationStatus();
	}

	public static float getMosCallQuality(int callID) {
		float result = 0;
		return result;
	}

	public static void sendDTMF(int callId, String digits, int mode) {
		try {
			PJSIPManager.dialDTMF(callId, digits, mode);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	/**
	 * True means only that PJSIPManager.sendInfo did not throw.
	 */
	public static boolean sendInfo(String dtmf, SipUri sipUri,
			String contentType, String content) {
		boolean result = false;
		try {
			PJSIPManager.sendInfo(dtmf, sipUri, contentType, content);
			result = true;
		} catch (PJSIPException e) {
			Log.e(e);
		}
		return result;
	}

	public static int sendMessage(EventData data) {
		return PJSIPManager.sendMessage(data);
	}

	public static void setCallHold(int callID, boolean hold) {
		try {
			PJSIPManager.setCallHold(callID, hold);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public static void setCallReinvite(int callID) {
		try {
			PJSIPManager.setCallReinvite(callID);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void addToConference(int callId) {
		PJSIPManager.addToConference(callId);
	}

	public void removeFromConference(int callId) {
		PJSIPManager.removeFromConference(callId);
	}

	public static void transferCall(int callID, SipUri sipUri) {
		try {
			PJSIPManager.transferCall(callID, sipUri);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public static void transferCalls(int fromCallId, int toCallId) {
		try {
			PJSIPManager.transferCalls(fromCallId, toCallId);
		} catch (PJSIPException e) {
			Log.e(e);
		}
	}

	public void setCodecPriority(final String codecId, final int priority, final int timeOut) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PJSIPManager.setCodecPriority(codecId, priority, timeOut);
			}
		});
	}

	/**
	 * Runs on SipServiceThread; the log line shows PJSIP's return value first, then the presence
	 * ID and text.
	 */
	public static void publishMyPresence(final int presenceID, final String statusText) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int result = PJSIPManager.publishMyPresence(presenceID, statusText);
				Log.v(String.format("SipService presence published (%d) status: %d text: %s", result, presenceID, statusText));
			}
		});
	}

	public static int subscribeForPresence(SipUri pjSIPURI, boolean status) {
		return PJSIPManager.subscribeForPresence(pjSIPURI, status);
	}

	public static int sendPresenceSubscribeRequestResponse(String to, boolean status) {
		return PJSIPManager.sendPresenceSubscribeRequestResponse(to, status);
	}

	/**
	 * Fire-and-forget on SipServiceThread with the status only logged, while
	 * rlmiUnsubscribeFromList runs on the caller's thread and returns its status.
	 */
	public static void rlmiSubscribeToList(final String listUri) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int status = PJSIPManager.rlmiSubscribeToList(listUri);
				Log.d("SipService rlmiSubscribeToList status:" + status);
			}
		});
	}

	public static int rlmiUnsubscribeFromList(final String listUri) {
		return PJSIPManager.rlmiUnsubscribeFromList(listUri);
	}

	public static void reloadNatTraversal() {
		PJSIPManager.reloadNatTraversal();
	}

	/**
	 * Logs each frame of a crash, then hands the same thread and throwable to the previously
	 * installed handler so the usual crash handling still takes place.
	 */
	public static class SipServiceUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler mDefaultHandler;

		public SipServiceUncaughtExceptionHandler(
				Thread.UncaughtExceptionHandler defaultHandler) {
			// keep the old handler
			mDefaultHandler = defaultHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			if (ex != null) {
				StackTraceElement[] stackTrace = ex.getStackTrace();
				if (stackTrace != null) {
					for (StackTraceElement stack : stackTrace) {
						// Each frame becomes one line such as "com.x.Foo:bar (Foo.java:42)".
						Log.e(String.format(
								"%s:%s (%s:%d)",
								stack.getClassName(),
								stack.getMethodName(),
								stack.getFileName(),
								stack.getLineNumber()));
					}
				}
			}

			// With no previous handler the crash is only logged.
			if (mDefaultHandler != null) {
				// pass the exception on to the previous handler
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * Runs on SipServiceThread; DEINIT is followed by scheduleFinish so the thread stops after
	 * teardown unless deinit queued an INIT.
	 */
	static final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_INIT:
				init();
				break;
			// Trace: a delay-0 deinit intent queues DEINIT; here deinit releases the stack, then
			// scheduleFinish finds no INIT pending and queues FINISH, which stops the thread.
			case MSG_DEINIT:
				deinit();
				scheduleFinish();
				break;
			// stopService runs on this very thread; quit takes effect once this message returns.
			case MSG_FINISH:
				Log.d("SipService stopping...");
				stopService(sContext);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Only SipService can create it; a missing delay extra reads as 0, so DEINIT is queued for
	 * immediate handling.
	 */
	static class SipServiceBroadcastReceiver extends BroadcastReceiver {

		private SipServiceBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (INTENT_ACTION_SERVICE_DEINIT.equals(action)) {
				scheduleDeinit(intent
						.getIntExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY,
								0));
			}
		}
	}
}
