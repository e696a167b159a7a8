/*
 * Recognises attachment bodies whose header carries type:'0' and copies the resource id, file
 * extension and caption into the event's data slots, marking it subtype 2.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class ImageAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {
	/**
	 * Groups: 1 resource id, 2 extension, 4 caption, 5 an optional trailing JSON block.
	 */
	private static final Pattern ATT_PATTERN = Pattern.compile(
			"~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'0\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?",
			Pattern.DOTALL);

	private static final Pattern ATT_PATTERN_MATCHER = Pattern.compile("~\\[.*type:\\'0\\'.*\\].*",
			Pattern.DOTALL);

	@Override
	public boolean matchTo(JSONObject event, boolean skipNotification) {
		return matchBodyTo(event.optString("mb"), skipNotification);
	}

	@Override
	public boolean matchBodyTo(String body, boolean skipNotification) {
		// matches() needs the whole body to fit, so text before ~[ rejects it, while anything
		// after the closing ] is allowed.
		return ATT_PATTERN_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData rootData, String body, SipUri sipUri, boolean skipNotifications) {
		// The subtype is set before matching, so a body that passes matchBodyTo but not
		// ATT_PATTERN is still subtype 2 with no data. The body is returned unchanged; data5 is
		// null without a caption.
		rootData.setSubtype(2);
		Matcher matcher = ATT_PATTERN.matcher(body);
		if (matcher.find()) {
			try {
				rootData.setData("data1", matcher.group(1));
				rootData.setData("data3", matcher.group(2));
				rootData.setData("data5", matcher.group(4));

				if (!TextUtils.isEmpty(matcher.group(5))) {
					String confirmationReplayId = parseConfirmtionReplayJsonInBody(matcher.group(5));
					if (!TextUtils.isEmpty(confirmationReplayId)) {
						rootData.setConfIdReplay(confirmationReplayId);
					}
				}
			} catch (NumberFormatException e) {
				Log.e("ImageAttachmentDataParser", "AttachmentManager error parsing attachments", e);
			}
		}
		return body;
	}
}
