/*
 * Adds matching and parsing of a raw SIP message body, where the sender URI may be null.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.sip.SipUri;

import unique.packagename.events.data.EventData;

public interface ISipMessageEventParser extends IEventParser {
	String parseBody(EventData rootData, String body, SipUri sipUri, boolean skipNotifications);

	boolean matchBodyTo(String body, boolean skipNotification);
}
