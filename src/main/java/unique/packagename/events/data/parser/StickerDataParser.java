/*
 * Recognizes message bodies that are an http or https link containing "picocandy", optionally
 * preceded by a brace-delimited JSON block. Both match methods test the whole body against one
 * pattern. parseBody then tags the event as subtype 8, copies any reply id found in the JSON
 * block, and stores and returns only the link part.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.StickerEventData;

public class StickerDataParser extends EventDataParser implements ISipMessageEventParser{
	
	/**
	 * Group 1 is the optional leading {...} block and group 2 the link; DOTALL lets either part
	 * span line breaks.
	 */
	private static final Pattern LINK_MATCHER = Pattern.compile("^(?:(\\{.*\\}))?((http|https)://.*(picocandy).+$)", Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject jsonObject, boolean isOutgoing) {
		return matchBodyTo(jsonObject.optString("mb"), isOutgoing);
	}
	
	@Override
	public boolean matchBodyTo(String messageBody, boolean isOutgoing) {
		return LINK_MATCHER.matcher(messageBody).matches();
	}
	
	@Override
	public String parseBody(EventData eventData, String body, SipUri from, boolean isOutgoing) {
		((StickerEventData) eventData).setSubtype(8);
		Matcher matcher = LINK_MATCHER.matcher(body);
		
		// Without a match the body is stored and returned unchanged.
		if (matcher.find()) {
			// Group 1 is null when there is no JSON prefix, which isEmpty treats as empty.
			if (!TextUtils.isEmpty(matcher.group(1))) { //metadata
				String confIdReplay = parseConfirmtionReplayJsonInBody(matcher.group(1));
				if (!TextUtils.isEmpty(confIdReplay)) {
					((StickerEventData) eventData).setConfIdReplay(confIdReplay);
				}
			}
			body = matcher.group(2);
		}
		((StickerEventData) eventData).setMessageBody(body);
		return body;
	}

}
