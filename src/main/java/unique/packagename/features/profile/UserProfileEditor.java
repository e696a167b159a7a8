/*
 * Collects profile changes in a SharedPreferences editor through chained setters and applies them
 * with one of three commit methods. commit only writes. commitAndNotify writes and then broadcasts
 * the intents queued by setPresenceText and by the String form of setAvatarTimestamp.
 * commitAndUpload writes, marks an upload as pending and sends the profile to the server, and the
 * async response clears the mark through the same editor. Avatar images do not go through the
 * editor; they go straight to AvatarManager.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.VersionManager;

class UserProfileEditor implements IUserProfileEditor {

    /**
     * Shared by every setter and by the upload callback, which writes and commits through it again
     * after the response arrives.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Intent actions queued by setters. Only a successful commitAndNotify sends and empties them;
     * commit and commitAndUpload leave them queued.
     */
    private List<Intent> notifers = new ArrayList<Intent>();
    
    public UserProfileEditor(SharedPreferences.Editor editor) {
        mEditor = editor;
    }

    @Override
    public IUserProfileEditor setFirstName(String firstName) {
        mEditor.putString(MyProfileEntry.FIRST_NAME.getKey(), firstName);
        return this;
    }

    @Override
    public IUserProfileEditor setLastName(String lastName) {
        mEditor.putString(MyProfileEntry.LAST_NAME.getKey(), lastName);
        return this;
    }

    @Override
    public IUserProfileEditor setEmail(String email) {
        mEditor.putString(MyProfileEntry.EMAIL.getKey(), email);
        return this;
    }

    @Override
    public IUserProfileEditor setPhone(String phone) {
        mEditor.putString(MyProfileEntry.PHONE.getKey(), phone);
        return this;
    }

    @Override
    public IUserProfileEditor setCountryIso(String countryIso) {
        mEditor.putString(MyProfileEntry.COUNTRY_ISO.getKey(), countryIso);
        return this;
    }

    @Override
    public IUserProfileEditor setPrefixNr(String prefixNr) {
        mEditor.putString(MyProfileEntry.PREFIX.getKey(), prefixNr);
        return this;
    }

    @Override
    public IUserProfileEditor setCity(String city) {
        mEditor.putString(MyProfileEntry.CITY.getKey(), city);
        return this;
    }

    @Override
    public IUserProfileEditor setTimeZone(int timeZone) {
        mEditor.putInt(MyProfileEntry.TIME_ZONE.getKey(), timeZone);
        return this;
    }

    @Override
    public IUserProfileEditor setAvatar(Context context, Bitmap bitmap) {
        AvatarManager avatarManager = AvatarManager.getInstance();
        // Takes effect at once through AvatarManager, whether or not a commit follows: a null
        // bitmap removes the avatar, and any other bitmap replaces it.
        if (bitmap == null) {
            avatarManager.removeMyAvatar();
        } else {
            avatarManager.setMyAvatarImageBitmap(bitmap);
        }
        return this;
    }

    @Override
    public IUserProfileEditor setAvatarTimestamp(long avatarTimestamp) {
        // Stored as decimal text, so 1500 becomes "1500". Unlike the String overload, this queues
        // no notification.
        mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(avatarTimestamp));
        return this;
    }

    @Override
    public IUserProfileEditor setAvatarTimestamp(String avatarTimestamp) {
        try {
            // Parses with VersionManager.SDF_UTC into epoch milliseconds. If parsing fails,
            // nothing is stored, no intent is queued and only a warning is logged.
            mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long
                    .toString(VersionManager.SDF_UTC.parse(avatarTimestamp).getTime()));
            notifers.add(new Intent(MyProfileEntry.AVATAR_TIMESTAMP.getKey()));
        } catch (ParseException e) {
            Log.w("Cannot parse date format" + e);
        }
        return this;
    }

    @Override
    public IUserProfileEditor setProfileVideoTimestamp(long timestamp) {
        mEditor.putString(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP.getKey(), Long.toString(timestamp));
        return this;
    }
    
    @Override
    public IUserProfileEditor setVideoFileID(String videoID) {
        mEditor.putString(MyProfileEntry.VIDEO_FILE_ID.getKey(), videoID);
        return this;
    }

    @Override
    public IUserProfileEditor setPresenceStatus(int status) {
        mEditor.putInt(MyProfileEntry.PRESENCE_STATUS.getKey(), status);
        return this;
    }
    
    @Override
    public IUserProfileEditor setPresenceText(String text) {
        mEditor.putString(MyProfileEntry.PRESENCE_TEXT.getKey(), text);
        notifers.add(new Intent(MyProfileEntry.PRESENCE_TEXT.getKey()));
        return this;
    }

    @Override
    public IUserProfileEditor setLogin(String login) {
        mEditor.putString(MyProfileEntry.LOGIN.getKey(), login);
        return this;
    }

    @Override
    public IUserProfileEditor setBirthDay(Date birthday) {
        // The date must not be null, because getTime() is called on it; its millisecond count is
        // stored as decimal text.
        mEditor.putString(MyProfileEntry.BIRTHDAY.getKey(), Long.toString(birthday.getTime()));
        return this;
    }
    
    @Override
    public IUserProfileEditor setUserName(String username) {
        mEditor.putString(MyProfileEntry.USERNAME.getKey(), username);
        return this;
    }

    @Override
    public IUserProfileEditor setSex(String sex) {
        mEditor.putString(MyProfileEntry.SEX.getKey(), sex);
        return this;
    }

    @Override
    public IUserProfileEditor setSharePhone(boolean isShared) {
        mEditor.putBoolean(MyProfileEntry.SHARE_PHONE.getKey(), isShared);
        return this;
    }

    @Override
    public UserProfileEditor anyFetchFromServerDone(boolean toCheck) {
        mEditor.putBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), toCheck);
        return this;
    }

    @Override
    public void commit() {
        // Writes the changes only; queued intents are neither sent nor cleared.
        mEditor.commit();
    }

    @Override
    public void commitAndUpload(Context context) {
        commitAndUpload(context, null);
    }
    
    @Override
    public void commitAndUpload(Context context,
            final UserProfileProvider.OnProfileListener listener) {
        // The pending mark is committed before the request, so it stays set if the request never
        // completes.
        mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true);
        mEditor.commit();
        new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                super.onResponseResult(response);
                // On OK both flags are cleared and committed before the listener receives the
                // profile from UserProfileProvider.getMyProfile().
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    mEditor.putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), false);
                    mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
                    mEditor.commit();
                    if (listener != null) {
                        listener.onProfileDownloaded(UserProfileProvider
                                .getMyProfile());
                    }
                } else if(response.getObj().toString().equals("409")){
                	// A 409 reply also clears both flags, so hasPerformUpload reads false again,
                	// but the listener is still told of an error.
                	mEditor.putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), false);
                    mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
                    mEditor.commit();
                	if(listener != null){
                		listener.onProfileError();
                	}
                } else {
                    // Any other reply leaves PERFORM_UPLOAD true and only reports the error.
                    if (listener != null) {
                        listener.onProfileError();
                    }
                }
            }}.execute(new UserProfileUploadHttpAction(context));
    }

    @Override
    public void commitAndNotify(Context context) {
        // Broadcasts go out only when commit returns true; if it fails, the intents stay queued
        // for a later call.
        if (mEditor.commit()) {
            for (Intent it : notifers) {
                context.sendBroadcast(it);
            }
            notifers.clear();
        }
    }
}
