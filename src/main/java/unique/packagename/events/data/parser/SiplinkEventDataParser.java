/*
 * Builds a bare event from a JSON record whose "s" field equals "s", taking "id" as the source id
 * and "mb" as data1, and always marks the type as -1.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class SiplinkEventDataParser extends EventDataParser {
	
	@Override
	public EventData parse(JSONObject jsonObject, boolean isOutgoing) {
		EventData eventData = new EventData();
		eventData.setSourceId(jsonObject.optInt("id"));
		eventData.setData("data1", jsonObject.optString("mb"));
		eventData.setType(-1);
		return eventData;
	}

	@Override
	public boolean matchTo(JSONObject jsonObject, boolean isOutgoing) {
		return jsonObject.optString("s").equals("s");
	}
}
