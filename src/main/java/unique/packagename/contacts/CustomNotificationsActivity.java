/*
 * Shows a settings screen for custom message and call notifications (ringtones, light, vibration,
 * popup) and keeps a Policy object in step with it. The Policy is loaded through
 * PoliciesRepository using fetch values read from the launching intent. onCreate runs its steps in
 * a fixed order: inflate the XML, get the default SharedPreferences, read the fetch values, look
 * up the preferences, attach listeners, then load the policy. Loading the policy pushes its values
 * into the preferences and summaries. While the activity is started, preference changes are copied
 * back into the Policy by the handle methods. On finish the Policy is turned into Android O
 * notification channels for chats or groups, then saved.
 */
package unique.packagename.contacts;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippiePreferenceActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

public class CustomNotificationsActivity extends VippiePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Intent extra key for the string that becomes the notification channel name through
     * getChannelName.
     */
    public static final String EXTRA_NAME = "EXTRA_NAME";

    protected Preference mMessagesCategory;
    protected Preference mCallCategory;

    protected ListPreference mLightMessages;
    protected VibrationPreference mVibrationMessages;
    protected VibrationPreference mVibrationCall;
    protected PopupNotificationPreference mPopupNotificationMessages;

    protected RingtonePreference mRingtoneMessages;
    protected RingtonePreference mRingtoneCall;
    protected CheckBoxPreference mUseCustomNotifications;

    protected SharedPreferences mSharedPreferences;

    protected Policy mPolicy;

    /**
     * Read from the intent before setupPolicy runs. Its identifier seeds both channel ids, and its
     * type chooses chat or group channels in finish.
     */
    protected Policy.FetchValues mPolicyFetchValues;
    /**
     * Read in onCreate after setupPolicy. It is null when the intent has no EXTRA_NAME.
     */
    private String mName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(getXMLResource());

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        handleExtraPolicyFV();
        init();
        setupListeners();
        setupPolicy();

        mName = getIntent().getStringExtra(EXTRA_NAME);

    }

    @Override
    protected void onStart() {
        // Registration here is paired with the unregister in onStop, so preference changes reach
        // the Policy only while the activity is started. The policy values written during onCreate
        // happen before this point.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * The casts throw ClassCastException if the XML uses other preference types. Apart from the
     * checkbox, the code later uses these fields without null checks, so an XML returned by
     * getXMLResource must contain every other key.
     */
    protected void init() {
        PreferenceScreen prefScreen = getPreferenceScreen();
        mRingtoneMessages = (RingtonePreference) prefScreen.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) prefScreen.findPreference("custom_notifications_call_tone");
        mUseCustomNotifications = (CheckBoxPreference) prefScreen.findPreference("use_custom_notifications");
        mCallCategory = prefScreen.findPreference("custom_notifications_call_category");
        mMessagesCategory = prefScreen.findPreference("custom_notifications_message_category");
        mLightMessages = (ListPreference) prefScreen.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) prefScreen.findPreference("custom_notifications_message_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) prefScreen.findPreference("custom_notifications_message_popup_notification");
        mVibrationCall = (VibrationPreference) prefScreen.findPreference("custom_notifications_call_vibration");
    }

    /**
     * Writes the new URI string to SharedPreferences directly and returns false, so the
     * RingtonePreference does not store the value a second time. The write also fires
     * onSharedPreferenceChanged, which calls handleMessagesRingtone again for the same value.
     */
    private Preference.OnPreferenceChangeListener getRingtoneMessagesOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setMessagesRingtonePathToShardePreference(String.valueOf(newValue));
                handleMessagesRingtone();
                return false;
            }
        };
    }

    private Preference.OnPreferenceChangeListener getRingtoneCallOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setCallRingtonePathToShardePreference(String.valueOf(newValue));
                handleCallRingtone();
                return false;
            }
        };
    }

    /**
     * Only the checkbox gets the click listener. Light, vibration and popup changes are picked up
     * solely through onSharedPreferenceChanged.
     */
    protected void setupListeners() {
        mRingtoneMessages.setOnPreferenceChangeListener(getRingtoneMessagesOnPreferenceChangeListener());
        mRingtoneCall.setOnPreferenceChangeListener(getRingtoneCallOnPreferenceChangeListener());
        if (mUseCustomNotifications != null) {
            mUseCustomNotifications.setOnPreferenceClickListener(this);
        }
    }

    /**
     * setFirstChannelId overwrites the policy's channel ids before anything is written. The editor
     * is applied before updateSummary because the ringtone summaries read their paths back from
     * SharedPreferences, and apply updates the in-memory values at once.
     */
    protected void setupPolicy() {
        mPolicy = new PoliciesRepository().fetch(mPolicyFetchValues);
        setFirstChannelId(mPolicyFetchValues.identifier);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        setupParametersFromPolicy(editor);
        editor.apply();
        setupCallCattegory();
        updateSummary();
    }

    /**
     * Group and message channel ids start equal, so whichever save path runs in finish begins from
     * the identifier passed in the intent.
     */
    protected void setFirstChannelId(String id) {
        mPolicy.setmGroupNotificationId(id);
        mPolicy.setmMessageNotifcationId(id);
    }

    /**
     * The ringtones go through the editor because they are read back from SharedPreferences. The
     * other values are set on the preference objects themselves. putString with a null value
     * removes the key, so a policy with no ringtone falls back to the default URIs in
     * getCallRingtonePath and getMessageRingtonePath. When the checkbox is absent, both categories
     * keep their XML enabled state.
     */
    protected void setupParametersFromPolicy(SharedPreferences.Editor editor) {
        if (mUseCustomNotifications != null) {
            editor.putBoolean(mUseCustomNotifications.getKey(), mPolicy.enableCustomNotification());
            mUseCustomNotifications.setChecked(mPolicy.enableCustomNotification());
            setEnableAll(mPolicy.enableCustomNotification());
        }

        editor.putString(mRingtoneCall.getKey(), mPolicy.getCallRingtone());
        editor.putString(mRingtoneMessages.getKey(), mPolicy.getMessageRingtone());
        mLightMessages.setValue(mPolicy.getMessageLightColorHexString());
        mVibrationMessages.setType(mPolicy.getMessageVibrateType());
        mPopupNotificationMessages.setType(mPolicy.getMessagePopupNotificationType());
        mVibrationCall.setType(mPolicy.getCallVibrateType());
    }

    protected void updateSummary() {
        updateCallRingtoneSummary();
        updateMessageRingtoneSummary();
        updateMessageLightSummary();
        updateMessageVibrationtSummary();
        updatePopupNotificationMessagesSummary();
        updateCallVibrationtSummary();
    }

    /**
     * In setupListeners this listener is attached only to the checkbox. By the time it runs, a
     * CheckBoxPreference has already toggled, so isChecked gives the new state. Returning false
     * leaves the preference's usual click handling in place.
     */
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (mRingtoneMessages.getKey().equals(key)) {
            handleMessagesRingtone();
        } else if (mRingtoneCall.getKey().equals(key)) {
            handleCallRingtone();
        } else if (mUseCustomNotifications.getKey().equals(key)) {
            handleUseCutomNotification();
        }
        return false;
    }

    private void handleCallRingtone() {
        updateCallRingtoneSummary();
        mPolicy.setCallRingtone(getCallRingtonePath());
    }

    private void handleLightMessages() {
        updateMessageLightSummary();
        mPolicy.setMessageLightColorHexString(mLightMessages.getValue());
    }

    private void handleMessagesRingtone() {
        updateMessageRingtoneSummary();
        mPolicy.setMessageRingtone(getMessageRingtonePath());
    }

    private void handleMessagesVibration() {
        updateMessageVibrationtSummary();
        mPolicy.setMessageVibrateType(mVibrationMessages.getType());
    }

    private void handlePopupNotificationMessages() {
        updatePopupNotificationMessagesSummary();
        mPolicy.setMessagePopupNotificationType(mPopupNotificationMessages.getType());
    }

    private void handleCallVibration() {
        updateCallVibrationtSummary();
        mPolicy.setCallVibrateType(mVibrationCall.getType());
    }

    /**
     * Enables or disables both categories and records the same flag in the Policy, which finish
     * later saves.
     */
    private void handleUseCutomNotification() {
        if (mUseCustomNotifications != null) {
            setEnableAll(mUseCustomNotifications.isChecked());
            mPolicy.setEnableCustomNotification(mUseCustomNotifications.isChecked());
        }
    }

    private void setEnableAll(boolean enable) {
        mMessagesCategory.setEnabled(enable);
        mCallCategory.setEnabled(enable);
    }

    private void updateCallRingtoneSummary() {
        String path = getCallRingtonePath();
        mRingtoneCall.setSummary(getSummaryRingtone(path));
    }

    /**
     * Falls back to the system default ringtone URI when no call tone is stored. Message tones
     * fall back to the default notification sound instead.
     */
    private String getCallRingtonePath() {
        return mSharedPreferences
                .getString(mRingtoneCall.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
    }

    /**
     * Uses apply, so the in-memory value changes at once and the disk write happens in the
     * background. Listeners registered in onStart are notified of the key.
     */
    private void setCallRingtonePathToShardePreference(String path) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mRingtoneCall.getKey(), path);
        editor.apply();
    }

    private void setMessagesRingtonePathToShardePreference(String path) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mRingtoneMessages.getKey(), path);
        editor.apply();
    }

    private void updateMessageRingtoneSummary() {
        String path = getMessageRingtonePath();
        mRingtoneMessages.setSummary(getSummaryRingtone(path));
    }

    /**
     * getEntry is the label that matches the current value. It is null when the value is not one
     * of the list's entries, for example a colour string from the policy with no matching entry,
     * so the "none" text is shown instead.
     */
    private void updateMessageLightSummary() {
        CharSequence summary = mLightMessages.getEntry();
        if (TextUtils.isEmpty(summary)) {
            summary = getString(R.string.messages_light_string_none);
        }
        mLightMessages.setSummary(summary);
    }

    private void updateMessageVibrationtSummary() {
        mVibrationMessages.setSummary(mVibrationMessages.getEntry());
    }

    private void updatePopupNotificationMessagesSummary() {
        mPopupNotificationMessages.setSummary(mPopupNotificationMessages.getEntry());
    }

    private void updateCallVibrationtSummary() {
        mVibrationCall.setSummary(mVibrationCall.getEntry());
    }

    private String getMessageRingtonePath() {
        return mSharedPreferences.getString(mRingtoneMessages.getKey(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * Runs after the policy is fetched, because the decision depends on its type.
     */
    private void setupCallCattegory() {
        // For a group policy the call settings are removed from the screen; the preference fields
        // stay non-null, so later calls on them still work.
        if (mPolicy.getType() == Policy.TYPE_GROUP_ID) {
            getPreferenceScreen().removePreference(mCallCategory);
        }
    }

    /**
     * An empty path is how the silent choice is stored, so "" maps to the silent label. A
     * non-empty URI that RingtoneManager cannot resolve yields a null Ringtone and an empty
     * summary. Otherwise the ringtone's display title is used. The path must not be null, because
     * equals is called on it.
     */
    protected String getSummaryRingtone(String path) {
        String summary = "";

        if (path.equals("")) {
            summary = getString(R.string.contact_info_custom_notifications_silent);
        } else {

            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(path));

            if (ringtone == null) {
                summary = "";
            } else {
                summary = ringtone.getTitle(this);
            }
        }

        return summary;
    }

    protected void handleExtraPolicyFV() {
        mPolicyFetchValues = Policy.FetchValues.getPolicyFetchValues(getIntent());
    }

    /**
     * Each branch refreshes one summary and copies the stored value into mPolicy. The
     * custom-notifications checkbox is not handled here but in onPreferenceClick. Keys that match
     * no branch are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (mRingtoneMessages.getKey().equals(key)) {
            handleMessagesRingtone();
        } else if (mRingtoneCall.getKey().equals(key)) {
            handleCallRingtone();
        } else if (mLightMessages.getKey().equals(key)) {
            handleLightMessages();
        } else if (mVibrationMessages.getKey().equals(key)) {
            handleMessagesVibration();
        } else if (mVibrationCall.getKey().equals(key)) {
            handleCallVibration();
        } else if (mPopupNotificationMessages.getKey().equals(key)) {
            handlePopupNotificationMessages();
        }
    }

    @Override
    public String getStringTitle() {
        return getString(R.string.contact_info_custom_notifications_title);
    }

    /**
     * Channels are written only on Android O and above. Below that, only mPolicy.save runs. save
     * comes after the channel methods, so it sees any channel id they increased.
     */
    @Override
    public void finish() {

        // notification channels exist from Android Oreo on
        if (mPolicyFetchValues == null || mPolicyFetchValues.type == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savePoliciesToNotificationsChannels();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            saveGroupPoliciesToNotificationChannels();
        }
        mPolicy.save();
        super.finish();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void saveGroupPoliciesToNotificationChannels() {
        NotificationManager manager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        boolean isFind = false;
        for (NotificationChannel notificationChannel : channels) {
            String group = notificationChannel.getGroup();
            if (group != null && group.equals("Groups") && notificationChannel.getId()
                    .equals(mPolicy.getmGroupNotificationId())) {
                // an existing channel is replaced by one with a new id
                manager.deleteNotificationChannel(mPolicy.getmGroupNotificationId());
                mPolicy.increaseGroupNotificationId();
                NotificationChannel channel = new NotificationChannel(
                        mPolicy.getmGroupNotificationId(), getChannelName(),
                        NotificationManager.IMPORTANCE_DEFAULT);
                // The sound comes from the policy's message ringtone, with no audio attributes.
                // Vibration is on unless the message vibrate type is TYPE_OFF.
                channel.setSound(mPolicy.getMessageRingtoneUri(), null);
                channel.enableVibration(!mPolicy.getMessageVibrateType()
                        .equals(VibrationPreference.Type.TYPE_OFF));

                channel.setGroup("Groups");

                manager.createNotificationChannel(channel);
                isFind = true;
            }
        }
        if (!isFind) {
            NotificationChannel channel = new NotificationChannel(
                    mPolicy.getmGroupNotificationId(), getChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(mPolicy.getMessageRingtoneUri(), null);
            channel.enableVibration(!mPolicy.getMessageVibrateType()
                    .equals(VibrationPreference.Type.TYPE_OFF));
            channel.setGroup("Groups");

            manager.createNotificationChannel(channel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void savePoliciesToNotificationsChannels() {
        NotificationManager manager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        for (NotificationChannel notificationChannel : channels) {
            String group = notificationChannel.getGroup();
            if (group != null && group.equals("Chats") && notificationChannel.getId()
                    .equals(mPolicy.getmMessageNotifcationId())) {
                manager.deleteNotificationChannel(mPolicy.getmMessageNotifcationId());
                mPolicy.increaseMessageNotifcationId();
                NotificationChannel channel = new NotificationChannel(
                        mPolicy.getmMessageNotifcationId(), getChannelName(),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(mPolicy.getMessageRingtoneUri(), null);
                channel.enableVibration(!mPolicy.getMessageVibrateType()
                        .equals(VibrationPreference.Type.TYPE_OFF));
                channel.setGroup("Chats");

                manager.createNotificationChannel(channel);
            }

        }
        // When the loop has already created a channel with this id, this call targets an existing
        // channel. The platform keeps the sound and vibration that channel was created with.
        NotificationChannel channel = new NotificationChannel(
                mPolicy.getmMessageNotifcationId(), getChannelName(),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(mPolicy.getMessageRingtoneUri(), null);
        channel.enableVibration(!mPolicy.getMessageVibrateType()
                .equals(VibrationPreference.Type.TYPE_OFF));
        channel.setGroup("Chats");

        manager.createNotificationChannel(channel);
    }

    /**
     * Protected so subclasses can supply another channel name. By default it is the EXTRA_NAME
     * string, or null.
     */
    protected String getChannelName() {
        return mName;
    }

    /**
     * Subclasses may return their own XML, but it must keep the keys that init looks up.
     */
    protected int getXMLResource() {
        return R.xml.contact_info_custom_notifications;
    }
}
