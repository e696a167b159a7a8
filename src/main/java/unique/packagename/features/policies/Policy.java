/*
 * Holds the notification settings for one identifier and type pair: ringtones, vibration and popup
 * choices, light colour, media saving, mute state, background image and notification channel ids.
 * Instances are built inside this package, filled by PoliciesRepository.loadEntry, changed through
 * setters and written back with save, which inserts or updates according to the written flag. Mute
 * is a deadline date plus a period id. validateMuteState and isMuteEnabledAndValidate clear a
 * deadline that has passed, and the latter also saves that change. FetchValues carries the
 * identifier and type between components inside an Intent or Bundle.
 */
package unique.packagename.features.policies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public class Policy {

    /**
     * Separator between the three parts of a channel id (name, category, number); for example,
     * GLOBAL_MESSAGE_CHANNEL_ID is globalMessage:::Chats:::1.
     */
    private static final String SPLIT = ":::";
    public static final String GLOBAL_MESSAGE_CHANNEL_ID = "globalMessage" + SPLIT + "Chats" + SPLIT + "1";
    public static final String GLOBAL_GROUP_CHANNEL_ID = "globalGroups" + SPLIT + "Groups" + SPLIT + "1";
    public static final String DEFAULT_CHANNEL_NAME = "Default";
    public static final String GROUP_CHANNEL_ID = "Groups";
    public static final String CHAT_CHANNEL_ID = "Chats";

    // type and category Id
    public static final int TYPE_SIP_LOGIN = 0;
    public static final int TYPE_GROUP_ID = 1;

    /**
     * Identifier of the global settings Policy, as opposed to one for a single login or group.
     */
    public static final String INDENTIFY_GLOBAL = "settings_global";

    // maps an event to its settings category
    public static final Map<Integer, Integer> EVENT_TYPE_MAP = new HashMap<>();
    static {
        // Events 1, 2 and 3 map to TYPE_SIP_LOGIN and event 4 maps to TYPE_GROUP_ID; any other key
        // gives null from get.
        EVENT_TYPE_MAP.put(3, TYPE_SIP_LOGIN);
        EVENT_TYPE_MAP.put(2, TYPE_SIP_LOGIN);
        EVENT_TYPE_MAP.put(4, TYPE_GROUP_ID);
        EVENT_TYPE_MAP.put(1, TYPE_SIP_LOGIN);
    }

    /**
     * The default ringtone and notification sound URIs are read once, when the class loads.
     */
    private static final String CALL_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    public static final String MESSAGES_LIGHT_DEFAULT = "#ffffff";
    private static final String MESSAGES_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

    /**
     * A mute date at or below this value means mute is off; see isMuteEnabledAndValidate.
     */
    private static final long MUTE_DATE_DISABLE = -1;
    public static final int PERIOD_8H = 0;
    public static final int PERIOD_1W = 1;
    public static final int PERIOD_1Y = 2;
    /**
     * Valid mute period ids. Period ids and stored period numbers share these values, so the
     * mapping methods below only check membership and apply a fallback.
     */
    private static final int[] PERIODS = new int[] { PERIOD_8H, PERIOD_1W, PERIOD_1Y };

    private final String mIdentify;     // Global (settings_global) || sip login || group id
    private final int mType;            // type 0 = login || type 1 = group

    private boolean mEnableCustomNotification = false;

    // Messages
    private String mMessageRingtone = MESSAGES_RINGTONE_DEFAULT;
    /**
     * Persisted as enum ordinals, so the stored numbers depend on the order of the enum constants.
     */
    private VibrationPreference.Type mMessageVibrateType = VibrationPreference.Type.TYPE_DEFAULT;
    private PopupNotificationPreference.Type mMessagePopupNotificationType = PopupNotificationPreference.Type.TYPE_NO_POPUP;
    /**
     * An empty string turns the light off; see isEnableMessageLight.
     */
    private String mMessageLightColorHexString = MESSAGES_LIGHT_DEFAULT;

    // Calls
    private String mCallRingtone = CALL_RINGTONE_DEFAULT;
    private VibrationPreference.Type mCallVibrateType = VibrationPreference.Type.TYPE_DEFAULT;

    // Save media
    private boolean mSaveIncomingMedia = false;

    // Mute
    private Date mMuteDate = new Date(MUTE_DATE_DISABLE);
    /**
     * Starts at PERIOD_8H.
     */
    private int mMuteDatePeriodId = getDefaultMutePeriodId();
    /**
     * Channel ids start empty, and their setters below fill them only while they are still empty.
     */
    private String mMessageNotifcationId = "";
    private String mGroupNotificationId = "";

    private boolean mMuteButNotifications = false;
    private boolean showNotifications = true;

    // Background image
    private String mBackgroundImage = "";

    /**
     * True once this Policy has a database row; save uses it to choose between insert and update.
     */
    private boolean wasWritten = false;

    /**
     * Package-private, so only code in this package, such as PoliciesRepository.fetch, can build a
     * Policy.
     */
    Policy(String identify, int type) {
        mIdentify = identify;
        mType = type;
    }

    public void setEnableCustomNotification(boolean enableCustomNotification) {
        mEnableCustomNotification = enableCustomNotification;
    }

    public void setMessageRingtone(String messageRingtone) {
        mMessageRingtone = messageRingtone;
    }

    public void setMessageVibrateInt(int messageVibrateInt) {
        // Turns a stored index back into a type through VibrationPreference; this is the reverse
        // of getMessageVibrateInt.
        mMessageVibrateType = VibrationPreference.getTypeByIndex(messageVibrateInt);
    }

    public void setMessageVibrateType(VibrationPreference.Type messageVibrateType) {
        mMessageVibrateType = messageVibrateType;
    }

    public void setMessagePopupNotificationInt(int popupNotification) {
        mMessagePopupNotificationType = PopupNotificationPreference.getTypeByIndex(popupNotification);
    }

    public void setMessagePopupNotificationType (PopupNotificationPreference.Type messagePopupNotificationType) {
        mMessagePopupNotificationType = messagePopupNotificationType;
    }

    public void setMessageLightColor(int messageLightColor) {
        // Keeps the low 24 bits and formats six upper-case hex digits, which drops alpha.
        // Examples: 0xFF00FF00 becomes #00FF00 and -1 becomes #FFFFFF.
        mMessageLightColorHexString = String.format("#%06X", (0xFFFFFF & messageLightColor));
    }

    public void setMessageLightColorHexString(String messageLightColorHex) {
        mMessageLightColorHexString = messageLightColorHex;
    }

    public void setCallRingtone(String ringtone) {
        mCallRingtone = ringtone;
    }

    public void setCallVibrateInt(int callVibrateInt) {
        mCallVibrateType = VibrationPreference.getTypeByIndex(callVibrateInt);
    }

    public void setCallVibrateType(VibrationPreference.Type type) {
        mCallVibrateType = type;
    }

    public void setSaveIncomingMedia(boolean saveIncomingMedia) {
        mSaveIncomingMedia = saveIncomingMedia;
    }

    /**
     * The mute deadline: a future date means muted until then, and -1 means off.
     */
    public void setMuteDate(Date muteDate) {
        mMuteDate = muteDate;
    }

    /**
     * Takes the id as given, with no check against PERIODS, unlike the loading path below.
     */
    public void setMutePeriodId(int mutePeriodId) {
        mMuteDatePeriodId = mutePeriodId;
    }

    void setMutePeriodIdByPeriodNumber(int mutePeriod) {
        // Used when loading a row; numbers outside PERIODS fall back to PERIOD_8H.
        mMuteDatePeriodId = getMutePeriodIdForMutePeriodNumber(mutePeriod);
    }

    /**
     * Turning mute off also restores showNotifications to true, so notifications are shown again
     * when the mute ends.
     */
    public void resetMute() {
        mMuteDate = new Date(MUTE_DATE_DISABLE);
        showNotifications = true;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public void setBackgroundImage(String backgroundImage) {

        Log.d("Policy setBackgroundImage: " + backgroundImage);

        mBackgroundImage = backgroundImage;

    }

    /**
     * With cleanCache set, the old image is evicted before the field is replaced, because
     * cleanBackgroundImageFromCache uses the current mBackgroundImage as its cache key.
     */
    public void setBackgroundImage(String backgroundImage, boolean cleanCache) {

        Log.d("Policy setBackgroundImage: " + backgroundImage);

        if (cleanCache) {

            cleanBackgroundImageFromCache();

        }

        mBackgroundImage = backgroundImage;

    }

    /**
     * Deletes the disk cache file for the current background key, then recycles the memory cache
     * bitmap and drops it. After recycle, no holder of that bitmap can draw it.
     */
    public void cleanBackgroundImageFromCache() {

        File file = AppImageLoader.getInstance().getDiskCache().get(mBackgroundImage);

        if (file.exists()) {

            file.delete();

        }

        Bitmap bitmap = AppImageLoader.getInstance().getMemoryCache().get(mBackgroundImage);

        // Skips a missing bitmap or one that is already recycled.
        if (bitmap != null && ! bitmap.isRecycled()) {

            bitmap.recycle();

        }

        AppImageLoader.getInstance().getMemoryCache().remove(mBackgroundImage);

    }

    public String getIdentify() {
        return mIdentify;
    }

    public int getType() {
        return mType;
    }

    public boolean enableCustomNotification() {
        return mEnableCustomNotification;
    }

    public String getMessageRingtone() {
        return mMessageRingtone;
    }

    public Uri getMessageRingtoneUri() {
        // Null for an empty ringtone string, otherwise the parsed Uri.
        return parsePath(mMessageRingtone);
    }

    public int getMessageVibrateInt() {
        // The repository stores this ordinal; setMessageVibrateInt reverses it.
        return mMessageVibrateType.ordinal();
    }

    public VibrationPreference.Type getMessageVibrateType() {
        return mMessageVibrateType;
    }

    public int getMessagePopupNotificationInt() {
        return mMessagePopupNotificationType.ordinal();
    }

    public PopupNotificationPreference.Type getMessagePopupNotificationType() {
        return mMessagePopupNotificationType;
    }

    /**
     * Any non-empty string counts as enabled, even one that getMessageLightColor cannot parse.
     */
    public boolean isEnableMessageLight() {
        return ! TextUtils.isEmpty(mMessageLightColorHexString);
    }

    /**
     * Returns null instead of throwing when Color.parseColor rejects the string and logs the
     * error; the default #ffffff parses to white.
     */
    public Integer getMessageLightColor() {

        Integer color = null;

        try {

            color = Color.parseColor(mMessageLightColorHexString);

        } catch (IllegalArgumentException e) {

            Log.e("Policy error getMessageLightColor: ", e);

        }

        return color;
    }

    public String getMessageLightColorHexString() {
        return mMessageLightColorHexString;
    }

    public String getCallRingtone() {
        return mCallRingtone;
    }

    public Uri getCallRingtoneUri() {
        return parsePath(mCallRingtone);
    }

    public int getCallVibrateInt() {
        return mCallVibrateType.ordinal();
    }

    public VibrationPreference.Type getCallVibrateType() {
        return mCallVibrateType;
    }

    public boolean enableSaveIncomingMedia() {
        return mSaveIncomingMedia;
    }

    public Date getMuteDate() {
        return mMuteDate;
    }

    public int getMutePeriodId() {
        return mMuteDatePeriodId;
    }

    public boolean getMuteButNotifications() {
        return mMuteButNotifications;
    }

    /**
     * Checks the mute deadline first. Once it has passed, or when mute is off, the flag is reset
     * to true, so false survives only while a mute is still running.
     */
    public boolean isShowNotifications() {

        validateMuteState();

        return showNotifications;

    }

    public String getBackgroundImage() {

        Log.d("Policy getBackgroundImage: " + mBackgroundImage);

        return mBackgroundImage;

    }

    public Uri getBackgroundImageUri() {
        return parsePath(mBackgroundImage);
    }

    void setWritten(boolean wasWritten) {
        this.wasWritten = wasWritten;
    }

    public boolean wasWritten() {
        return wasWritten;
    }

    /**
     * A new repository is made on every call. The written flag is set before add, so the next save
     * updates the inserted row.
     */
    public void save() {

        IPoliciesRepository policiesRepository = new PoliciesRepository();
        if (wasWritten) {
            policiesRepository.update(this);
        } else {
            wasWritten = true;
            policiesRepository.add(this);
        }

    }

    /**
     * Null for null or empty paths, which includes the default empty background image, so callers
     * receive a null Uri in that case.
     */
    private Uri parsePath(String path) {

        if (TextUtils.isEmpty(path))
            return null;

        return Uri.parse(path);

    }

    // resets the mute once mMuteDate has passed
    public void validateMuteState() {

        Date now = Calendar.getInstance().getTime();

        // A deadline equal to now counts as passed. Unlike isMuteEnabledAndValidate, this changes
        // only memory and does not save.
        if (now.before(mMuteDate))
            return;

        resetMute();

    }

    /**
     * True only for a deadline above -1 that is still in the future. An expired deadline is
     * cleared and saved straight away, so this call can write to the database. Example: a mute
     * date of 0 is after -1 but in the past, so it is reset and saved.
     */
    public boolean isMuteEnabledAndValidate() {

        boolean isMuteEnabled;

        if (mMuteDate.getTime() <= MUTE_DATE_DISABLE) {

            isMuteEnabled = false;

        } else {

            Date now = Calendar.getInstance().getTime();

            isMuteEnabled = now.before(mMuteDate);

            if (! isMuteEnabled) {

                resetMute();

                save();

            }

        }

        return isMuteEnabled;


    }

    /**
     * Returns the input when it is one of PERIODS, else PERIOD_8H; for example, 2 gives 2 and 5
     * gives 0.
     */
    int getMutePeriodIdForMutePeriodNumber(int mutePeriodNumber) {

        for (int i = 0; i < PERIODS.length; ++i) {
            if (PERIODS[i] == mutePeriodNumber) {
                return PERIODS[i];
            }
        }

        return getDefaultMutePeriodId();

    }

    int getMutePeriodNumber() {
        return getMutePeriodNumberForMutePeriodId(mMuteDatePeriodId);
    }

    /**
     * Same check with a PERIOD_1W fallback, so 5 gives 1 here but 0 in
     * getMutePeriodIdForMutePeriodNumber.
     */
    int getMutePeriodNumberForMutePeriodId(int mutePeriodId) {
        for (int i = 0; i < PERIODS.length; ++i) {
            if (PERIODS[i] == mutePeriodId) {
                return PERIODS[i];
            }
        }

        return PERIOD_1W;
    }

    private int getDefaultMutePeriodId() {
        return PERIOD_8H;
    }

    @Override
    public String toString() {
        return "Policy{" +
                "mIdentify='" + mIdentify + '\'' +
                ", mType=" + mType +
                ", mEnableCustomNotification=" + mEnableCustomNotification +
                ", mMessageRingtone='" + mMessageRingtone + '\'' +
                ", mMessageVibrateType=" + mMessageVibrateType.ordinal() +
                ", mMessagePopupNotificationType=" + mMessagePopupNotificationType.ordinal() +
                ", mMessageLightColorHexString=" + mMessageLightColorHexString +
                ", mCallRingtone='" + mCallRingtone + '\'' +
                ", mCallVibrate=" + mCallVibrateType.ordinal() +
                ", mSaveIncomingMedia=" + mSaveIncomingMedia +
                ", mMuteDate=" + mMuteDate +
                ", mMuteDatePeriod=" + mMuteDatePeriodId +
                ", mShowNotifications=" + showNotifications +
                ", mBackgroundImage='" + mBackgroundImage + '\'' +
                ", wasWritten=" + wasWritten +
                ", mMessageNotifcationId=" + mMessageNotifcationId +
                ", mVoicemailNotificationId=" + mGroupNotificationId +
                '}';
    }

    public String getmMessageNotifcationId() {
        return mMessageNotifcationId;
    }

    // first channel. if channel id exist skip
    public void setmMessageNotifcationId(String mMessageNotifcationId) {

        // do no change if channel already exist
        if (TextUtils.isEmpty(mMessageNotifcationId)
                || !TextUtils.isEmpty(this.mMessageNotifcationId)) {
            return;
        }

        // An id that already contains the separator, such as one loaded from the database, is kept
        // as given.
        if (mMessageNotifcationId.contains(SPLIT)) {
            this.mMessageNotifcationId = mMessageNotifcationId;
            return;
        }

        // A bare name gets the chat category and number 1; for example, abc becomes
        // abc:::Chats:::1.
        this.mMessageNotifcationId = mMessageNotifcationId + Policy.SPLIT + Policy.CHAT_CHANNEL_ID + Policy.SPLIT + "1";
    }

    /*
     * increase by one
     */
    public void increaseMessageNotifcationId() {

        if (TextUtils.isEmpty(mMessageNotifcationId)) {

            mMessageNotifcationId += Policy.SPLIT + Policy.CHAT_CHANNEL_ID + Policy.SPLIT + "1";
            return;

        }

        // The text after the last colon must be a number, or Long.parseLong throws
        // NumberFormatException.
        String idNumberString = mMessageNotifcationId.substring(mMessageNotifcationId.lastIndexOf(":") + 1);
        long idNumber = Long.parseLong(idNumberString);

        mMessageNotifcationId += Policy.SPLIT + Policy.CHAT_CHANNEL_ID + Policy.SPLIT + (idNumber + 1);

    }

    public String getmGroupNotificationId() {
        return mGroupNotificationId;
    }

    // first channel. if channel id exist skip
    public void setmGroupNotificationId(String mVoicemailNotificationId) {

        // do no change if channel already exist
        if (TextUtils.isEmpty(mVoicemailNotificationId)
                || !TextUtils.isEmpty(this.mGroupNotificationId)) {
            return;
        }

        if (mVoicemailNotificationId.contains(SPLIT)) {
            this.mGroupNotificationId = mVoicemailNotificationId;
            return;
        }

        // Same rule as the message id, but with the Groups category; for example, abc becomes
        // abc:::Groups:::1.
        this.mGroupNotificationId = mVoicemailNotificationId + Policy.SPLIT + Policy.GROUP_CHANNEL_ID + Policy.SPLIT + "1";
    }

    /*
     * increase by one
     */
    public void increaseGroupNotificationId() {

        if (TextUtils.isEmpty(mGroupNotificationId)) {

            mGroupNotificationId += Policy.SPLIT + Policy.GROUP_CHANNEL_ID + Policy.SPLIT + "1";
            return;

        }

        // As for message ids, the text after the last colon must be a number, or Long.parseLong
        // throws.
        String idNumberString = mGroupNotificationId.substring(mGroupNotificationId.lastIndexOf(":") + 1);
        long idNumber = Long.parseLong(idNumberString);

        mGroupNotificationId += Policy.SPLIT + Policy.GROUP_CHANNEL_ID + Policy.SPLIT + (idNumber + 1);


    }

    /**
     * Parcelable pair of identifier and type, stored under one extra key in an Intent or Bundle,
     * so the receiving side can load the same Policy through PoliciesRepository.fetch.
     */
    public static class FetchValues implements Parcelable {

        public final String identifier;
        public final int type;

        private static final String EXTRA_FETCH_VALUES = "policy_fetch_values";

        public static void addPolicyFetchValues(Intent intent, FetchValues fetchValues) {

            intent.putExtra(EXTRA_FETCH_VALUES, fetchValues);

        }

        public static void addPolicyFetchValues(Bundle bundle, FetchValues fetchValues) {

            bundle.putParcelable(EXTRA_FETCH_VALUES, fetchValues);

        }

        public static FetchValues getPolicyFetchValues(Intent intent) {

            return getPolicyFetchValues(intent.getExtras());

        }

        public static FetchValues getPolicyFetchValues(Bundle bundle) {

            // Bundle.getParcelable returns null when nothing is stored under the key.
            return bundle.getParcelable(EXTRA_FETCH_VALUES);

        }

        public FetchValues(String identifier, int type) {
            this.identifier = identifier;
            this.type = type;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other mixes up both values.
         */
        protected FetchValues(Parcel in) {
            identifier = in.readString();
            type = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(identifier);
            dest.writeInt(type);
        }

        @Override
        public String toString() {
            return "FetchValues{" +
                    "identifier='" + identifier + '\'' +
                    ", type=" + type +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this factory so the platform can rebuild FetchValues objects and
         * arrays from a Parcel.
         */
        public static final Creator<FetchValues> CREATOR = new Creator<FetchValues>() {
            @Override
            public FetchValues createFromParcel(Parcel in) {
                return new FetchValues(in);
            }

            @Override
            public FetchValues[] newArray(int size) {
                return new FetchValues[size];
            }
        };
    }

}
