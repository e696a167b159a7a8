/*
 * Keeps per-buddy profile video data in the SharedPreferences file "ContactVideoStorage", under
 * keys formed by a fixed prefix followed by the buddy id, so KEY_VIDEO_URI with buddy "42" is
 * stored as "KEY_VIDEO_URI42". Seen flags live only in an in-memory map and are gone when the
 * process ends. The single instance is created on first use from the application context.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

import unique.packagename.VippieApplication;

@Deprecated
public class ContactVideoStorage {
	private HashMap<String, Boolean> isVideoSeenMap = new HashMap<>();
	private final static long LAST_CHANGE_EMPTY = 0;
	private final static String KEY_LAST_CHANGE = "KEY_LAST_CHANGE";
	private final static String KEY_VIDEO_URI = "KEY_VIDEO_URI";
	private final static String KEY_VIDEO_THUMB_URI = "KEY_VIDEO_THUMB_URI";

	private SharedPreferences mPref;
	
	private static ContactVideoStorage instance;

	public static ContactVideoStorage getInstance() {
		if (instance == null)
			instance = new ContactVideoStorage(VippieApplication.getContext());
		return instance;
	}
	
	
	private ContactVideoStorage(Context context){
		mPref = context.getSharedPreferences("ContactVideoStorage", 0);
	}
	
	public void setVideoProfileLastChange(String buddyId, long timestamp){
		put(KEY_LAST_CHANGE, buddyId, timestamp);
	}

	public long getVideoProfileLastChange(String buddyId){
		// Returns 0 when nothing was stored.
		return mPref.getLong(KEY_LAST_CHANGE + String.valueOf(buddyId), LAST_CHANGE_EMPTY);
	}

	/**
	 * True only for a stored timestamp above 0.
	 */
	public boolean isNewVideo(String buddyId){
		if (getVideoProfileLastChange(buddyId) > LAST_CHANGE_EMPTY){
			return true;
		} else {
			return false;
		}
	}

	public void setVideoSeen(String videoFileId, boolean videoSeen){
		isVideoSeenMap.put(videoFileId, videoSeen);
	}

	public boolean isVideoSeen(String videoFileId){
		Boolean isSeen = isVideoSeenMap.get(videoFileId);
		// A file id that was never set counts as seen.
		return (isSeen == null ? true : isSeen);
	}

	public void setVideoProfileThumbUri(String buddyId, String thumbUri){
		put(KEY_VIDEO_THUMB_URI, buddyId, thumbUri);
	}

	public void setVideoProfileUri(String buddyId, String videoUri){
		put(KEY_VIDEO_URI, buddyId, videoUri);	
	}
	
	public String getVideoProfileThumbUri(String buddyId){
		// An unset value reads as an empty string.
		return mPref.getString(KEY_VIDEO_THUMB_URI + buddyId, "");
	}

	public String getVideoProfileUri(String buddyId){
		return mPref.getString(KEY_VIDEO_URI + buddyId, "");
	}
	
	public File getVideoProfileFile(String buddyId){
		String videoUri = getVideoProfileUri(buddyId);		
		if(videoUri.startsWith("file:///"))
			return new File(videoUri.replaceFirst("file://", ""));
		else
			return new File(videoUri.replaceFirst("file:/", ""));
	}
	
	
	private void put(String prefix, String buddyId, boolean value){
		SharedPreferences.Editor editor = mPref.edit(); 
		editor.putBoolean(prefix + buddyId, value);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private void put(String prefix, String buddyId, long value){
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(prefix + buddyId, value);
		editor.commit();
	}	
	
	private void put(String prefix, String buddyId, String value){
		SharedPreferences.Editor editor = mPref.edit(); 
		editor.putString(prefix + buddyId, value);	
		editor.commit();		
	}	
}
