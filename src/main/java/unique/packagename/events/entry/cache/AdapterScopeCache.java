/*
 * Caches the extra display name found for each phone number that is not a contact, so each number
 * goes through NonContactNameManager only once until destroy() drops the map.
 */
package unique.packagename.events.entry.cache;

import android.content.Context;

import java.util.HashMap;

import unique.packagename.events.NonContactNameManager;

public class AdapterScopeCache implements IEntryCache {

	private HashMap<String, String> mNonContactNumbersMap = new HashMap<String, String>();
	private NonContactNameManager.IUnknownNumbers mUnknownNamesLoadCallback = new NonContactNameManager.IUnknownNumbers() {

		@Override
		public void onName(String number, String name) {
			// A name delivered later through the callback replaces the value already stored for
			// that number.
			mNonContactNumbersMap.put(number, name);
		}
	};

	@Override
	public void destroy() {
		mNonContactNumbersMap = null;
	}

	public String loadAdditionalName(String name, String number, Context context) {
		String ret = null;
		// containsKey is used rather than a null check, so a lookup that returned null is also
		// cached and is not repeated.
		if (mNonContactNumbersMap.containsKey(number)) {
			ret = mNonContactNumbersMap.get(number);
		} else {
			NonContactNameManager manager = new NonContactNameManager(context, mUnknownNamesLoadCallback);
			ret = manager.loadName(name, number);
			mNonContactNumbersMap.put(number, ret);
		}
		return ret;
	}

}
