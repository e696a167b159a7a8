/*
 * Recognises chat message bodies that carry an audio attachment tag and copies the tag's fields
 * into an EventData. matchTo and matchBodyTo only test the body against the loose type:'2'
 * pattern. parseBody then marks the event as subtype 4 and stores the RID. When a JSON block
 * follows the tag, it also stores the duration and the replay conf id. The body is returned
 * unchanged.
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

public class AudioAttachmentDataParser extends EventDataParser implements
        ISipMessageEventParser {

    /**
     * matches() must cover the whole body, and without DOTALL a body containing a line break never
     * matches.
     */
    private static final Pattern AUDIO_MATCHER = Pattern
            .compile("~\\[.*type:\\'2\\'.*\\].*");

    /**
     * Example: "~[ATT RID:'a1' type:'2' ext:'m4a']{...}" gives group 1 "a1", group 2 "m4a" and
     * group 3 the braces block. Group 3 is null when no JSON follows the tag.
     */
    private static final Pattern AUDIO_PATTERN = Pattern
            .compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'2\\'\\sext:\\'(.*)\\'\\](?:(\\{.*\\}))?");
    private static final String TAG = "AudoAtachmentDataParser";

    @Override
    public boolean matchTo(JSONObject msgJson, boolean isOut) {
        return matchBodyTo(msgJson.optString(KEY_MESSAGE_BODY), isOut);
    }

    @Override
    public boolean matchBodyTo(String body, boolean isOut) {
        return AUDIO_MATCHER.matcher(body).matches();
    }

    @Override
    public String parseBody(EventData data, String body, SipUri fromUri,
            boolean isOut) {

        data.setSubtype(4);

        Matcher mAudio = AUDIO_PATTERN.matcher(body);

        // find() scans the body, so the tag is located even when the loose matcher accepted text
        // around it.
        if (mAudio.find()) {
            try {
                data.setData("data1", mAudio.group(1));

                if (!TextUtils.isEmpty(mAudio.group(3))) {
                    MetadataJson json = parseMetadataJson(mAudio.group(3));
                    if (json != null) {
                        if (json.getDuration() != null) {
                            // intValue drops any fractional part of the parsed duration.
                            data.setData("data4", json.getDuration() .intValue());
                        }

                        MetadataReplay metadataReplay = json.getMetadataReplay();
                        if (metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId())) {
                            data.setConfIdReplay(metadataReplay.getId());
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
