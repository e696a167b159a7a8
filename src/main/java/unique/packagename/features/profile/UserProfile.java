/*
 * Exposes one user's stored profile through getters, each reading one MyProfileEntry key from a
 * per-user SettingsStorage on every call. Changes go through edit(), which wraps the storage
 * editor in a UserProfileEditor, and nothing written there shows up here until that editor
 * commits. A static subscriber hands out an IntentFilter for presence-text broadcasts, which
 * UserProfileEditor sends from commitAndNotify. The upload flags read here are set and cleared by
 * UserProfileEditor.commitAndUpload.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.util.DateAndTimeFormater;

class UserProfile implements IUserProfile {

    /**
     * Prefix of the storage name; the user name is appended with no separator, so user "u1" reads
     * and writes the store "profileu1".
     */
    private static final String FILENAME = "profile";

    /**
     * Specifies the format of the date string.
     * <p>
     * Usage example:
     * 
     * <pre>
     * SimpleDateFormat sdf;
     * sdf = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US);
     * Date d = sdf.parse(dateString);
     * </pre>
     * 
     */
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
    /** Specifies "undefined" date */
    public static final String BIRTHDAY_NONE = "1900-01-01";
    public static final String SEX_NONE = "";
    public static final String SEX_FEMALE = "f";
    public static final String SEX_MALE = "m";

    /**
     * The only state of the class; no getter caches what it reads from here.
     */
    private SettingsStorage mStorage;
    
    public UserProfile(String userName) {
        mStorage = new SettingsStorage(VippieApplication.getContext(),
                FILENAME + userName);
    }

    @Override
    public UserProfileEditor edit() {
        // Each call returns a new editor, and its changes reach the storage only when one of its
        // commit methods runs.
        return new UserProfileEditor(mStorage.getEditor());
    }

    @Override
    public void clear() {
        // Removes every entry of this user's store and commits at once, with no separate commit
        // step as with edit().
        mStorage.getEditor().clear().commit();
    }

    @Override
    public String getLogin() {
        return mStorage.getString(MyProfileEntry.LOGIN);
    }

    @Override
    public String getFirstName() {
        return mStorage.getString(MyProfileEntry.FIRST_NAME);
    }

    @Override
    public String getLastName() {
        return mStorage.getString(MyProfileEntry.LAST_NAME);
    }
    
    @Override
    public String getEmail() {
        return mStorage.getString(MyProfileEntry.EMAIL);

    }

    @Override
    public String getPhone() {
        return mStorage.getString(MyProfileEntry.PHONE);
    }

    @Override
    public String getCountryIso() {
        return mStorage.getString(MyProfileEntry.COUNTRY_ISO);
    }

    @Override
    public String getPrefixNr() {
        return mStorage.getString(MyProfileEntry.PREFIX);
    }

    @Override
    public boolean isEnableEmailUpload() {
        // Reads the flag that commitAndUpload sets to false once the server replies OK or 409.
        return mStorage.getBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD);
    }

    @Override
    public String getCity() {
        return mStorage.getString(MyProfileEntry.CITY);
    }

    @Override
    public int getTimeZone() {
        return mStorage.getInt(MyProfileEntry.TIME_ZONE);
    }

    @Override
    public long getAvatarTimestamp() {
        return mStorage.getLong(MyProfileEntry.AVATAR_TIMESTAMP);
    }

    /**
     * Static, so every instance's subscribe() returns this same object.
     */
    private static final IMyProfileSubscribers subscribers = new IUserProfile.IMyProfileSubscribers() {
        
        @Override
        public IntentFilter onPresenceText() {
            // The filter action is the PRESENCE_TEXT key, which is also the action of the intent
            // that UserProfileEditor.setPresenceText queues and commitAndNotify broadcasts.
            return new IntentFilter(MyProfileEntry.PRESENCE_TEXT.getKey());
        }
    };
    
    @Override
    public long getVideoTimestamp() {
        return mStorage.getLong(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP);
    }

    @Override
    public boolean haveProfileVideo() {
        // TextUtils.isEmpty counts both a null and an empty file id as having no video.
        return !TextUtils.isEmpty(mStorage.getString(MyProfileEntry.VIDEO_FILE_ID));
    }

    @Override
    public String getVideoThumbUri() {
        String fileID = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
        return VippieApplication.getWAServersProvider().createUri("avatar/video/thumbnail/" + fileID);
    }

    @Override
    public String getVideoUri() {
        return AvatarManager.getFileContactVideoPath(mStorage
                .getString(MyProfileEntry.VIDEO_FILE_ID));
    }
    
    @Override
    public String getPresenceText() {
        return mStorage.getString(MyProfileEntry.PRESENCE_TEXT);
    }

    @Override
    public int getPresenceStatus() {
        return mStorage.getInt(MyProfileEntry.PRESENCE_STATUS);
    }

    @Override
    public IMyProfileSubscribers subscribe() {
        return subscribers;
    }

    @Override
    public String getUserName() {
        return mStorage.getString(MyProfileEntry.USERNAME);
    }

    @Override
    public String getSex() {
        return mStorage.getString(MyProfileEntry.SEX);
    }
    
    @Override
    public Date getBirthday() {
        // The stored long is taken as milliseconds since the epoch.
        return new Date(mStorage.getLong(MyProfileEntry.BIRTHDAY));
    }

    @Override
    public String getBirthdayString(Context context) {
        return DateAndTimeFormater.formatDateDayMedium(context,
                getBirthday());
    }

    @Override
    public boolean getSharePhone() {
        return mStorage.getBoolean(MyProfileEntry.SHARE_PHONE);
    }

    @Override
    public boolean isAnyFetchFromServerDone() {
        return mStorage.getBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE);
    }

    @Override
    public boolean hasPerformUpload() {
        // True from the moment commitAndUpload starts an upload until the server answers OK or
        // 409; any other reply leaves it true.
        return mStorage.getBoolean(MyProfileEntry.PERFORM_UPLOAD);
    }
}
