/*
 * Persists buddy presence in an app-private SharedPreferences file, storing for each login an int
 * status under the login itself and a long timestamp under the login plus "ls". Reads rebuild a
 * RlmiSinglePresenceInfo from those two keys. After release clears the preferences, reads return
 * the null presence and writes do nothing. Every method synchronizes on the instance, so release
 * cannot interleave with a read or write.
 */
package unique.packagename.rlmi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

public class RlmiFilePresenceStorage implements IRlmiPresenceStorage {
	private static final String PREFS_NAME = "RlmiPresenceStorage";
	private SharedPreferences mPrefs;

	public RlmiFilePresenceStorage(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	}

	@Override
	public synchronized void release() {
		mPrefs = null;
	}
	
	@Override
	public synchronized PresenceInfo getPresenceInfo(String buddyLogin, long contactId) {
		if (mPrefs != null && mPrefs.contains(buddyLogin)) {
			// The contains check guarantees the status key exists, so the default 3 is not used
			// here; a missing timestamp key reads as 0.
			return new RlmiSinglePresenceInfo(mPrefs.getInt(buddyLogin, 3), mPrefs.getLong(buddyLogin + "ls", 0));
		} else {
			return RlmiPresenceManager.NULL_PRESENCE_INFO;
		}
	}
	
	@Override
	public synchronized void storePresenceInfo(Map<String, ? extends PresenceInfo> info) {
		if (mPrefs == null) return;
		SharedPreferences.Editor editor = mPrefs.edit();
		for (Map.Entry<String, ? extends PresenceInfo> presence : info.entrySet()) {
			editor.putInt(presence.getKey(), presence.getValue().getPresenceStatus());
			editor.putLong(presence.getKey() + "ls", presence.getValue().getPresenceTimestamp());
		}
		editor.apply();
	}
}
