/*
 * Generic file attachment event of subtype 6, built on the image-attachment base with an empty
 * original path. StorageUtils.FileMetadata supplies the fields: its URI goes to "data4", file name
 * to "data5", extension to "data3", content type to "data6", and size through setSize. Extension
 * and content type are therefore per file rather than fixed. The metadata JSON holds the file
 * name, size, content type and an optional reply id. resolveUri prefers the temporary URI and
 * falls back to the resolved original path.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class FileEventData extends ImageAttachmentEventData {
    private static final String TAG = "FileEventData";
    private static final String KEY_JSON_FILENAME = "filename";
    private static final String KEY_JSON_SIZE = "size";
    private static final String KEY_JSON_CONTENT_TYPE = "contentType";

    /*
     * Outgoing
     */
    public static FileEventData newOutgoingFile(@NonNull SipFormattedUri number, @NonNull StorageUtils.FileMetadata metadata) {
        FileEventData result = new FileEventData(number, new Date().getTime(), 0, metadata);
        // Unlike the audio and vCard factories, this one also marks the new event dirty before
        // assigning the six-character conference id.
        result.setDirty(true);
        result.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return result;
    }

    public FileEventData (SipFormattedUri number, long timestamp, int direction, StorageUtils.FileMetadata metadata) {
        // An empty path is passed because the file is referenced by the URI stored in data4.
        super(number, timestamp, direction, "");
        setSubtype(6);
        setData("data4", metadata.uri.toString());
        setData("data5", metadata.filename);
        setData("data3", metadata.extension);
        setData("data6", metadata.contentType);
        setSize(metadata.size);
    }

    public FileEventData() {
    }

    public FileEventData(Cursor cursor) {
        super(cursor);
    }


    public FileEventData(EventData eventData) {
        super(eventData);
    }

    @Override
    public String getExtension() {
        return getData("data3");
    }

    @Override
    public String getAttachmentContentType() {
        return getData("data6");
    }

    @Override
    public String getEmailString() {
        return super.getEmailString();
    }

    @Override
    protected String getMetadataJsonString() {
        MetadataJson metadata = new MetadataJson();
        metadata.setFilename(getData("data5"));
        metadata.setSize(getSize());
        metadata.setContentType(getData("data6"));
        if (eventDataReplay != null) {
            MetadataReplay replay = new MetadataReplay();
            replay.setId(eventDataReplay.getConfId());
            metadata.setMetadataReplay(replay);
        }
        Gson gson = new Gson();
        return gson.toJson(metadata);
    }

    /**
     * getSize() must not be null here, since longValue() is called on it; the size is stored under
     * the "size" key.
     */
    public void setFileMetadata(MetadataJson metadata) {
        setData("data5", metadata.getFilename());
        setData("size", metadata.getSize().longValue());
        setData("data6", metadata.getContentType());
    }

    public String getTemporaryUri() {
        return getData("data4");
    }

    public void setTemporaryUri(String uri) {
        setData("data4", uri);
    }

    /**
     * An empty data4 means the parsed result of resolveOrigPath() is used instead.
     */
    public Uri resolveUri() {
        String uri = getTemporaryUri();
        if (TextUtils.isEmpty(uri)) {
            uri = resolveOrigPath();
        }
        return Uri.parse(uri);
    }

    /**
     * Getting temp thumb path is deprecated in this class
     */
    @Deprecated
    @Override
    public String getTempThumbPath() {
        return super.getTempThumbPath();
    }

    /**
     * Getting thumb path is deprecated in this class
     */
    @Deprecated
    @Override
    public String getThumpPath() {
        return super.getThumpPath();
    }

    @Override
    public EventData getNewData() {
        return new FileEventData();
    }

    @Override
    public EventData cloneDataToForward(final String address, final String displayAddress, final int type) {
        FileEventData resultEvent = (FileEventData) super.cloneDataToForward(address, displayAddress, type);
        // Only when the event has no attachment source id and has a temporary file name does the
        // clone get a new temporary name (the current time in milliseconds) and a copy of the
        // file; if copying throws, the clone's temporary name is cleared.
        if (TextUtils.isEmpty(getAttachmentSourceId())) {
            try {
                if (!TextUtils.isEmpty(getTemporaryFilename())) {
                    resultEvent.setTemporaryFilemame(Long.toString(new Date().getTime()));
                    //save copy of the temp file
                    StorageUtils.copyFile(getTemporaryFilename(), resultEvent.getTemporaryFilename());
                }
            } catch (IOException e) {
                resultEvent.setTemporaryFilemame("");
                Log.e(TAG, "", e);
            }
        }
        return resultEvent;
    }

    @Override
    public int getWebApiType() {
        return 6;
    }
}
