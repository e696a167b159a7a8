/*
 * Registers or unregisters this device's Firebase push token with the web API server and reports
 * the result to an optional listener. The main entry point first cancels any pending retry in the
 * settings manager, reads the token, then posts it on a new thread. If the post fails, it asks the
 * settings manager to schedule a retry through its push looper. If the post succeeds, it saves the
 * sent token in settings. The handler variant skips the post and only schedules that retry.
 */
package unique.packagename.service.cloud;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.SettingsManagerImpl;

public class CloudMessagingUtil {

	final static String TAG = "CloudMessaging";

	/**
	 * The token is read on the calling thread, but the network post runs on a fresh thread.
	 * Listener callbacks therefore arrive on that worker thread, not on the caller's thread.
	 */
	public static void sendCloudTokenToAPIServer(final boolean doRegister,
			final CloudMessagingRegistrationListener listener) {

		// drop any previously scheduled registration retry
		if (SettingsManagerImpl.getInstance().getPushLooper() != null) {
			SettingsManagerImpl.getInstance().removePushHandler();
		}

		final String token;

		if (doRegister) {
			token = FirebaseInstanceId.getInstance().getToken();
		} else {
			// Unregistering posts the literal string "NULL" as the token. After a 200 reply, that
			// same string is stored as the saved registration id.
			token = "NULL";
		}

		new Thread(new Runnable() {
			public void run() {
				boolean sendResult = sendRegistrationToServer(token);
				notifyRegistrationListener(sendResult, listener, doRegister);
				// A retry is queued only after the listener has already received onFailed. A
				// successful send leaves no retry scheduled, because any earlier one was removed
				// above.
				if (!sendResult)
					SettingsManagerImpl.getInstance().setPushLooper(doRegister,
							listener);
			}
		}).start();
	}

	/**
	 * Contacts no server itself. Because it passes a null listener, the notify call reports
	 * nothing. Its only effect is handing doRegister to the settings manager's push looper on a
	 * new thread.
	 */
	public static void sendCloudTokenToAPIServerWithHandler(
			final boolean doRegister) {

		if (doRegister) {
			FirebaseInstanceId.getInstance().getToken();
		}
		new Thread(new Runnable() {
			public void run() {
				notifyRegistrationListener(false, null, doRegister);
				SettingsManagerImpl.getInstance().setPushLooper(doRegister,
						null);
			}
		}).start();
	}

	public static void sendCloudTokenToAPIServer(boolean doRegister) {
		sendCloudTokenToAPIServer(doRegister, null);
	}

	/**
	 * Success with doRegister true calls onRegistered, and success with doRegister false calls
	 * onUnRegistered. Any failure calls onFailed whatever the direction. A null listener is
	 * ignored.
	 */
	private static void notifyRegistrationListener(boolean sendResult,
			CloudMessagingRegistrationListener listener, boolean doRegister) {
		if (listener != null) {
			if (sendResult) {
				if (doRegister) {
					listener.onRegistered();
				} else {
					listener.onUnRegistered();
				}
			} else {
				listener.onFailed();
			}
		}
	}

	/**
	 * Sends the stored user name, password, token and two fixed fields to /pn.ashx. The call
	 * succeeds only when the response body is exactly "200". Any other body, a null response
	 * (which throws at equals) or any other exception is logged and yields false.
	 */
	private static boolean sendRegistrationToServer(String token) {
		boolean result = false;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);

		Settings settings = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", settings.getUserName()));
		nvps.add(new BasicNameValuePair("p", settings.getPassword()));
		nvps.add(new BasicNameValuePair("dt", token));
		nvps.add(new BasicNameValuePair("t", "p"));
		nvps.add(new BasicNameValuePair("pp", "fcm"));

		FastPostHttp fastPostHttp = new FastPostHttp();
		try {
			String response = fastPostHttp.request(nvps, VippieApplication
					.getWAServersProvider().createUri("/pn.ashx"));
			if (response.equals("200")) {
				result = true;
				SettingsEditor editor = VippieApplication.getSettings()
						.getEditor();
				String KEY = "settings_key_push_reg_id";
				editor.get(KEY).setValue(token);
				editor.commit();
			}
			Log.i(TAG, "Response: " + response);
		} catch (Exception e) {
			Log.e(TAG, "Error registering for push ", e);
		}
		return result;
	}

}
