/*
 * Represents a video attachment on top of the image attachment behaviour. The file-based
 * constructor marks the event as subtype 3 and stores the clip length read from the file under
 * "data4", which getDuration reads back. The caption is read from "data5". getMetadataJsonString
 * serialises three things with Gson: the duration, a non-empty caption and the conf id of
 * eventDataReplay. The parcel, cursor and copy constructors and writeToParcel add nothing of their
 * own and defer to the superclass.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class VideoAttachmentEventData extends ImageAttachmentEventData {

	public final static Parcelable.Creator<VideoAttachmentEventData> CREATOR =  new Parcelable.Creator<VideoAttachmentEventData>() {
		public final VideoAttachmentEventData createFromParcel(Parcel source) {
			return new VideoAttachmentEventData(source);
		}

		public final VideoAttachmentEventData[] newArray(int size) {
			return new VideoAttachmentEventData[size];
		}
	};

	public static final String EXTENSION = ".mp4";
	public static final String TAG = "VideoAttachmentEventD";

	public VideoAttachmentEventData(SipFormattedUri sipUri, long timestamp, int direction, String filePath) {
		super(sipUri, timestamp, direction, filePath);
		setSubtype(3);
		// Reads the duration immediately, so filePath must point to a file MediaMetadataRetriever
		// can open. The stored value is the retriever's duration in milliseconds, or 0 when none
		// is reported.
		setData("data4", getDurationFromFile(filePath));
	}
	
	public VideoAttachmentEventData(Cursor c) {
		super(c);
	}

	public VideoAttachmentEventData() {
		super();
	}

	public VideoAttachmentEventData(EventData e) {
		super(e);
	}

	public static VideoAttachmentEventData newOutgoingAttachment(SipFormattedUri sipUri, String filePath) {
		VideoAttachmentEventData instance = 
				new VideoAttachmentEventData(sipUri, new Date().getTime(), 0, filePath);
		// The conf id is the six characters at positions 2 to 7 of a random UUID string, all taken
		// from its first hex block; for example "3f2a9c1d-..." gives "2a9c1d".
		instance.setConfId(UUID.randomUUID().toString().substring(2,8));
		return instance;
	}

	@Override
	public EventData getNewData() {
		return new VideoAttachmentEventData();
	}

	@Override
	protected Uri getContentUri() {
		return EventsContract.Video.CONTENT_URI;
	}

	@Override
	protected String getMetadataJsonString() {
		final MetadataJson metadata = new MetadataJson();
		metadata.setDuration(getDuration());
		final String caption = getCaption();
		if (!TextUtils.isEmpty(caption)) {
			metadata.setCaption(caption);
		}
		// The replay block is added only when an event being replied to is set, and it carries
		// that event's conf id.
		if (eventDataReplay != null) {
			final MetadataReplay metadataReplay = new MetadataReplay();
			metadataReplay.setId(eventDataReplay.getConfId());
			metadata.setMetadataReplay(metadataReplay);
		}
		return new Gson().toJson(metadata);
	}

	@Override
	public String getEmailString() {
		return super.getEmailString();
	}

	@Override
	public String getCaption() {
		return getData("data5");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
    
    protected VideoAttachmentEventData(Parcel in) {
        super(in);
    }
    
    
    private int getDurationFromFile(String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(path);
		String durationStr =
				mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The retriever is released before the string is parsed, so it is freed even if parsing
		// the duration fails afterwards.
		try { mmr.release(); } catch (java.io.IOException e) { android.util.Log.w(TAG, "Cannot release retriever for:" + path, e); }
		// A null or empty duration string yields 0 without a parse attempt.
		if(TextUtils.isEmpty(durationStr)) {
			return 0;
		}
		int duration = Integer.parseInt(durationStr);
		return duration;
    }

	public int getDuration() {
		return getDataInt("data4");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getAttachmentContentType() {
		return "video/mp4";
	}

	@Override
	public String getExtension() {
		return EXTENSION;
	}

	@Override
	public int getWebApiType() {
		return 1;
	}
}
