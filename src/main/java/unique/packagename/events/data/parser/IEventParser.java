/*
 * Contract for parsers that recognise a server JSON event record and turn it into EventData.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public interface IEventParser {
	EventData parse(final JSONObject response, boolean skipNotifications);

	boolean matchTo(final JSONObject event, boolean skipNotification);

}
