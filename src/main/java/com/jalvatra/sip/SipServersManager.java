/*
 * Holds one process-wide list of SIP server names whose first entry is the current server, guarded
 * by the instance's monitor. init fills it from the settings, clearServersList empties it, and
 * getServer falls back to the settings while it is empty.
 */
package com.jalvatra.sip;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;

/**
 * Keeps the SIP servers the account talks to, the first one being current. It is filled from the
 * settings when the SIP manager opens and emptied when the user's data is cleared. SipUri takes
 * the current server as the host of an address that has none.
 */
public class SipServersManager {

	/**
	 * Created on the first getInstance; that method is synchronized on the class, so only one
	 * instance is ever made.
	 */
	private static SipServersManager sInstance;

	private final List<String> mServers = new ArrayList<String>();

	private SipServersManager() {
	}

	public static synchronized SipServersManager getInstance() {
		if (sInstance == null) {
			sInstance = new SipServersManager();
		}
		return sInstance;
	}

	/**
	 * Loads the configured SIP server. When opened for a push notification a list already loaded
	 * is kept, so the pushed call is taken on the server it was announced from. Fails when no SIP
	 * server is configured.
	 */
	public synchronized void init(boolean fromPushNotification) throws ISipManager.SipManagerException {
		if (fromPushNotification && !mServers.isEmpty()) {
			return;
		}
		// Cleared before the setting is read, so a failed init leaves the list empty and getServer
		// reads the setting.
		mServers.clear();
		String server = VippieApplication.getSettings().getSipServer();
		if (TextUtils.isEmpty(server)) {
			throw new ISipManager.SipManagerException("No SIP server configured");
		}
		mServers.add(server);
		Log.d("SipServersManager init fromPush:" + fromPushNotification + " servers:" + mServers);
	}

	public synchronized void clearServersList() {
		mServers.clear();
	}

	/**
	 * The current server; the configured one while the list is empty.
	 */
	public synchronized String getServer() {
		if (mServers.isEmpty()) {
			// While the list is empty the setting is read on every call and may itself be empty.
			return VippieApplication.getSettings().getSipServer();
		}
		return mServers.get(0);
	}
}
