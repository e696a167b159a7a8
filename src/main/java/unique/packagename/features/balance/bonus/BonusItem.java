/*
 * Holds one bonus entry parsed from a JSON object: a description string and a minutes number. Both
 * keys are required, so a missing or wrongly typed value makes the constructor throw
 * JSONException.
 */
package unique.packagename.features.balance.bonus;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem
{
	// CONSTRUCTORS
	public BonusItem(String jsonItem) throws JSONException
	{
		parseItemString(jsonItem);
	}
	
	public BonusItem(JSONObject jsonItem) throws JSONException
	{
		parseItem(jsonItem);
	}
	
	// PRIVATE
	// {"btp":"myObj1","min":10}
	private void parseItemString(String jsonItem) throws JSONException
	{
			JSONObject json = new JSONObject(jsonItem);
			parseItem(json);
	}

	private void parseItem(JSONObject json) throws JSONException
	{
			description = json.getString(BONUS_TEXT);
			// getDouble also accepts numeric strings, so both {"min":10} and {"min":"10"} give
			// 10.0.
			minutes = json.getDouble(BONUS_MIN);
	}
	
	// FIELDS
	public String description;
	public Double minutes;
	
	// CONSTANTS
	private static final String BONUS_TEXT = "btp";
	private static final String BONUS_MIN = "min";
}
