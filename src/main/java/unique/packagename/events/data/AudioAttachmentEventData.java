/*
 * Audio attachment event: an image-attachment event of subtype 4 that records the clip's duration
 * in milliseconds in the "data4" field. The duration is read from the file with
 * MediaMetadataRetriever when the event is built from a path. It is read again when the metadata
 * JSON is produced if the stored value is missing or zero. That JSON holds the duration plus the
 * conference id of a replied-to event, if any, and is serialized with Gson. Content type,
 * extension and web API type are fixed values.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentEventData extends ImageAttachmentEventData {
    private static final String TAG = "AudioAttachmentEventD";

    @Override
    protected String getMetadataJsonString() {
        MetadataJson metadata = new MetadataJson();
        // A stored positive duration is used as is; 0 (nothing stored) or a negative value falls
        // back to reading the original file, which itself yields 0 if the file is absent or
        // unreadable.
        int duration = getAudioDurationInMils();

        if (duration > 0) {
            metadata.setDuration(duration);
        } else {
            duration = calculateDurationFromAudioFile(getOrigPath());
            metadata.setDuration(duration);
        }

        // Only the replied-to event's conference id goes into the reply block.
        if (eventDataReplay != null) {
            MetadataReplay replay = new MetadataReplay();
            replay.setId(eventDataReplay.getConfId());
            metadata.setMetadataReplay(replay);
        }
        Gson gson = new Gson();
        return gson.toJson(metadata);
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Audio.CONTENT_URI;
    }

    /**
     * Returns 0 when data4 is empty; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public int getAudioDurationInMils() {
        String savedDataString = getData("data4");
        if (TextUtils.isEmpty(savedDataString)) {
            return 0;
        }

        return Integer.parseInt(savedDataString);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public AudioAttachmentEventData(SipFormattedUri number, long timestamp, int direction, String filePath) {
        super(number, timestamp, direction, filePath);
        setSubtype(4);
        // The duration is measured once, at construction; if the file does not exist yet, 0 is
        // stored and getMetadataJsonString tries the file again later.
        setData("data4", calculateDurationFromAudioFile(filePath));
    }

    public AudioAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    public AudioAttachmentEventData() {

    }

    public AudioAttachmentEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    public EventData getNewData() {
        return new AudioAttachmentEventData();
    }

    public static AudioAttachmentEventData newOutgoingAttachment(SipFormattedUri number, String path) {
        AudioAttachmentEventData result = new AudioAttachmentEventData(number, new Date().getTime(), 0,
                path);
        // Takes six characters from positions 2 to 7 of a random UUID string; these always fall in
        // its first hex group, e.g. "3f2a1b9c-..." gives "2a1b9c".
        result.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return result;
    }

    public static final Parcelable.Creator<AudioAttachmentEventData> CREATOR = new Parcelable.Creator<AudioAttachmentEventData>() {
        @Override
        public AudioAttachmentEventData createFromParcel(Parcel source) {
            return new AudioAttachmentEventData(source);
        }

        @Override
        public AudioAttachmentEventData[] newArray(int size) {
            return new AudioAttachmentEventData[size];
        }
    };

    protected AudioAttachmentEventData(Parcel in) {
        super(in);
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    /**
     * The retriever reports the duration as a millisecond string. The result is 0 when the file is
     * absent, when it has no duration entry, or when setDataSource or extraction throws
     * IllegalArgumentException or IOException.
     */
    private int calculateDurationFromAudioFile(String path) {
        int duration = 0;
        File audioFile = new File(path);
        if (audioFile.exists()) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                if (!TextUtils.isEmpty(durationStr)) {
                    duration = Integer.parseInt(durationStr);
                }
            } catch (IllegalArgumentException | java.io.IOException e) {
                Log.e(TAG, "Cannot calculate duration for:" + path, e);
            }
        }
        return duration;
    }

    public int getDuration() {
        // Reads the same data4 field as getAudioDurationInMils, but through getDataInt instead of
        // parsing the string here.
        return getDataInt("data4");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAttachmentContentType() {
        return "audio/wav";
    }

    @Override
    public String getExtension() {
        return ".wav";
    }

    @Override
    public int getWebApiType() {
        return 2;
    }

}
