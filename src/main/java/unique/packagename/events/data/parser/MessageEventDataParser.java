/*
 * Parses one-to-one text messages, both server JSON records and raw SIP bodies, into
 * MessageEventData. parse fills common fields through the inherited helper, derives the state,
 * then parses the body unless it starts with SIPLINK_COMMAND, which gets subtype -1. parseBody
 * attaches a thread named after a matching contact or the display name, reads an optional ID, CONF
 * or READ header that sets direction and state, and keeps the text in data1.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventDataParser extends EventDataParser implements ISipMessageEventParser {
	/**
	 * Group 1 is the header kind (ID, CONF or READ), group 2 the message id, group 3 a leading
	 * JSON block (objects nested one level, such as {"replay":{"id":"..."}}) and group 4 the
	 * text. Every part is optional, so find() always succeeds.
	 */
	public final static Pattern CONF_ID_MATCHER = Pattern.compile("(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{(?:[^{}]|\\{[^{}]*\\})*\\}))?(.*)", Pattern.DOTALL);
	protected final static String JSON_TYPE = "m";
	
	private final String TAG = MessageEventDataParser.class.getSimpleName();

	@Override
	public EventData parse(JSONObject response, boolean skipNotifications) {
		EventData eventData = parse(new MessageEventData(), response);
		// Unlike the group-chat parser, the state is derived before the body, so an ID, CONF or
		// READ header in the body overrides direction and state afterwards.
		eventData.setType(3).setConfId(response.optString("mid"));
		String ms = response.optString("ms");
		determineMessageState(eventData, ms, response.optString("mid"));
		String messageBody = response.optString("mb");
		if (messageBody.startsWith("SIPLINK_COMMAND")) {
			eventData.setSubtype(-1);
		} else {
			parseBody(eventData, messageBody, null, skipNotifications);
		}
		return eventData;
	}

	@Override
	public boolean matchTo(JSONObject event, boolean skipNotification) {
		return JSON_TYPE.equals(event.optString("s"));
	}

	@Override
	public String parseBody(EventData rootData, String messageBody, SipUri sipUri, boolean skipNotifications) {
		if (sipUri != null) {
			rootData.setAndFormatUri(sipUri);
		}

		// Each branch marks the thread ONLY_INSERT; without a contacts provider or a matching
		// contact, it is named after the event's display name.
		if (ContactsDAOProvider.getProvider() != null) {
			Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(rootData, false);
			if (contact != null) {
				ThreadData td = ThreadData.newInstanceFromContact(rootData, contact);
				td.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
				rootData.setThread(td);
			} else {
				ThreadData td = new ThreadData(rootData, rootData.getDisplayName());
				td.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
				rootData.setThread(td);
			}
		} else {
			ThreadData td = new ThreadData(rootData, rootData.getDisplayName());
			td.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
			rootData.setThread(td);
		}

		rootData.setSubtype(0);

		Matcher matcher = MessageEventDataParser.CONF_ID_MATCHER.matcher(messageBody);
		if (matcher.find()) {
			// Example: ~[CONF:ab12]hi sets direction 0, state 2, conf id ab12 and data1 hi, and
			// returns hi; without a header, direction and state stay as they were.
			String type = matcher.group(1);
			if ("ID".equals(type)) {
				rootData.setDirection(1);
				rootData.setState(0);
			} else if ("CONF".equals(type)) {
				rootData.setDirection(0);
				rootData.setState(2);
			} else if ("READ".equals(type)) {
				rootData.setDirection(0);
				rootData.setState(3);
			}

			if (null != matcher.group(2)) {
				rootData.setConfId(matcher.group(2));
			}

			rootData.setData("data1", matcher.group(4));
			String confirmationReplayJson = "";
			if(!TextUtils.isEmpty(matcher.group(3))){
				confirmationReplayJson = matcher.group(3);
				String confirmationReplayId = parseConfirmtionReplayJsonInBody(confirmationReplayJson);
				if (!TextUtils.isEmpty(confirmationReplayId)) {
					rootData.setConfIdReplay(confirmationReplayId);
				}
			}
			// The header is stripped from the returned text, but a leading JSON block is kept in
			// front of it.
			return confirmationReplayJson + matcher.group(4);
		}
		rootData.setData("data1", messageBody);
		return messageBody;
	}

	@Override
	public boolean matchBodyTo(String body, boolean skipNotification) {
		// Always true, so any body is accepted as a plain message.
		return true;
	}
}
