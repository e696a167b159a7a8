/*
 * Keeps an in-memory cache of contacts' presence keyed by SIP URI and turns incoming presence
 * broadcasts into listener callbacks, but only when the status or text changes. Subscribe,
 * unsubscribe and subscription-reply work goes onto one lazily created single-thread executor, so
 * SIP calls run off the caller's thread in submission order. close shuts that executor down,
 * unregisters the receiver and clears the cached state. A contact-list change queues a
 * subscription for every contact whose first buddy phone has presence enabled in
 * SipPresenceSubscriptions, which also decides how incoming subscription requests are answered.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.SipService;

/**
 * Maintains user presence data and subscribes for contacts' presence.
 */
public class SipPresenceManager implements ISipManager.SipManagerListener, ISipPresenceManager {
	
	/**
	 * Registers with the contacts repository so that onContacsChanged fires later; the
	 * subscription store loads its saved request permissions here.
	 */
	public SipPresenceManager(Context context) {
		mContext = context;
		mPresenceSubscriptions = new SipPresenceSubscriptions(context);
		VippieApplication.getContactsRepository().registerListener(this);
	}

	private static String getDefaultHost() {
		return VippieApplication.getSettings().getSipServer();
	}
	
	/**
	 * Copy-on-write lets the notify loops iterate while listeners are added or removed on other
	 * threads, with no lock; adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();
	
	public final static boolean PRESENCE_SUPPORTED = false;
	
	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Guarded by synchronized(this) in every submit helper and in close; it is null until the
	 * first submit and again after close.
	 */
	private ExecutorService mExecutor;

	private void createExecutorIfNeeded() {
		if (mExecutor == null) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}
	
