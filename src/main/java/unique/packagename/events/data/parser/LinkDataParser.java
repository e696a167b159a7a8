/*
 * Handles messages that contain a web link, storing the text and the link found in it on a
 * LinkEventData with subtype 7.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Patterns;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.messages.MessageHtmlFormater;

public class LinkDataParser extends EventDataParser implements ISipMessageEventParser {
	private static final Pattern LINK_MATCHER = Pattern.compile("(?:(\\{(?:[^{}]|\\{[^{}]*\\})*\\}))?(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject event, boolean skipNotification) {
		return matchBodyTo(event.optString("mb"), skipNotification);
	}

	@Override
	public boolean matchBodyTo(String body, boolean skipNotification) {
		// A body qualifies when the web URL pattern finds a match anywhere and the email pattern
		// finds none, so a text holding both a link and an address is not treated as a link.
		boolean webUrl = MessageHtmlFormater.WEB_URL_PATTERN.matcher(body).find();
		boolean email = MessageHtmlFormater.EMAIL_PATTERN.matcher(body).find();
		return webUrl && !email;
	}

	@Override
	public String parseBody(EventData rootData, String messageBody, SipUri sipUri, boolean skipNotifications) {
		// The caller must pass a LinkEventData or the cast throws ClassCastException. The leading
		// JSON block is read only for the reply id and is dropped from the stored and returned
		// text.
		LinkEventData eventData = (LinkEventData) rootData;
		eventData.setSubtype(7);
		String body = messageBody;
		Matcher matcher = LINK_MATCHER.matcher(messageBody);
		if (matcher.find()) {
			if (!TextUtils.isEmpty(matcher.group(1))) {
				String confirmationReplayId = parseConfirmtionReplayJsonInBody(matcher.group(1));
				if (!TextUtils.isEmpty(confirmationReplayId)) {
					eventData.setConfIdReplay(confirmationReplayId);
				}
			}
			// Group 1 is the optional leading metadata JSON, group 2 the text with its link.
			body = matcher.group(2);
		}
		eventData.setSubtype(7);
		eventData.setMessageBody(body);
		eventData.findAndSetLink(body);
		return body;
	}
}
