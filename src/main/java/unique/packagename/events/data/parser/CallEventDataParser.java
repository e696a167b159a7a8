/*
 * Turns a server call-log JSON entry whose source is "c" or "f" into a type 1 EventData. The base
 * parse fills the common fields. This parser then adds the "new" flag, the raw "cd" duration
 * string, and a direction that turns zero-length incoming calls into 2. The event is linked to a
 * ThreadData built from a matching contact when one is found, otherwise from the display name, and
 * that thread may only be inserted.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

public class CallEventDataParser extends EventDataParser {

	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String VALUE_SOURCE_CALL = "c";
	protected static final String VALUE_SOURCE_CALL_FAILED = "f";

	@Override
	public EventData parse(JSONObject json, boolean isContactSend) {
		EventData eventData = super.parse(json, isContactSend).setNew(
				json.optInt(KEY_NEW)).setType(1)
				.setData("data1", json.optString(KEY_CALL_DURATION))
				.setDirection(calculateCallType(json));
		// calls from resources with this prefix get subtype -1
		if (json.optString(KEY_RESOURCE).startsWith("88881")){
			eventData.setSubtype(-1);
		}
		// Pay events take their display name from the resource number, which replaces any name set
		// by the base parse.
		if (eventData.isPay()){
			eventData.setAndFormatDisplayName(json.optString(KEY_RESOURCE));
		}
		Contact c = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);
		ThreadData threadData = c != null ? ThreadData.newInstanceFromContactwithJson(eventData, c, json) : new ThreadData(eventData, eventData.getDisplayName());
		threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
		eventData.setThread(threadData);
		return eventData;
	}

	@Override
	public boolean matchTo(JSONObject msgJson, boolean isOut) {
		return VALUE_SOURCE_CALL.equals(msgJson.optString(KEY_SOURCE))
				|| VALUE_SOURCE_CALL_FAILED.equals(msgJson
						.optString(KEY_SOURCE));
	}

	/**
	 * Returns the call direction; an incoming call with zero duration counts as missed (2).
	 */
	public int calculateCallType(JSONObject json) {
		int duration = json.optInt(KEY_CALL_DURATION);
		int type = translateDirection(json.optString(KEY_SOURCE_BOX));
		// Example: sb "in" with cd 0, or with no cd at all, gives 1 and then 2. sb "out" stays 0
		// whatever the duration.
		if (type == 1 && duration == 0) {
			type = 2;
		}
		return type;
	}
}
