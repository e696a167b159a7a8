/*
 * Base parser for server event JSON. It holds the short JSON keys shared by subclasses and fills
 * the fields every event has. Subclasses call parse(EventData, JSONObject) with their own
 * EventData subclass and then add type-specific fields. The default matchTo returns false for
 * every message unless a subclass overrides it. determineMessageState maps a status letter and a
 * direction to a numeric state. The two JSON helpers read the optional metadata block that
 * attachment parsers find after an attachment tag.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.VersionManager;

/**
 * Basic functionality of {@link IEventParser} responsible for basic parsing of {@link EventData}.
 */
public abstract class EventDataParser implements IEventParser{

    private static final String TAG = "EventDataParser";
    /**
     * Short keys used in the server's event JSON. The four public values are the literal strings
     * compared against the network and source-box fields.
     */
    protected static final String KEY_DELETED = "fd";
    protected static final String KEY_STARRED = "fs";
    protected static final String KEY_ID = "id";
    protected static final String KEY_SOURCE = "s";
    protected static final String KEY_MESSAGE_BODY = "mb";
    protected static final String KEY_SOURCE_BOX = "sb";
    protected static final String KEY_DATE = "sdt";
    protected static final String KEY_MESSAGE_STATUS = "ms";
    protected static final String KEY_NEW = "new";
    protected static final String KEY_RESOURCE = "rs";
    protected static final String KEY_DISPLAYNAME = "dn";
    protected static final String KEY_SOURCE_NETWORK = "sn";
    public static final String KEY_SOURCE_NETWORK_ON = "on";
    public static final String KEY_SOURCE_NETWORK_OFF = "off";
    public static final String KEY_SOURCE_BOX_IN = "in";
    public static final String KEY_SOURCE_BOX_OUT = "out";
    protected static final String KEY_CONF_ID = "mid";

    @Override
    public EventData parse(JSONObject json, boolean isContactSend) {
        // The default parse ignores isContactSend and fills a plain EventData.
        return parse(new EventData(), json);
    }


    @Override
    public boolean matchTo(JSONObject msgJson, boolean isOut) {
        // by default never apply
        return false;
    }

    protected EventData parse(EventData data, JSONObject json) {
        // optInt and optString return 0 and "" for missing keys. An entry without "id" therefore
        // gets source id 0, and one without "sdt" gets timestamp 0 through getTimeFromResponse.
        data.setSourceId(json.optInt(KEY_ID))
                .setAndFormatNumber(json.optString(KEY_RESOURCE))
                .setDirection(translateDirection(json.optString(KEY_SOURCE_BOX)))
                .setPay(translateNetwork(json.optString(KEY_SOURCE_NETWORK)))
                .setTimestamp(getTimeFromResponse(json.optString(KEY_DATE)))
                .setStar(json.optInt(KEY_STARRED)).setDeleted(json.optInt(KEY_DELETED));
        if (data.isIncoming()) {
            data.setAndFormatDisplayName(json.optString(KEY_DISPLAYNAME));
        }
        return data;
    }

    /**
     * Any date the VersionManager formatter rejects with a ParseException becomes timestamp 0
     * instead of failing the whole parse.
     */
    static long getTimeFromResponse(String date) {
        try {
            Date d = VersionManager.SDF_UTC.parse(date);
            return d.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    protected int translateDirection(String source) {
        // Only the exact string "in" gives 1; "out", an empty string or any other value gives 0.
        return KEY_SOURCE_BOX_IN.equals(source) ? 1
                : 0;
    }

    private boolean translateNetwork(String source) {
        // Pay is true for every value except exactly "on", so a missing "sn" counts as pay.
        return !KEY_SOURCE_NETWORK_ON.equals(source);
    }

    /**
     * Sets the state of an incoming/outgoing event from the message status ("s", "d" or "r").

     * @param data
     * @param kMessageStatus
     * @param kMessageBody
     */
    protected void determineMessageState(EventData data ,String kMessageStatus, String kMessageBody ) {
        // kMessageStatus must not be null, because both branches compare or switch on it. With an
        // empty body, direction 1 gets state 0 and the new flag for "s", and state 2 for anything
        // else. Direction 0 gets state 3 whatever the status.
        if ((TextUtils.isEmpty(kMessageBody))) {
            if (data.getDirection() == 1) {
                if (kMessageStatus.equals("s")) {
                    data.setState(0);
                    data.setIsNew(true);
                } else {
                    data.setState(2);
                }
            } else if (data.getDirection() == 0) {
                data.setState(3);
            }

        } else {
            // With a body, an unknown status letter leaves the state and the new flag unchanged.
            // Example: direction 1 with "d" gives state 1 and new, while direction 0 with "d"
            // gives state 2.
            if (data.getDirection() == 1) {
                switch (kMessageStatus) {
                case "s":
                    data.setState(0);
                    data.setIsNew(true);
                    // Only this case, incoming with status "s", also marks the event dirty.
                    data.setDirty(true);
                    break;
                case "d":
                    data.setState(1);
                    data.setIsNew(true);
                    break;
                case "r":
                    data.setState(2);
                    data.setIsNew(false);
                    break;
                }

            } else if (data.getDirection() == 0) {
                switch (kMessageStatus) {
                case "s":
                    data.setState(1);
                    break;
                case "d":
                    data.setState(2);
                    break;
                case "r":
                    data.setState(3);
                    break;
                }

            }
        }

    }
    
    /**
     * Returns "" for null input, for malformed JSON (the exception is swallowed without logging)
     * and for JSON without a replay block, so callers test the result with TextUtils.isEmpty.
     */
    protected String parseConfirmtionReplayJsonInBody(String body) {
        if (body == null) {
            return "";
        }

        MetadataJson json = null;
        try {
            json = new GsonBuilder().create().fromJson(body, MetadataJson.class);
            if (json != null) {
                MetadataReplay metadataReplay = json.getMetadataReplay();
                if(metadataReplay != null) {
                    return metadataReplay.getId();
                }
            }
        } catch (JsonSyntaxException ex) {
        }

        return "";
    }
    
    /**
     * Unlike parseConfirmtionReplayJsonInBody, this returns null for null input or a syntax error
     * and logs the failure, so callers must null-check the result.
     */
    protected MetadataJson parseMetadataJson(String data) {
        if (data == null) {
            return null;
        }
        MetadataJson json = null;
        try {
            json = new GsonBuilder().create().fromJson(data, MetadataJson.class);
        } catch (JsonSyntaxException ex) {
            Log.e(TAG, "parseMetadataJson cannot parse json from:" + data + " exception:"+ ex.getMessage());
        }

        return json;
    }

}
