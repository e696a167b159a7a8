/*
 * Handles message bodies tagged type:'6', using DOTALL so the body may span lines. parseBody sets
 * subtype 6 and casts the event to FileEventData. It stores the RID under "data1" and the
 * extension under "data3". A JSON block after the tag becomes the file metadata and supplies the
 * replay conf id. The body itself is returned unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class FileDataParser extends EventDataParser implements
        ISipMessageEventParser {

    protected static final Pattern FILE_MATCHER = Pattern.compile("~\\[.*type:\\'6\\'.*\\].*",
            Pattern.DOTALL);

    /**
     * The extension group stops at its closing quote, and further attributes may follow before
     * ']'. Example: "~[ATT RID:'r9' type:'6' ext:'pdf' n:'x']{...}" gives "r9", "pdf" and the
     * braces block. Group 3 is null when no JSON follows the tag.
     */
    protected static final Pattern FILE_PATTERN = Pattern
            .compile("~\\[ATT\\sRID:\\'(.*)\\'\\stype:\\'6\\'\\sext:\\'([^\\']*)\\'.*\\](?:(\\{.*\\}))?",
                    Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject msgJson, boolean isOut) {
        return matchBodyTo(msgJson.optString(KEY_MESSAGE_BODY), isOut);
    }

    @Override
    public boolean matchBodyTo(String body, boolean isOut) {
        return FILE_MATCHER.matcher(body).matches();
    }

    @Override
    public String parseBody(EventData data, String body, SipUri fromUri,
            boolean isOut) {
        data.setSubtype(6);
        Matcher m = FILE_PATTERN.matcher(body);
        if (m.find()) {
            try {
                // The cast requires the caller to pass a FileEventData.
                FileEventData fileEventData = (FileEventData) data;
                fileEventData.setData("data1", m.group(1));
                fileEventData.setData("data3", m.group(2));

                if (!TextUtils.isEmpty(m.group(3))) {
                    MetadataJson json = parseMetadataJson(m.group(3));
                    if (json != null) {
                        // The whole parsed metadata object is kept on the event, not just the
                        // replay id.
                        fileEventData.setFileMetadata(json);
                        MetadataReplay metadataReplay = json.getMetadataReplay();
                        if(metadataReplay != null && !TextUtils.isEmpty(metadataReplay.getId())) {
                            data.setConfIdReplay(metadataReplay.getId());
                        }
                    }

                }
            } catch (NumberFormatException nex) {
                Log.e("FileDataParser", "cannot parse data:" + data + " from body:" + body);
            }
        }
        return body;
    }
}
