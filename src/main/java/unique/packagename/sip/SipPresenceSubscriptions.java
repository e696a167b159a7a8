/*
 * Keeps two kinds of per-URI presence state, each backed by its own SharedPreferences file. One is
 * whether this user subscribes to a contact's presence, cached in a map, defaulting to true, with
 * only non-default values saved. The other is how incoming subscription requests from a URI are
 * answered, held as pending, allowed and denied sets loaded in the constructor. Static helpers
 * turn a permission code into whether a reply is sent and whether it allows.
 */
package unique.packagename.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unique.packagename.util.StringUtils;

public class SipPresenceSubscriptions {
	
	private static final String SUBSCRIPTIONS_SHARED_PREFERENCES_NAME = "SubscriptionsSharedPreferences";
	private static final String SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME = "SubscriptionPermissionsSharedPreferences";
	/**
	 * A URI with no stored entry therefore counts as subscribed.
	 */
	private static final Boolean DEFAULT_PRESENCE_SUBSCRIPTION_STATE = true;
	
	private String mDefaultHost;
	private Context mContext;
	private Map<SipUri, Boolean> mPresenceSubscriptions = new HashMap<SipUri, Boolean>();
	
	/**
	 * setPresenceSubscribeRequestPermission clears a URI from the sets before adding it, so each
	 * URI is in at most one of these three sets.
	 */
	private final Set<SipUri> mPending = new HashSet<SipUri>();
	private final Set<SipUri> mAllowed = new HashSet<SipUri>();
	private final Set<SipUri> mDenied = new HashSet<SipUri>();
	
	public SipPresenceSubscriptions(Context context) {
		mContext = context;
		loadPresenceSubscribePermissions();
	}
	
	public void setDefaultHost(String defaultHost) {
		mDefaultHost = defaultHost;
	}

	/**
	 * Each entry goes back through the setter, which rewrites it to preferences; stored codes
	 * other than 1, 2 or 3 are placed in no set.
	 */
	public void loadPresenceSubscribePermissions() {
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		Map<String, ?> all = prefs.getAll();

		int permission = 0;
		for (String uri : all.keySet()) {
			try {
				permission = prefs.getInt(uri, 0);
			} catch (Exception e) {
				Log.w("Error while loading presence subscribe permission: " + e);
			}
			setPresenceSubscribeRequestPermission(SipUri.parse(uri), permission);
		}
	}
	
	/**
	 * An unknown code removes the URI from all sets in memory only, leaving its preference entry
	 * as it was.
	 */
	public void setPresenceSubscribeRequestPermission(SipUri uri, int permission) {
		unsetCurrentPresenceSubscribePermission(uri);
		Set<SipUri> set = getSetForPermission(permission);
		if (set != null) {
			set.add(uri);
			savePresenceSubscribePermission(uri, permission);
		}
	}

	private void unsetCurrentPresenceSubscribePermission(SipUri uri) {
		if (mPending.remove(uri)) {
			return;
		} else if (mAllowed.remove(uri)) {
			return;
		} else if (mDenied.remove(uri)) {
			return;
		}
	}
	
	// 1 - pending, 2 - allowed, 3 - denied, 0 - unknown
	public int getPresenceSubscribeRequestPermission(SipUri uri) {
		if (mPending.contains(uri)) {
			return 1;
		} else if (mAllowed.contains(uri)) {
			return 2;
		} else if (mDenied.contains(uri)) {
			return 3;
		} else {
			return 0;
		}
	}
	
	private void savePresenceSubscribePermission(SipUri uri, int permission) {
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// Keyed by getUriString(), the same string that loading parses back with SipUri.parse.
		editor.putInt(uri.getUriString(), permission);
		editor.commit();
	}
	
	/**
	 * Returns a new array copied from the set; an unknown code gives an empty array.
	 */
	public SipUri[] getPresenceSubcribePermissionsList(int permission) {
		Set<SipUri> list = getSetForPermission(permission);
		if (list != null) {
			return createArray(list);
		} else {
			return new SipUri[0];
		}
	}
	
	private Set<SipUri> getSetForPermission(int permission) {
		switch (permission) {
		case 2:
			return mAllowed;
		case 3:
			return mDenied;
		case 1:
			return mPending;
		default: //unknown
			return null;
		}
	}

	public void setPresenceSubscriptionEnabled(SipUri contact, boolean enabled) {
		Log.d(String.format("Setting presence subsc for: %s enabled: %b", contact, enabled));
		synchronized (mPresenceSubscriptions) {
			putToPresenceSubscriptions(contact, enabled);
			savePresenceSubscriptionEnabled(contact, enabled);
		}
	}
	
	/**
	 * Loads lazily from preferences on a cache miss; a URI with a blank host is never cached, so
	 * each call for it reads preferences again.
	 */
	public boolean isPresenceSubscriptionEnabled(SipUri uri) {
		Boolean enabled;
		synchronized (mPresenceSubscriptions) {
			enabled = mPresenceSubscriptions.get(uri);
			if (enabled == null) {
				enabled = loadPresenceSubsriptionState(getPresenceSubscriptionPrefs(), uri);
				putToPresenceSubscriptions(uri, enabled);
			}
		}
		return enabled;
	}
	
	private SharedPreferences getPresenceSubscriptionPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences getPresenceSubscriptionPermissionsPrefs() {
		return mContext.getSharedPreferences(SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private boolean loadPresenceSubsriptionState(SharedPreferences prefs, SipUri uri) {
		return prefs.getBoolean(uri.getUriString(), DEFAULT_PRESENCE_SUBSCRIPTION_STATE);
	}
	
	private void savePresenceSubscriptionEnabled(SipUri contact, boolean enabled) {
		SharedPreferences prefs = getPresenceSubscriptionPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// only non-default states are stored
		if (DEFAULT_PRESENCE_SUBSCRIPTION_STATE.booleanValue() == enabled) {
			editor.remove(contact.getUriString());
		} else {
			editor.putBoolean(contact.getUriString(), enabled);
		}
		editor.commit();
	}

	private void putToPresenceSubscriptions(SipUri uri, Boolean enabled) {
		// A blank-host URI is only logged here, yet setPresenceSubscriptionEnabled still saves its
		// state to preferences.
		if (StringUtils.isNullOrEmptyWhenTrimmed(uri.getHost()) == true) {
			Log.w(String.format("SipPresenceManager - adding invalid uri to subscriptions: %s", uri));
		} else {
			mPresenceSubscriptions.put(uri, enabled);
		}
	}

	private SipUri[] createArray(Set<SipUri> set) {
		SipUri[] array = new SipUri[set.size()];
		set.toArray(array);
		return array;
	}

	/**
	 * Drops only the enabled-state cache, so later lookups reload from preferences; the permission
	 * sets stay as they are.
	 */
	public void clear() {
		synchronized (mPresenceSubscriptions) {
			mPresenceSubscriptions.clear();
		}
	}
	
	/**
	 * 2 gives true, 3 gives false, and any code that cannot be sent (such as 0 or 1) also gives
	 * false.
	 */
	public static boolean getPermissionResponseValue(int permission) {
		if (canBeSentAsResponse(permission)) {
			return permission == 2;
		} else {
			return false;
		}
		
	}
	
	/**
	 * An unknown code counts as 0.
	 */
	public int getPermissionsCount(int permission) {
		Set<SipUri> set = getSetForPermission(permission);
		if (set != null) {
			return set.size();
		} else {
			return 0;
		}
	}
	
	public static boolean canBeSentAsResponse(int permission) {
		switch (permission) {
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}
	
}
