/*
 * Represents an image attachment event and maps it to file paths in local storage. The
 * attachment's source id lives in data1 and a local temporary file name in data2. The path methods
 * build a full path from either one, and the resolve methods prefer the id once it is set. The
 * caption in data5 feeds both the outgoing properties tag and the metadata JSON. Forwarding an
 * image that has no source id yet copies its temporary files, so the forwarded copy has files of
 * its own.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class ImageAttachmentEventData extends EventData {
    private final static String TAG = "ImageAttachmentEventData";

    public static final String THUMB_PREFIX  = "thumb_";
    /**
     * Outgoing tag templates filled by getPropertiesSection: RID, type, extension and the or
     * value, plus the caption in the second template.
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";
    private static final String AttFormatCaption = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d' caption:'%s']";
    public static final String EXTENSION = ".jpg";

    /**
     * The conf id is six characters cut from a random UUID: for 123e4567-e89b-... it is 3e4567.
     */
    public static ImageAttachmentEventData newOutgoingAttachment(SipFormattedUri sipUri, String origFilename) {

        long messageId = new Date().getTime();
        ImageAttachmentEventData instance = new ImageAttachmentEventData(sipUri, messageId, 0, origFilename);
        String confid =  UUID.randomUUID().toString().substring(2, 8);
        instance.setConfId(confid );

        return instance;
    }


    @Override
    protected Uri getContentUri() {
        return EventsContract.Image.CONTENT_URI;
    }

    public ImageAttachmentEventData() {
        super();
    }

    public ImageAttachmentEventData(Cursor cursor) {
        super(cursor);
    }

    @Override
    public EventData getNewData() {
        return new ImageAttachmentEventData();
    }

    protected ImageAttachmentEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ImageAttachmentEventData> CREATOR = new Parcelable.Creator<ImageAttachmentEventData>() {
        @Override
        public ImageAttachmentEventData createFromParcel(Parcel in) {
            return new ImageAttachmentEventData(in);
        }

        @Override
        public ImageAttachmentEventData[] newArray(int size) {
            return new ImageAttachmentEventData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subtype 2 marks image attachments. Only the file's base name is kept as the temporary file
     * name, so /dir/photo.jpg stores photo.
     */
    public ImageAttachmentEventData(SipFormattedUri sipUri, long dateSent, int state, String origFilename) {
        super(sipUri, dateSent, state);
        this.setSubtype(2);
        if (!TextUtils.isEmpty(origFilename))
            setTemporaryFilenameFromPath(origFilename);
    }

    public ImageAttachmentEventData(EventData ed) {
        super(ed);
    }


    public ImageAttachmentEventData setAttSourceId( String attSourceId ) {
        setData("data1", attSourceId);
        return this;
    }

    public void setTemporaryFilenameFromPath(String origFilename) {
        setTemporaryFilemame(getFilenameFromPath(origFilename));
    }

    public String getTempOrigPath() {
        return buildPath("", getTemporaryFilename());
    }

    public String getTempThumbPath() {
        return buildPath(THUMB_PREFIX, getTemporaryFilename());
    }

    public String resolveOrigPath() {
        return buildResolvePath("");
    }

    public String resolveThumpPath() {
        return buildResolvePath(THUMB_PREFIX);
    }

    /**
     * Tries the attachment source id first and falls back to the temporary file name; an empty
     * string means neither is set.
     */
    private String buildResolvePath(String prefix) {
        String path = buildPath(prefix, getAttachmentSourceId());
        if (!TextUtils.isEmpty(path))
            return path;

        path = buildPath(prefix, getTemporaryFilename());
        if (!TextUtils.isEmpty(path))
            return path;

        return "";
    }

    @Override
    protected String getMetadataJsonString() {
        // Metadata JSON carries the caption and the reply; without a caption it is the base's
        // reply JSON, or an empty string, not an empty object.
        String caption = getCaption();
        if (!TextUtils.isEmpty(caption)) {
            MetadataJson metadataJson = new MetadataJson();
            metadataJson.setCaption(caption);
            // The reply is recorded by the replied-to event's conf id, and only on this caption
            // path; without a caption the base method decides what is sent.
            if (eventDataReplay != null) {
                MetadataReplay metadataReplay = new MetadataReplay();
                metadataReplay.setId(eventDataReplay.getConfId());
                metadataJson.setMetadataReplay(metadataReplay);
            }
            return new Gson().toJson(metadataJson);
        }

        return super.getMetadataJsonString();
    }

    public String getOrigPath() {
        return buildPath("", getAttachmentSourceId());
    }

    public String getThumpPath() {
        return buildPath(THUMB_PREFIX, getAttachmentSourceId());
    }

    /**
     * Thumbnails always go to the default attachments folder as thumb_ plus the name plus the
     * thumb extension. Full images go to the public or hidden folder depending on flag 1. Any
     * prefix other than THUMB_PREFIX is treated as a full image. Example: name abc with
     * THUMB_PREFIX gives the folder path followed by thumb_abc.jpg.
     */
    protected String buildPath(String prefix, String filename) {
        if (TextUtils.isEmpty(filename))
            return "";

        if (prefix.equals(THUMB_PREFIX)) {
            return StorageUtils.getFolder("attachments/") + prefix + filename + getThumbExtension();
        } else {
            // flag 1 marks attachments stored in public storage
            if (hasFlag(1)) {
                return StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC) + filename + getExtension();
            } else {
                return StorageUtils.getFolder("attachments/", StorageUtils.StorageType.HIDDEN) + filename + getExtension();
            }
        }
    }

    /**
     * Takes the text between the last slash and the last dot, so the path needs an extension after
     * its last slash: /a/b/photo.jpg gives photo.
     */
    protected String getFilenameFromPath(String path) {
        return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
    }

    public String getAttachmentSourceId() {
        return getData("data1");
    }

    public String getTemporaryFilename() {
        return getData("data2");
    }

    public ImageAttachmentEventData setTemporaryFilemame(String filename) {
        setData("data2", filename);
        return this;
    }

    /**
     * The or field is always 0 here. With source id r1 and no caption this yields ~[ATT RID:'r1'
     * type:'0' ext:'.jpg' or:'0']; a caption is inserted as given.
     */
    @Override
    public String getPropertiesSection() {
        if (TextUtils.isEmpty(getCaption())) {
            return String.format(Locale.US, AttFormat , getAttachmentSourceId(), getWebApiType(), getExtension(), 0);
        } else {
            return String.format(Locale.US, AttFormatCaption , getAttachmentSourceId(), getWebApiType(), getExtension(), 0, getCaption() );
        }
    }

    @Override
    public String getEmailString() {
        // Rebuilds the file name from the resolved original path, so it names the source id when
        // one is set and the temporary name otherwise.
        return getFilenameFromPath(resolveOrigPath()) + getExtension();
    }

    /**
     * Type number written into the properties tag; subclasses can override it together with the
     * extension and content-type methods.
     */
    public int getWebApiType() {
        return 0;
    }

    public String getAttachmentContentType() {
        return "image/jpeg";
    }

    public String getExtension() {
        return ".jpg";
    }

    public String getThumbExtension() {
        return ".jpg";
    }

    public String getCaption(){
        return getData("data5");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public EventData cloneDataToForward(String number, String displayName, int forwardFlags) {

        ImageAttachmentEventData eventData = (ImageAttachmentEventData)super.cloneDataToForward(number, displayName, forwardFlags);
        // Only an image with no source id but with local files needs copying. The clone gets a new
        // timestamp name and its own thumb and full files, so deleting one event's files leaves
        // the other's intact. A failed copy is logged and the clone is still returned.
        if (TextUtils.isEmpty(getAttachmentSourceId()) && !TextUtils.isEmpty(getTemporaryFilename())) {
            eventData.setTemporaryFilemame(Long.toString(new Date().getTime()));
            try {
                StorageUtils.copyFile(getTempThumbPath(), eventData.getTempThumbPath());
                StorageUtils.copyFile(getTempOrigPath(), eventData.getTempOrigPath());
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
        return eventData;
    }

    public boolean hasDownloadFullContent() {
        return getDataBoolean("data7");
    }

    public void setDownloadFullContent(boolean value) {
        setData("data7", value);
    }
}
