/*
 * Handles message bodies tagged type:'5' that carry vCard text, using DOTALL so the tag and the
 * text may span lines. parseBody marks the event as subtype 5 and passes everything after the tag,
 * and after any JSON block directly following it, to ContactVCardEventData.parseVCard. The caller
 * must therefore pass that subclass. A second, separate search finds a braces block anywhere in
 * the body and stores its replay id as the conf id replay.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class ContactVCardDataParser extends EventDataParser implements
		ISipMessageEventParser {

	protected static final Pattern CONTACT_VCARD_MATCHER = Pattern.compile("~\\[.*type:\\'5\\'.*\\].*",
			Pattern.DOTALL);

	/**
	 * Group 1 captures text only when a '{' directly follows the closing bracket; group 2 then
	 * holds the remaining vCard text.
	 */
	protected static final Pattern CONTACT_VCARD_PATTERN = Pattern
			.compile("~\\[ATT\\sRID:\\'.*\\'\\stype:\\'5\\'\\sext:\\'.*\\'\\](?:(\\{.*\\}))?(.*)",
					Pattern.DOTALL);

	private static final String TAG = "ContactVCardDataParser";
	/**
	 * Spans from the first '{' to the last '}' anywhere in the body, across lines.
	 */
	protected static final Pattern CONTACT_VCARD_PATTERN_FIND_JSON = Pattern
			.compile("(?:(\\{.*\\}))", Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject msgJson, boolean isOut) {
		return matchBodyTo(msgJson.optString(KEY_MESSAGE_BODY), isOut);
	}

	@Override
	public boolean matchBodyTo(String body, boolean isOut) {
		return CONTACT_VCARD_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData data, String body, SipUri fromUri,
			boolean isOut) {
		data.setSubtype(5);
		Matcher m = CONTACT_VCARD_PATTERN.matcher(body);
		if (m.find()) {
			try {
				ContactVCardEventData contactVCardEventData = (ContactVCardEventData) data;
				contactVCardEventData.parseVCard(m.group(2));
			} catch (NumberFormatException nex) {
				Log.e(TAG, "cannot parse data:" + data + " from body:" + body);
			}
		}

		m = CONTACT_VCARD_PATTERN_FIND_JSON.matcher(body);
		if (m.find()) {
			try {
				if (!TextUtils.isEmpty(m.group(1))) {
					// An empty id, which results from missing or malformed JSON, leaves the conf
					// id replay untouched.
					final String id = parseConfirmtionReplayJsonInBody(m .group(1));
					if (!TextUtils.isEmpty(id)) {
						data.setConfIdReplay(id);
					}
				}
			} catch (NumberFormatException nex) {
				Log.e(TAG, "cannot parse data:" + data + " from body:" + body);
			}
		}
		return body;
	}
}
