/*
 * Adds group-chat notification controls to the inherited message and call settings screen.
 * setupPolicy fetches two policies from the repository: index 0 for messages and calls, and index
 * 1 for group chats. It copies their values into the preferences and then refreshes every summary.
 * Later edits arrive in onSharedPreferenceChanged, which sends group-chat keys to handlers; each
 * handler redraws that summary and writes the new value into mPolicyGroupChat. On finish, Android
 * O and later also push the group-chat tone and vibration into a channel in the "Groups" channel
 * group before the group-chat policy is saved.
 */
package unique.packagename.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import java.util.List;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

@SuppressWarnings("deprecation")
public class SettingsNotificationsActivity extends CustomNotificationsActivity {

	/**
	 * Group-chat counterparts of the inherited message preferences, looked up by key in init;
	 * findPreference gives null for a key missing from the XML resource.
	 */
	protected RingtonePreference mRingtoneGroupChat;
	protected ListPreference mLightGroupChat;
	protected VibrationPreference mVibrationGroupChat;
	protected PopupNotificationPreference mPopupNotificationGroupChat;
	/**
	 * Policy fetched with index 1; it stays null until setupPolicy runs, yet the handlers and
	 * finish dereference it.
	 */
	protected Policy mPolicyGroupChat;

	@Override
	public void init() {
		PreferenceScreen prefs = getPreferenceScreen();
		mRingtoneMessages = (RingtonePreference) prefs.findPreference("custom_notifications_message_tone");
		mRingtoneCall = (RingtonePreference) prefs.findPreference("custom_notifications_call_tone");
		// This screen looks up no custom-notifications switch, so the inherited field is set to
		// null.
		mUseCustomNotifications = null;
		mCallCategory = prefs.findPreference("custom_notifications_call_category");
		mMessagesCategory = prefs.findPreference("custom_notifications_message_category");
		mLightMessages = (ListPreference) prefs.findPreference("custom_notifications_message_light");
		mVibrationMessages = (VibrationPreference) prefs.findPreference("custom_notifications_message_vibration");
		mPopupNotificationMessages = (PopupNotificationPreference) prefs.findPreference("custom_notifications_message_popup_notification");
		mVibrationCall = (VibrationPreference) prefs.findPreference("custom_notifications_call_vibration");
		mRingtoneGroupChat = (RingtonePreference) prefs.findPreference("custom_notifications_group_chat_tone");
		mLightGroupChat = (ListPreference) prefs.findPreference("custom_notifications_group_chat_light");
		mVibrationGroupChat = (VibrationPreference) prefs.findPreference("custom_notifications_group_chat_vibration");
		mPopupNotificationGroupChat = (PopupNotificationPreference) prefs.findPreference("custom_notifications_group_chat_popup_notification");
	}

	@Override
	public void setupListeners() {
		// Only the group-chat ringtone gets a change listener here, because it stores its own
		// value; the other group-chat keys are handled in onSharedPreferenceChanged.
		mRingtoneGroupChat.setOnPreferenceChangeListener(getRingtoneGroupChatOnPreferenceChangeListener());
		super.setupListeners();
	}

	@Override
	public void setupPolicy() {

		PoliciesRepository repository = new PoliciesRepository();
		mPolicy = repository.fetch("settings_global", 0);
		// One editor is shared by the inherited setupParametersFromPolicy and the group-chat tone
		// write, so the single apply below commits both.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		setupParametersFromPolicy(editor);

		mPolicyGroupChat = repository.fetch("settings_global", 1);
		editor.putString(mRingtoneGroupChat.getKey(), mPolicyGroupChat.getMessageRingtone());
		// ListPreference.setValue persists by itself, so the light colour does not go through the
		// editor.
		mLightGroupChat.setValue(mPolicyGroupChat.getMessageLightColorHexString());
		mVibrationGroupChat.setType(mPolicyGroupChat.getMessageVibrateType());
		mPopupNotificationGroupChat.setType(mPolicyGroupChat.getMessagePopupNotificationType());
		editor.apply();
		// apply updates the in-memory preferences at once, so the summaries read the values just
		// written.
		this.updateSummary();

		// Runs after the summaries and overwrites the channel ids on mPolicy with their starting
		// values.
		this.setFirstChannelId();
	}

	private void setFirstChannelId() {
		// Each time setupPolicy runs, the channel search in savePoliciesToNotificationsChannels
		// restarts from these fixed ids.
		mPolicy.setmGroupNotificationId("globalGroups:::Groups:::1");
		mPolicy.setmMessageNotifcationId("globalMessage:::Chats:::1");
	}

	@Override
	public void updateSummary() {
		// Group-chat summaries are refreshed first, then the inherited message and call summaries.
		this.updateGroupChatRingtoneSummary();
		this.updateGroupChatLightSummary();
		this.updateGroupChatVibrationtSummary();
		this.updatePopupNotificationGroupChatSummary();
		super.updateSummary();
	}

	private void updateGroupChatRingtoneSummary() {
		String path = this.getGroupChatRingtonePath();
		mRingtoneGroupChat.setSummary(super.getSummaryRingtone(path));
	}