	/**
	 * Each read and write of this map happens under its own monitor, separate from the lock on
	 * this used for the executor.
	 */
	private final HashMap<SipUri, PresenceInfo> mPresences = new HashMap<SipUri, PresenceInfo>();
	public final static PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();
	/**
	 * Routes by intent action to one of two handlers; any other action is ignored.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalromex.whizxpress.SIP_PRESENCE".equals(action)) {
				handlePresenceReceived(intent);
			} else if ("com.dalromex.whizxpress.SIP_PRESENCE_SUBSCRIPTION_REQUEST".equals(action)) {
				handlePresenceSubscriptionRequestReceived(intent);
			}
			
		}
		
		
	};
	private SipPresenceSubscriptions mPresenceSubscriptions;
	private Context mContext;
	
	@Override
	public PresenceInfo getPresenceInfo(SipUri uri, long timeout) {
		PresenceInfo ret;
		synchronized (mPresences) {
			ret = requestPresenceInfo(uri);
			Log.d(String.format("PRESENCE: %s info: %s", uri, ret));
		}
		
		return ret;
	}
	
	private static void validatePresenceStatus(int presenceStatus) {
		switch (presenceStatus) {
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		default:
			throw new IllegalArgumentException();
		}
		
	}
	
	@Override
	public void refreshAllPresences() {
	}
	
	@Override
	public void sendSettingsPrivacy(Privacy privacy) {
	}
	
	@Override
	public void getSettingsPrivacy() {
		
	}
	
	@Override
	public void setSettingsPrivacyListener(
			WebPresenceManager.SettingsPrivacyListener settingsPrivacyListener) {
		
	}
	
	@Override
	public void open() {
	} 
	
	@Override
	public void close() {
		synchronized (this) {
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}

		// unregisterReceiver throws if the receiver is not registered, so the failure is logged
		// and the rest of close still runs.
		try {
			mContext.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w("Unregistering presence receiver");
		}
		
		// Empties the presence cache and the enabled-state cache; request permissions are kept.
		clearCachedData();
	}

	private void putToPresences(SipUri uri, PresenceInfo info) {
		mPresences.put(uri, info);
	}
	
	@Override
	public void onReady(ISipManager sipManager) {
	}
	
	@Override
	public void onOpen(ISipManager sipManager) {
		Log.d("SipPresenceManager SipManager onOpen");
	}
	
	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}
	
	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int reason, String accountName) {
	}
	
	@Override
	public void onAccounts(ISipManager sipManager) {
	}
	
	@Override
	public void onClose(ISipManager sipManager) {
		
	}
	
	@Override
	public void onContacsChanged() {
		// A contact change queues one task that walks the whole contact list.
		subscribeForAllUsersPresence();
	}

	private void clearCachedData() {
		synchronized (mPresences) {
			mPresences.clear();
		}
		mPresenceSubscriptions.clear();
	}
	
	private void updatePresence() {
		try {
			publishMyPresence();
			subscribeForAllUsersPresence();
		} catch (Exception e) {
			Log.w(e);
		}
	}
	
	private void subscribeForAllUsersPresence() {
		synchronized (this) {
			createExecutorIfNeeded();
			// A null URI tells the task to cover all contacts.
			mExecutor.submit(new SubscribeForUserPresenceTask(null, true));
		}
	}
	
	private void subscribeForUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, true));
		}
	}
	
	/**
	 * With subscribe false, a successful call also drops the cached presence and reports status 3
	 * with empty text.
	 */
	private void unsubscribeFromUserPresence(SipUri uri) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, false));
		}
	}
	
	private void sendPresenceSubscribeRequestResponse(String uri, boolean allow) {
		synchronized (this) {
			createExecutorIfNeeded();
			mExecutor.submit(new SendPresenceSubscribeRequestResponse(uri, allow));
		}
	}
	
	@Override
	public void publishMyPresence() {
	}
	
	@Override
	public void publishMyPresence(boolean available, boolean busy) {
	}
	
	static class PublishMyPresenceTask implements Runnable {
		
		private String mPresenceText;
		private int mPresenceStatus;

		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}
		
		@Override
		public void run() {
			try {
				SipService.publishMyPresence(mPresenceStatus, mPresenceText);
			} catch (Exception e) {
				Log.e(e);
			}
		}
		
	}
	
	/**
	 * Sends the allow or deny reply to an incoming subscription request; the returned status is
	 * only logged.
	 */
	static class SendPresenceSubscribeRequestResponse implements Runnable {

		private String mUri;
		private boolean mAllowed;

		public SendPresenceSubscribeRequestResponse(String uri, boolean allowed) {
			mUri = uri;
			mAllowed = allowed;
		}
		
		@Override
		public void run() {
			try {
				Log.v(String.format("SipPresenceManager sending presence subscription response: %s allow: %b", mUri, mAllowed));
				// The URI is wrapped in angle brackets, e.g. sip:a@b becomes <sip:a@b>.
				int status = SipService.sendPresenceSubscribeRequestResponse(String.format("<%s>", mUri), mAllowed);
				Log.v(String.format("SipPresenceManager response send status: %d", status));
			} catch (Exception e) {
				Log.e(e);
			}
		}
		
	}
	
	
	/**
	 * Non-static because it reads the subscription store and the presence cache and calls the
	 * listeners.
	 */
	class SubscribeForUserPresenceTask implements Runnable {
		
		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri uri, boolean subscribe) {
			mUri = uri;
			mSubscribe = subscribe;
		}
		
		@Override
		public void run() {
			// no uri means all contacts
			if (mUri != null) {
				subscribe(mUri);
			} else {
				subscribeForAllContactPresences();
			}
		}
		
		private void subscribeForAllContactPresences() {
			// Only each contact's first buddy phone is considered; a contact without one is
			// skipped, and one with no saved choice is enabled by default.
			Contact[] contacts = VippieApplication.getContactsRepository().fetch();
			for (Contact contact : contacts) {
				Phone phone = contact.getFirstBuddyPhone();
				if (phone != null) {
					boolean isEnabled = mPresenceSubscriptions.isPresenceSubscriptionEnabled(phone);
					if (isEnabled == true) { 
						subscribe(phone);
					}
				}
			}
		}

		private void subscribe(SipUri uri) {
			Log.v(String.format("SipPresenceManager - subscribing for presence, uri: %s", uri));
			try {
				SipService.subscribeForPresence(uri, mSubscribe);
				// The cache removal and the listener calls run while holding the mPresences lock,
				// so listeners must not block on it; if SipService throws, the exception is logged
				// and the cache is left as it was.
				if (mSubscribe == false) {
					synchronized (mPresences) {
						mPresences.remove(uri);
						notifyPresenceChange(uri, 3, "");
					}
				}
			} catch (Exception e) {
				Log.w(e);
				Log.w("Error while subscribing for presence: " + e);
			}
		}
		
	}
	
	/**
	 * A missing status extra reads as 3. Listeners are called outside the lock and only on a
	 * change, e.g. cached (2, "x") then received (2, "x") gives no call, while (4, "x") gives one.
	 */
	private void handlePresenceReceived(Intent intent) {
		String uriString = intent.getStringExtra("EXTRA_URI");
		int status = intent.getIntExtra("EXTRA_STATUS", 3);
		String statusInfo = intent.getStringExtra("EXTRA_STATUS_INFO");
		SipUri uri = SipUri.parse(uriString);
		
		Log.i(String.format("SipPresenceManager - presence received uri: %s presence: %d status: %s", uri.getUriString(), status, statusInfo));
		
		if (updatePresence(uri, status, statusInfo)) {
			notifyPresenceChange(uri, status, statusInfo);
		}
	}
	
	/**
	 * Pending (1) and unknown (0) get no reply; allowed (2) sends allow and then publishes own
	 * presence, and denied (3) sends deny.
	 */
	private void handlePresenceSubscriptionRequestReceived(Intent intent) {
		String uriString = intent.getStringExtra("EXTRA_URI");
		SipUri uri = SipUri.parse(uriString);
		
		int permission = mPresenceSubscriptions.getPresenceSubscribeRequestPermission(uri);
		if (SipPresenceSubscriptions.canBeSentAsResponse(permission) == true) {
			boolean allow = SipPresenceSubscriptions.getPermissionResponseValue(permission);
			sendPresenceSubscribeRequestResponse(uri.getFullUriString(), allow);
			
			if (allow == true) {
				publishMyPresence();
			}
		}
	}

	/**
	 * Writes the new values into the cached entry in every case and returns whether either of them
	 * differed beforehand.
	 */
	private boolean updatePresence(SipUri uri, int status, String statusInfo) {
		synchronized (mPresences) {
			PresenceInfo info = requestPresenceInfo(uri);
			boolean statusChanged = (info.getPresenceStatus() != status) || (!info.getPresenceText().equals(statusInfo));
			info.setPresenceStatus(status);
			info.setPresenceText(statusInfo);
			return statusChanged;
		}
	}
	
	private void notifyPresenceChange(SipUri uri, int status, String statusInfo) {
		for (ISipPresenceListener listener : mListeners) {
			listener.onPresenceChanged(uri, status, statusInfo);
		}
	}
	
	private void notifyPresenceSubscriptionRequestPermissionChange(SipUri uri, int permission) {
		for (ISipPresenceListener listener : mListeners) {
			listener.onPresenceSubscriptionRequestPermissionChanged(uri, permission);
		}
	}

	/**
	 * Caller must hold the mPresences lock; a new entry is stored under a new SipUri built from
	 * uri rather than under uri itself.
	 */
	private PresenceInfo requestPresenceInfo(SipUri uri) {
		
		PresenceInfo info = mPresences.get(uri);
		if (info == null) {
			SipUri key = new SipUri(uri);			
			info = new PresenceInfo();
			putToPresences(key, info);
		}
		
		return info;
	}
	
	@Override
	public void registerPresenceChangedReceiver(Context context, SipUri uri, long maxAge, BroadcastReceiver receiver) {
	}
	
	@Override
	public void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver) {
	}
	
}
