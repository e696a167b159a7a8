/*
 * Each constant ties a preferences key to a Type and a default kept as text, even for BOOLEAN and
 * INT entries such as "false" or "2". The ISettingDefault getters let the settings storage read an
 * entry together with its default in one call, as getString(MyProfileEntry.EMAIL) does in
 * MyProfileManager. The keys are what gets stored, so renaming one leaves values saved under the
 * old key unread.
 */
package unique.packagename.features.profile;

import java.text.ParseException;

import unique.packagename.settings.ISettingDefault;
import unique.packagename.settings.SettingsEditor;

/**
 * The entries of a user's profile file, each with its preferences key, type and default. The
 * keys of PRESENCE_TEXT and AVATAR_TIMESTAMP are also the actions of the broadcasts the editor
 * sends when those entries change.
 */
enum MyProfileEntry implements ISettingDefault {

    /**
     * Text entries mostly default to the empty string; EMAIL and SEX take their defaults from
     * other classes' constants.
     */
    LOGIN("profile_login", Type.STRING, ""),
    USERNAME("profile_username", Type.STRING, ""),
    FIRST_NAME("profile_first_name", Type.STRING, ""),
    LAST_NAME("profile_last_name", Type.STRING, ""),
    EMAIL("profile_email", Type.STRING, SettingsEditor.DEFAULT_MY_PROFILE_EMAIL),
    /**
     * True while an email typed on this device still has to be sent with the next upload.
     */
    DISABLE_EMAIL_UPLOAD("profile_email_upload", Type.BOOLEAN, "false"),
    PHONE("profile_phone", Type.STRING, ""),
    COUNTRY_ISO("profile_country_iso", Type.STRING, ""),
    PREFIX("profile_prefix", Type.STRING, ""),
    CITY("profile_city", Type.STRING, ""),
    /**
     * The default comes from UserProfileOld's constant, turned into text to match the other
     * defaults.
     */
    TIME_ZONE("profile_time_zone", Type.INT, String.valueOf(UserProfileOld.TIMEZONE_DEFAULT)),
    SEX("profile_sex", Type.STRING, UserProfile.SEX_NONE),
    /**
     * Epoch milliseconds kept as text; the default is the "no birthday" date.
     */
    BIRTHDAY("profile_birthday", Type.STRING, noBirthdayMillis()),
    SHARE_PHONE("profile_share_phone", Type.BOOLEAN, "false"),
    /**
     * Epoch milliseconds kept as text; 0 means no avatar is known.
     */
    AVATAR_TIMESTAMP("com.dalromex.whizxpress.PROFILE_AVATAR_TIMESTAMP", Type.STRING, "0"),
    PROFILE_VIDEO_TIMESTAMP("profile_video_timestamp", Type.STRING, "0"),
    VIDEO_FILE_ID("profile_video_file_id", Type.STRING, ""),
    /**
     * Presence code as used by the status dialog: 2 online, 4 away, 5 busy.
     */
    PRESENCE_STATUS("profile_presence_status", Type.INT, "2"),
    PRESENCE_TEXT("com.dalromex.whizxpress.PROFILE_PRESENCE_TEXT", Type.STRING, ""),
    ANY_FETCH_FROM_SERVER_DONE("profile_any_fetch_done", Type.BOOLEAN, "false"),
    /**
     * True from the start of an upload until the server accepts it.
     */
    PERFORM_UPLOAD("profile_perform_upload", Type.BOOLEAN, "false");

    private final String mKey;
    private final Type mType;
    private final String mDefaultValue;

    MyProfileEntry(String key, Type type, String defaultValue) {
        mKey = key;
        mType = type;
        mDefaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Runs once while the enum constants are built, because BIRTHDAY's default is computed in its
     * constructor call. If parseBirthday rejects the empty string with a ParseException, the
     * default falls back to "0".
     */
    private static String noBirthdayMillis() {
        try {
            return Long.toString(UserProfileOld.parseBirthday("").getTime());
        } catch (ParseException e) {
            return "0";
        }
    }
}