	private void updateGroupChatLightSummary() {
		CharSequence summary = mLightGroupChat.getEntry();
		// getEntry is null when the stored value matches no entry, so the "none" label is shown
		// instead.
		if (TextUtils.isEmpty(summary)) {
			summary = getContext().getString(R.string.messages_light_string_none);
		}
		mLightGroupChat.setSummary(summary);
	}

	private void updateGroupChatVibrationtSummary() {
		mVibrationGroupChat.setSummary(mVibrationGroupChat.getEntry());
	}

	private void updatePopupNotificationGroupChatSummary() {
		mPopupNotificationGroupChat.setSummary(mPopupNotificationGroupChat.getEntry());
	}

	private String getGroupChatRingtonePath() {
		// When no tone is stored, the path falls back to the system default notification sound URI
		// as a string.
		return mSharedPreferences.getString(mRingtoneGroupChat.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	private void handleLightGroupChat() {
		this.updateGroupChatLightSummary();
		// Each handler only updates mPolicyGroupChat in memory; the policy is saved in finish.
		mPolicyGroupChat.setMessageLightColorHexString(mLightGroupChat.getValue());
	}

	private void handleGroupChatRingtone() {
		this.updateGroupChatRingtoneSummary();
		mPolicyGroupChat.setMessageRingtone(this.getGroupChatRingtonePath());
	}

	private void handleGroupChatVibration() {
		this.updateGroupChatVibrationtSummary();
		mPolicyGroupChat.setMessageVibrateType(mVibrationGroupChat.getType());
	}

	private void handlePopupNotificationGroupChat() {
		this.updatePopupNotificationGroupChatSummary();
		mPolicyGroupChat.setMessagePopupNotificationType(mPopupNotificationGroupChat.getType());
	}

	private Preference.OnPreferenceChangeListener getRingtoneGroupChatOnPreferenceChangeListener() {
		return new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The path is written by hand, and the summary and policy are updated straight
				// away.
				setGroupChatRingtonePathToShardePreference(String.valueOf(newValue));
				handleGroupChatRingtone();
				// Returning false stops the framework from persisting newValue again, since it was
				// stored above.
				return false;
			}
		};
	}

	private void setGroupChatRingtonePathToShardePreference(String path) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(mRingtoneGroupChat.getKey(), path);
		editor.apply();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys that match none of the four group-chat preferences fall through to the superclass.
		if (mRingtoneGroupChat.getKey().equals(key)) {
			handleGroupChatRingtone();
		} else if (mLightGroupChat.getKey().equals(key)) {
			handleLightGroupChat();
		} else if (mVibrationGroupChat.getKey().equals(key)) {
			handleGroupChatVibration();
		} else if (mPopupNotificationGroupChat.getKey().equals(key)) {
			handlePopupNotificationGroupChat();
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	@Override
	public void finish() {
		// Notification channels exist only from API 26, so older devices skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.savePoliciesToNotificationsChannels();
		}
		// The group-chat policy is saved on every version, before the superclass finishes.
		mPolicyGroupChat.save();
		super.finish();
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void savePoliciesToNotificationsChannels() {
		// m stays 1 when no channel in "Groups" matches the current id. In that case a new channel
		// is made under that id, with the group-chat policy's tone and vibration.
		int m = 1;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		List<NotificationChannel> list = notificationManager.getNotificationChannels();
		for (NotificationChannel channel : list) {
			if ("Groups".equals(channel.getGroup())) {
				// A channel's sound and vibration can't be changed once it is created, so a
				// matching channel is deleted and rebuilt under an incremented id.
				if (channel.getId().equals(mPolicy.getmGroupNotificationId())) {
					notificationManager.deleteNotificationChannel(mPolicy.getmGroupNotificationId());
					mPolicy.increaseGroupNotificationId();
					NotificationChannel newChannel = new NotificationChannel(mPolicy.getmGroupNotificationId(), this.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
					newChannel.setSound(mPolicyGroupChat.getMessageRingtoneUri(), null);
					// Vibration stays enabled unless the group-chat vibrate type is TYPE_OFF.
					newChannel.enableVibration(!mPolicyGroupChat.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
					newChannel.setGroup("Groups");
					notificationManager.createNotificationChannel(newChannel);
					m = 0;
				}
			}
		}
		if (m == 0) {
			return;
		}
		NotificationChannel channel = new NotificationChannel(mPolicy.getmGroupNotificationId(), this.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(mPolicyGroupChat.getMessageRingtoneUri(), null);
		channel.enableVibration(!mPolicyGroupChat.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
		channel.setGroup("Groups");
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	public String getStringTitle() {
		return getString(R.string.settings_notifications);
	}

	@Override
	public String getChannelName() {
		// Used as the visible name of every channel created here.
		return "Default";
	}

	@Override
	public int getXMLResource() {
		return R.xml.settings_notifications;
	}

	@Override
	public void handleExtraPolicyFV() {
	}
}
