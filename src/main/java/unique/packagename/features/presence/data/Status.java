/*
 * Reads a contact's status JSON into presence info: login and numeric id, avatar and video-profile
 * flags with their change dates, and the presence text with its date. The avatar and video setters
 * keep the raw date text in the public fields and pass the parent a millisecond timestamp built by
 * convertDateToTimestamp.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;

public class Status extends PresenceInfo {
	private static final String TEXT_DATE = "tsdt";
	private static final String TEXT = "ts";
	private static final String VIDEO_PROFILE_DATE = "pvdt";
	private static final String VIDEO_PROFILE = "pv";
	private static final String AVATAR_DATE = "avdt";
	private static final String AVATAR = "av";
	private static final String LOGIN = "l";
	private static final String ID = "id";

	public final boolean hasAvatar;
	public String avatarLastChange;
	public final boolean hasVideoProfile;
	public String videoProfileLastChange;
	public final String textDate;
	public final int id;
	public final String login;

	public Status(JSONObject json) throws JSONException {
		// optInt yields 0 when id is missing, while every getString key is required and throws
		// JSONException if absent.
		id = json.optInt(ID);
		login = json.getString(LOGIN);

		// Only the exact text 1 counts as true.
		hasAvatar = "1".equals(json.getString(AVATAR)) ? true : false;
		setAvatarLastChange(json.getString(AVATAR_DATE));

		hasVideoProfile = "1".equals(json.getString(VIDEO_PROFILE)) ? true : false;
		setVideoProfileLastChange(json.getString(VIDEO_PROFILE_DATE));

		setPresenceText(json.getString(TEXT));
		textDate = json.getString(TEXT_DATE);
	}

	public void setAvatarLastChange(String avatarLastChange) {

		this.avatarLastChange = avatarLastChange;
		super.setAvatarLastChange(convertDateToTimestamp(avatarLastChange));
	}

	public void setVideoProfileLastChange(String videoProfileLastChange) {

		this.videoProfileLastChange = videoProfileLastChange;
		super.setVideoProfileLastChange(convertDateToTimestamp(videoProfileLastChange));
	}

	/**
	 * Returns 0 for empty text; otherwise tries VersionManager.SDF, then SDF2, and logs a warning
	 * and returns 0 if neither pattern parses.
	 */
	private long convertDateToTimestamp(String date) {

		long timeStamp;
		if (TextUtils.isEmpty(date)) {
			return 0;
		}
		try {
			timeStamp = VersionManager.SDF.parse(date).getTime();
		} catch (ParseException e) {
			try {

				timeStamp = VersionManager.SDF2.parse(date).getTime();
			} catch (ParseException pe) {
				Log.w(" cannot parse date", pe);
				return 0;
			}
		}
		return timeStamp;
	}
}
