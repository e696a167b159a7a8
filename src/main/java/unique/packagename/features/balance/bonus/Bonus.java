/*
 * Holds a list of bonus items parsed from JSON, either from a bare array string or from the "bn"
 * array inside a balance reply. Each parse replaces the list contents. Items that fail to parse
 * are logged and skipped, so an array of three whose second entry lacks "min" leaves the first and
 * third. The copy-on-write list is returned by reference, so callers see later reparses.
 */
package unique.packagename.features.balance.bonus;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for BonusItem parsing,
 *
 */
public class Bonus {

    // CONSTRUCTORS
    public Bonus() {
    }

    public Bonus(String bonusesString) throws JSONException {
        parseBonusListString(bonusesString);
    }

    public Bonus(JSONObject balance) {
        parseBonusListFromBalance(balance);
    }

	// FACADE
	public CopyOnWriteArrayList<BonusItem> getBonusList() {
		return mList;
	}

    /**
     * [{"btp":"myObj1","min":10}]
     */
    public void parseBonusListString(String bonusesString) throws JSONException {
        JSONArray bonusJsonArray = new JSONArray(bonusesString);
        parseBonusList(bonusJsonArray);
    }

    // bonus list in wa_server
    // "bn":[{"btp":"myObj1","min":10}]
    public void parseBonusListFromBalance(JSONObject balance) {
        // If the key is missing or is not an array, the previous list is left as it was.
        JSONArray jsonArray = balance.optJSONArray(BONUS_LIST);
        if (jsonArray != null) {
            parseBonusList(jsonArray);
        }
    }

    private void parseBonusList(JSONArray array) {
        // The list is cleared and then refilled, so a reader on another thread may briefly see it
        // empty or partly filled.
        mList.clear();

        for (int i = 0; i < array.length(); i++) {
            try {
                BonusItem bonusItem = new BonusItem(array.getJSONObject(i));
                mList.add(bonusItem);
            } catch (JSONException ex) {
                Log.e("BonusList error parsing item", ex);
            }
        }
    }

    public int getSize() {
        return mList.size();
    }

    private static final String BONUS_LIST = "bn";

    private CopyOnWriteArrayList<BonusItem> mList = new CopyOnWriteArrayList<BonusItem>();

}
