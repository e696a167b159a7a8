/*
 * Contract for SIP presence. It listens to both contact changes and SIP manager events, so it can
 * be registered with a SIP manager. It tracks presence per URI, publishes the user's own presence,
 * and reads or sends privacy settings. Changes reach the app either through deprecated listener
 * objects or through broadcast receivers registered per URI with a timestamp.
 */
package com.jalvatra.sip;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.jalvatra.contacts.ContactsRepository;

import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.sip.PresenceInfo;

public interface ISipPresenceManager extends  ContactsRepository.ContactsChangeListener,
		ISipManager.SipManagerListener {



	public static final int PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED = 0;
	public static final int PRESENCE_SUBSCRIBE_PERMISSION_PENDING = 1;
	public static final int PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED = 2;
	public static final int PRESENCE_SUBSCRIBE_PERMISSION_DENIED = 3;

	/**
	 * Status codes run from 2 to 5 and share the values 2 and 3 with the permission codes above,
	 * so the two sets must not be mixed.
	 */
	public static final int PRESENCE_STATUS_ONLINE = 2;
	public static final int PRESENCE_STATUS_OFFLINE = 3;
	public static final int PRESENCE_STATUS_AWAY = 4;
	public static final int PRESENCE_STATUS_BUSY = 5;
	

	@Deprecated
	public static interface ISipPresenceListener {
		public void onPresenceChanged(SipUri uri, int status, String statusText);
		public void onAllPresencesChanged();
		void onPresenceSubscriptionRequestPermissionChanged(SipUri Uri, int status);
		void onPresenceHasAlc(SipUri Uri, String alc);

	}
	
	public static final String ON_PRESENCE_CHANGED = "onPresenceChanged";
	public static final String ON_PRESENCE_CHANGED_STATUS_EXTRA = "onPresenceChangedStatusExtra";
	public static final String ON_PRESENCE_CHANGED_TIMESTAMP_EXTRA = "onPresenceChangedTimestampExtra";
	

	public void registerPresenceChangedReceiver(Context context,SipUri uri, long timestamp, BroadcastReceiver receiver);
	public void unRegisterPresenceChangedReceiver(Context context,SipUri uri, BroadcastReceiver receiver);
	@Deprecated
	void addPresenceListener(ISipPresenceListener listener);
	@Deprecated
	void removePresenceListener(ISipPresenceListener listener);
	
	public void open();
	public void close();

	void refreshAllPresences();

	PresenceInfo getPresenceInfo(SipUri uri, long id);

	void publishMyPresence(boolean online, boolean alc);
	void publishMyPresence();
	public void getSettingsPrivacy();
	public void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener listener);
	void sendSettingsPrivacy(Privacy privacy);

}
