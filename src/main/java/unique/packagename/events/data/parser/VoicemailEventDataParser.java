/*
 * Turns JSON records whose "s" field is "v" into voicemail events: on top of the base parse it
 * sets the new flag from "new", type 2, the "cd" value as data1 and "mid" as data2.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class VoicemailEventDataParser extends EventDataParser {
	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String VALUE_SOURCE_VOICEMAIL = "v";

	@Override
	public EventData parse(JSONObject jsonObject, boolean isOutgoing) {
		return super.parse(jsonObject, isOutgoing)
				.setNew(jsonObject.optInt("new"))
				.setType(2)
				.setData("data1", jsonObject.optString(KEY_CALL_DURATION))
				.setData("data2", jsonObject.optString("mid")); 
	}
	
	@Override
	public boolean matchTo(JSONObject jsonObject, boolean isOutgoing) {
		return VALUE_SOURCE_VOICEMAIL.equals(jsonObject.optString("s"));
	}
}
