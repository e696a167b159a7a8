/*
 * Parses location messages whose header holds Base64-encoded JSON, spreading coordinates and place
 * details over the event's data slots with subtype 1, and reads a reply id from an optional
 * trailing JSON block.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;

public class LocationDataParser extends EventDataParser implements ISipMessageEventParser {
	/**
	 * Group 1 is the Base64 payload between the quotes, group 2 the optional JSON.
	 */
	private static final Pattern LOC_PATTERN = Pattern.compile("~\\[LOC\\sJ:\\'(.*)\\'\\](?:(\\{.*\\}))?",Pattern.DOTALL);


	@Override
	public boolean matchTo(JSONObject event, boolean skipNotification) {
		return matchBodyTo(event.optString("mb"), skipNotification);	
	}

	@Override
	public boolean matchBodyTo(String body, boolean skipNotification) {

		return LOC_PATTERN.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData eventData, String body,SipUri sipUri, boolean skipNotifications) {
		// Set first, so a body that fails to decode still comes back as a location event; the body
		// is always returned unchanged.
		eventData.setSubtype(1);
		Matcher m = LOC_PATTERN.matcher(body);
		if (m.find()){
			try {
				// Base64.decode throws IllegalArgumentException on bad input. Entries with z fill
				// data3; others fill data1 from lo, data2 from la and data4 to data7 from d, n, u,
				// a. A later entry overwrites an earlier one, and a missing la throws
				// JSONException, ending the loop.
				JSONArray arrray = new JSONArray(new String(Base64.decode(m.group(1), Base64.NO_WRAP)));
				for (int i = 0; i < arrray.length(); i++) {
					JSONObject thisIsWhatWeWant = arrray.getJSONObject(i);
					if (thisIsWhatWeWant.has("z")) {
						eventData.setData("data3", thisIsWhatWeWant.getString("z"));
					}else{
						if (thisIsWhatWeWant.has("d")) {
							eventData.setData("data4", thisIsWhatWeWant.getString("d"));
						}
						eventData.setData("data1", thisIsWhatWeWant.optString("lo"));
						eventData.setData("data2", thisIsWhatWeWant.getString("la"));
						eventData.setData("data5", thisIsWhatWeWant.optString("n"));
						eventData.setData("data6", thisIsWhatWeWant.optString("u"));
						eventData.setData("data7", thisIsWhatWeWant.optString("a"));
					}
				}
			} catch (JSONException e1) {
				Log.e("LocationEventData", "", e1);
			} catch (IllegalArgumentException e1) {
				Log.e("LocationEventData", "", e1);
			}
			// A separate try, so a decoding failure above does not stop the reply id being read.
			try {
				if(!TextUtils.isEmpty(m.group(2))){
					String confirmationReplayId = parseConfirmtionReplayJsonInBody(m.group(2));
					if (!TextUtils.isEmpty(confirmationReplayId)) {
						eventData.setConfIdReplay(confirmationReplayId);
					}
				}
			} catch (NumberFormatException e) {
				Log.e("ImageAttachmentParser","AttachmentManager error parsing attachments", e);
			}

		}
		return body;
	}
}
