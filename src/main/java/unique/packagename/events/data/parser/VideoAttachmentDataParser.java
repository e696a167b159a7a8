/*
 * Handles attachment markers of the form ~[ATT RID:'…' type:'1' ext:'…'], optionally followed by
 * an or value, a caption and trailing JSON metadata. matchBodyTo accepts any body that is a ~[...]
 * marker containing type:'1'. parseBody then sets subtype 3 and copies the RID, caption, duration
 * and reply id into the event's data slots, returning the body unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class VideoAttachmentDataParser extends EventDataParser implements ISipMessageEventParser {
	private static final String TAG = "VideoAttachmentDataPar";
	/**
	 * Loose test used only for matching; the stricter VIDEO_PATTERN extracts the fields, so a body
	 * can match here yet leave every data slot unset in parseBody.
	 */
	private static final Pattern VIDEO_MATCHER = Pattern.compile("~\\[.*type:\\'1\\'.*\\].*", Pattern.DOTALL);
	/**
	 * Groups: 1 RID, 2 extension, 3 or value, 4 caption, 5 trailing JSON metadata; groups 2 and 3
	 * are not read.
	 */
	private static final Pattern VIDEO_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'1\\'\\sext:'([\\w\\.]*)\\'(?:\\sor:'([\\w\\.]*)')?(?: caption:\\'(.*)\\')?\\](?:(\\{.*\\}))?", Pattern.DOTALL);
	
	@Override
	public boolean matchTo(JSONObject jsonObject, boolean isOutgoing) {
		return matchBodyTo(jsonObject.optString("mb"), isOutgoing);
	}
	
	@Override
	public boolean matchBodyTo(String messageBody, boolean isOutgoing) {
		return VIDEO_MATCHER.matcher(messageBody).matches();
	}
	
	@Override
	public String parseBody(EventData eventData, String body, SipUri from, boolean isOutgoing) {
		eventData.setSubtype(3);
		Matcher matcher = VIDEO_PATTERN.matcher(body);
		if (matcher.find()) {
			try {

				eventData.setData("data1", matcher.group(1));
				// Group 4 is null when the marker has no caption.
				eventData.setData("data5", matcher.group(4));
				if (!TextUtils.isEmpty(matcher.group(5))) { //metadata
					MetadataJson json = parseMetadataJson(matcher.group(5));
					if(json != null) {
						// Duration and reply id are each optional; a missing one leaves its slot
						// untouched.
						if(json.getDuration() != null){
							eventData.setData("data4", json.getDuration().intValue());
						}

						MetadataReplay metadataReplay = json.getMetadataReplay();
						if(metadataReplay != null) {
							if (!TextUtils.isEmpty(metadataReplay.getId())) {
								eventData.setConfIdReplay(metadataReplay.getId());
							}
						}
					}
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "AttachmentManager error parsing attachments", e);
			}
		}
		return body;
	}
}
