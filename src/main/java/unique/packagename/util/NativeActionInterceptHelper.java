/*
 * Turns outgoing-call intents from the system into calls placed through the SIP manager, and
 * copies call or SMS data from a launching intent onto another intent. A call URI taken from an
 * intent is kept in mCallInterceptUri, and a message is posted to the handler. If SIP is
 * registered, the call is placed at once; otherwise a listener waits for a successful registration
 * result and posts a second message that places the call. A failed registration, a close, an error
 * in the first attempt, or any second attempt clears the stored URI and removes the listener.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

public class NativeActionInterceptHelper {

	/**
	 * Must be an Activity, since makeInterceptedCall casts it to start the call screen.
	 */
	private Context mContext;

	public NativeActionInterceptHelper(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public static final String KEY_SMS_BODY = "sms_body";

	private final static int MSG_MAKE_INTERCEPTED_CALL = 7;

	private final static int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;

	public static final String[] CALL_INTERCEPT_ACTIONS = new String[] { "android.intent.action.CALL_PRIVILEGED", "android.intent.action.CALL_DIAL", Intent.ACTION_CALL, Intent.ACTION_NEW_OUTGOING_CALL, Intent.ACTION_DIAL };

	public static final String[] SMS_INTERCEPT_ACTIONS = new String[] { Intent.ACTION_SENDTO, Intent.ACTION_SEND };

	private String mCallInterceptUri;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the helper, and
	 * messages run there in posting order.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_MAKE_INTERCEPTED_CALL:
				try {
					// A null URI means there is no pending intercept, so the message does nothing.
					String interceptedCallUri = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call registration: " + interceptedCallUri);
					if (interceptedCallUri != null) {
						ISipManager sipManager = VippieApplication.getSipManager();
						if (sipManager.isRegistered()) {
							makeInterceptedCall(interceptedCallUri);
						} else {
							waitUntilRegistered();
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: " + e);
					clean();
				}
				break;

			case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER:
				try {
					String interceptedCallUri = mCallInterceptUri;
					Log.d("NativeActionInterceptHelper making call after registration: " + interceptedCallUri);
					if (interceptedCallUri != null) {
						ISipManager sipManager = VippieApplication.getSipManager();
						if (sipManager.isRegistered()) {
							makeInterceptedCall(interceptedCallUri);
						}
					}
				} catch (Exception e) {
					Log.w("NativeActionInterceptHelper Error while handling call interception: " + e, e);
				} finally {
					// The second attempt is the last one: the URI and the listener are cleared
					// whether or not the call was placed.
					clean();
				}
				break;

			}
		}
	};

	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onAccounts(ISipManager sipManager) {

		}

		@Override
		public void onOpen(ISipManager sipManager) {

		}

		@Override
		public void onReady(ISipManager sipManager) {

		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int result, int oldStatus, String warning) {

			// Only a change into status 200 counts; a 200 while already at 200, or any other code,
			// drops the pending call. Example: result 200 with oldStatus 0 places the call, while
			// result 403 cancels it.
			if (result == 200 && oldStatus != 200) {
				scheduleInterceptedCallMakeAfterRegistration();
			} else {
				Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
				clean();
			}
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {

		}

		@Override
		public void onClose(ISipManager sipManager) {
			Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
			clean();
		}
	};

	private void scheduleInterceptedCallMake() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
	}

	private void scheduleInterceptedCallMakeAfterRegistration() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
	}

	private void clean() {
		mCallInterceptUri = null;
		unregisterSipManagerListener();
	}

	private void waitUntilRegistered() {
		Log.d("NativeActionInterceptHelper waiting until register");
		registerSipManagerListener();
		ISipManager manager = VippieApplication.getSipManager();
		// This check after adding the listener covers a registration that completed before the
		// listener was added.
		if (manager.isRegistered()) {
			scheduleInterceptedCallMakeAfterRegistration();
		}
	}

	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);

	}

	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);

	}

	public void handleCallInterceptFromIntentIfProvided(Intent intent) {

		String action = intent.getAction();
		Uri uri = intent.getData();

		if (isCallInterceptAction(action) && uri != null) {
			// Uri.decode undoes percent-encoding, e.g. "tel:%2B4412" becomes "tel:+4412". An
			// unlisted action or missing data leaves the state unchanged.
			handleCallIntercept(Uri.decode(uri.toString()));
		}
	}

	private void handleCallIntercept(String callInterceptUri) {
		mCallInterceptUri = callInterceptUri;
		scheduleInterceptedCallMake();
	}

	/**
	 * Uses an exact, case-sensitive match against CALL_INTERCEPT_ACTIONS; a null action is never
	 * an intercept.
	 */
	public static boolean isCallInterceptAction(String action) {
		if (action == null) {
			return false;
		}
		for (String interceptAction : CALL_INTERCEPT_ACTIONS) {
			if (interceptAction.equals(action)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Same matching as isCallInterceptAction, over SMS_INTERCEPT_ACTIONS.
	 */
	public static boolean isSmsInterceptAction(String action) {
		if (action == null) {
			return false;
		}
		for (String interceptAction : SMS_INTERCEPT_ACTIONS) {
			if (interceptAction.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the action and data, plus sms_body for SMS actions, from startIntent onto intent, but
	 * only when data is present; call actions are checked first. Launches from the recent-apps
	 * history are skipped, so their old call or SMS data is not copied again. Anything else is
	 * only logged.
	 */
	public static void extractDataFromStartIntent(Intent startIntent, Intent intent) {
		String action = startIntent.getAction();

		if (isStartedFromHistory(startIntent)) {
			return;
		}

		if (isCallInterceptAction(action)) {
			Uri data = startIntent.getData();
			Log.d(String.format("Start intent Action: %s uri: %s", action, data != null ? data.toString() : null));

			if (data != null) {
				intent.setAction(action);
				intent.setData(data);

				return;
			}
		}

		if (isSmsInterceptAction(action)) {
			Uri data = startIntent.getData();
			String body = startIntent.getStringExtra(KEY_SMS_BODY);

			Log.d(String.format("Start intent Action: %s uri: %s body: %b", action, data != null ? data.toString() : null, body != null));

			if (data != null) {
				intent.setAction(action);
				intent.setData(data);

				if (body != null) {
					intent.putExtra(KEY_SMS_BODY, body);
				}
				return;
			}
		}

		Log.i("NativeActionInterceptHelper: obtained action: " + action);
	}

	private static boolean isStartedFromHistory(Intent intent) {
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}

	private void makeInterceptedCall(String uri) {
		// The intercepted number ("tel:+48123") is called as a phone number from the screen that got it.
		String number = Uri.parse(uri).getSchemeSpecificPart();
		SipUri sipUri = new SipUri(number, "", number, "");
		sipUri.setExternal(true);
		// A Context that is not an Activity throws ClassCastException here, which the handler
		// catches and logs.
		CallActivity.makeOutgoingCall((Activity) mContext, sipUri.buildFormattedUri(), false);
	}

}
