/*
 * Holds the app's settings in memory as typed key/value entries and copies them to and from one
 * Android SharedPreferences file. The constructor builds one Setting for each known key with its
 * default, then loads stored values over those defaults. Callers read entries with get, change
 * them through the typed setSetting overloads, and persist them with commit. Each Setting keeps
 * its value and default as text, plus a type tag that chooses which SharedPreferences getter and
 * putter is used; entries marked memory-only are skipped by both load and save. changeFilenameTo
 * switches the backing file, seeding a new empty file from the current values before it reloads.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.util.VersionManager;

public class SettingsEditor {

	/**
	 * The version-code setting is registered memory-only in initDefaults, so every new editor
	 * starts it at this value and nothing stored in the file overrides it.
	 */
	public static final int DEFAULT_SETTINGS_VERSION_CODE = 1;
	/**
	 * The key strings below are the exact names used in the SharedPreferences file. Renaming one
	 * leaves the value stored under the old text unreachable, and loading then falls back to the
	 * default for the new name.
	 */
	public static final String KEY_SETTINGS_VERSION_CODE = "settings_key_version_code";

	public static final String KEY_TURN_FROM_API_DISABLED = "settings_key_turn_from_api_disabled";
	public static final String KEY_HAS_REFERRED = "has_referred";
	public static final String KEY_FORCED_TURN = "settings_key_forced_turn";
	public static final String KEY_VIDEO_CAMERA_PREVIEW_FIX = "settings_key_video_preview_horizontal_flip_fix";

	public static final boolean DEFAULT_VIDEO_CAMERA_PREVIEW_FIX = false;

	public static final boolean DEFAULT_KEY_SIP_USE_BCK_TUNNEL = false;
	public static final boolean DEFAULT_KEY_SIP_BCK_TUNNEL_AVAILABLE = false;
	
	/**
	 * These int defaults feed STRING-typed settings in initDefaults, so they are stored and read
	 * back as the text "0", not as ints.
	 */
	public static final int    DEFAULT_MESSAGE_TYPE = 0;
	public static final int    DEFAULT_NATIVE_CALL_MODE = 0;

	public static final boolean DEFAULT_CONTACT_REWRITE = false;

	public static final String KEY_TUNNEL_IDS = "settings_key_tunnel_ids";
	public static final String KEY_TUNNEL_USE_NEXT = "settings_key_tunnel_use_next";
	public static final String KEY_TUNNEL_CURRENT = "settings_key_tunnel_current";
	public static final String KEY_SERVICE_AUTO_START = "settings_key_service_auto_start";

	public static final boolean DEFAULT_SERVICE_AUTO_START = true;

	// Audio codecs
	public static final String KEY_G729 = "settings_key_G729";
	public static final String KEY_G722_16000 = "settings_key_G722_16000";
	public static final String KEY_PCMU_8000 = "settings_key_PCMU_8000";
	public static final String KEY_PCMA_8000 = "settings_key_PCMA_8000";
	public static final String KEY_SILK_8000 = "settings_key_SILK_8000";
	public static final String KEY_SILK_12000 = "settings_key_SILK_12000";
	public static final String KEY_SILK_16000 = "settings_key_SILK_16000";
	public static final String KEY_SILK_24000 = "settings_key_SILK_24000";
	public static final String KEY_GSM_8000 = "settings_key_GSM_8000";
	public static final String KEY_AMR_NB = "settings_key_AMR_8000_1";
	public static final String KEY_AMR_WB = "settings_key_AMR_WB_16000_1";
	public static final String KEY_SPEEX_16000 = "settings_key_speex_16000";
	public static final String KEY_SPEEX_8000 = "settings_key_speex_8000";
	public static final String KEY_ILBC_8000 = "settings_key_iLBC_8000";

	public static final String KEY_H264_1 = "settings_key_H264_116";
	public static final String KEY_H264_2 = "settings_key_H264_117";
	public static final String KEY_H263_1998_90000 = "settings_key_H263_1998_115";
	public static final String KEY_H263_90000 = "settings_key_H263_34";

	/**
	 * Every codec entry is registered as BOOLEAN, so each default here becomes the text "true" or
	 * "false" and is written with putBoolean.
	 */
	public static final boolean DEFAULT_G729 = true;
	public static final boolean DEFAULT_G722_16000 = true;
	public static final boolean DEFAULT_PCMU_8000 = true;
	public static final boolean DEFAULT_PCMA_8000 = true;
	public static final boolean DEFAULT_SILK_8000 = true;
	public static final boolean DEFAULT_SILK_12000 = false;
	public static final boolean DEFAULT_SILK_16000 = false;
	public static final boolean DEFAULT_SILK_24000 = false;
	public static final boolean DEFAULT_GSM_8000 = true;
	public static final boolean DEFAULT_AMR_NB_8000_1 = true;
	public static final boolean DEFAULT_AMR_WB_16000_1 = false;
	public static final boolean DEFAULT_SPEEX_16000 = false;
	public static final boolean DEFAULT_SPEEX_8000 = true;
	public static final boolean DEFAULT_ILBC_8000 = false;
	public static final boolean DEFAULT_H264_1 = true;
	public static final boolean DEFAULT_H264_2 = false;
	public static final boolean DEFAULT_H263_1998_90000 = false;
	public static final boolean DEFAULT_H263_90000 = false;

	/**
	 * Identity and server keys. Most are STRING entries defaulting to empty text, so an account
	 * that was never stored reads back as "".
	 */
	public static final String KEY_SIP_INSTANCE = "settings_key_sip_instance";
	public static final String KEY_REG_ID = "settings_key_reg_id";
	public static final String KEY_USER_NAME = "settings_key_user_name";
	public static final String KEY_AUTH_USER_NAME = "settings_key_auth_user_name";
	public static final String KEY_PASSWORD = "settings_key_password";
	public static final String KEY_MSISDN = "settings_key_msisdn";
	public static final String KEY_DISPLAY_NAME = "settings_key_display_name";
	public static final String KEY_SIP_SERVER = "settings_key_sip_server";
	public static final String KEY_SIP_SERVER_DISABLE = "settings_disable_auto_server";
	public static final String KEY_FORCE_CUSTOM_SERVER = "settings_force_custom_server";
	public static final String KEY_OUTBOUND_PROXY = "settings_key_outbound_proxy";
	public static final String KEY_TRANSPORT = "settings_key_transport";
	public static final String KEY_SIP_PORT = "settings_key_sip_port";
	public static final String KEY_SAVE_LOGS_TO_FILE = "settings_key_save_calllogs_to_file";
	public static final String KEY_LOG_SENDER_EMAIL = "settings_key_log_sender_email";
	public static final String KEY_SIP_TUNNEL_PORT = "settings_key_sip_tunnel_port";
	public static final String KEY_SRC_NUM_CALLBACK = "settings_key_src_num_callback";
	public static final String KEY_CALLBACK_NUMBERS = "settings_key_callback_numbers";

	public static final String KEY_SIP_TUNNEL_REMOTE_PORT = "settings_key_sip_tunnel_remote_port";
	public static final String KEY_SIP_TUNNEL_LOCAL_IP = "settings_key_sip_tunnel_local_id";
	public static final String KEY_SIP_TUNNEL_REMOTE_IP = "settings_key_sip_tunnel_remote_ip";

	public static final String KEY_WEB_SERVER_URL = "web_server_url";
	public static final String KEY_PROVISIONING_SERVER_URL = "provisioning_server_url";

	public static final String KEY_SIP_PRESENCE_PUBLISH_METHOD = "settings_key_sip_presence_publish_method";

	public static final String KEY_STUN_MODE = "settings_key_stun_mode";
	public static final String KEY_STUN_SERVER = "settings_key_stun_server";
	public static final String KEY_ENABLED_ICE = "settings_key_enabled_ice";
	public static final String KEY_ENABLED_TURN = "settings_key_enabled_turn";
	public static final String KEY_TURN_SERVER = "settings_key_turn_server";
	public static final String KEY_TURN_REALM = "settings_key_turn_realm";
	public static final String KEY_TURN_USERNAME = "settings_key_turn_username";
	public static final String KEY_TURN_PASSWORD = "settings_key_turn_password";

	public static final String KEY_ERROR_REPORTS_INFO = "settings_key_complex_connection_info";
	public static final String KEY_VSL_LAST_SUCCESSFULL_CON = "settings_key_vsl_last_successfull_con";

	public static final String KEY_CONTACT_REWRITE = "settings_key_allow_contact_rewrite";
	public static final String KEY_DEFAULT_CALL = "settings_key_default_call";

	public static final String KEY_KEYTONES = "settings_key_keytones";
	public static final String KEY_VIBRATION = "settings_key_vibration";
	public static final String KEY_BLUETOOTH = "settings_key_bluetooth";

	public static final String KEY_AUDIO_BPS = "settings_key_audio_bitrate";
	public static final String KEY_AUDIO_BPS_ENABLE = "settings_key_audio_bitrate_enabled";
	public static final String KEY_VIDEO_BPS = "settings_key_video_bitrate";
	public static final String KEY_VIDEO_BPS_ENABLE = "settings_key_video_bitrate_enabled";
	public static final String KEY_VIDEO_RES = "settings_key_video_resolution";
	public static final String KEY_VIDEO_TABLET_FIX = "settings_key_video_tablet_fix";
	public static final String KEY_VIDEO_FPS = "settings_key_video_frame_rate";
	public static final String KEY_VIDEO_FRONT_CAMERA = "settings_key_video_front_camera";

	public static final String KEY_LOW_DATA_ENABLED = "settings_low_data_usage_enabled";

	public static final String KEY_EC = "settings_key_ec";

	public static final String KEY_RINGTONE = "settings_key_ringtone";
	public static final String KEY_RINGTONE_SMS = "settings_sms_key_ringtone";

	public static final String KEY_VOICEMAIL = "settings_key_voice";

	public static final String KEY_OPERATOR_CODE = "settings_key_operator_code";

	public static final String KEY_MESSAGE_TYPE = "settings_key_message_type";
	public static final String KEY_NATIVE_CALL_MODE = "settings_key_native_call_mode";

	public static final String KEY_REGISTRATION_NUMBER = "settings_key_registration_username";

	public static final String KEY_COUNTRY_CODE = "settings_key_country_code";
	public static final String KEY_COUNTRY_ISO = "settings_key_country_iso";

	public static final String KEY_REGION_ISO = "region_iso";

	public static final String KEY_ACTIVATION_CODE = "settings_key_activation_code";
	public static final String KEY_ACTIVATION_TIMESTAMP = "settings_key_activation_timestamp";
	public static final String KEY_ACTIVATION_PREFIX_URL = "settings_key_activation_prefix_url";
	public static final String KEY_ACTIVATION_PREFIX_URL_BACKUP = "settings_key_activation_prefix_url_backup";

	public static final String KEY_SMS_ACTIVATION_CODE = "settings_key_sms_activation_code";

	public static final String KEY_SMS_ACTIVATION_CODE_IS_READ = "settings_key_sms_activation_code_is_read";

	public static final String KEY_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";

	public static final String KEY_WAS_REGISTERED = "settings_key_was_registered";

	public static final String KEY_WAS_SMS_SENT = "settings_key_was_sms_send";

	public static final String KEY_PUSH_NOTIFICATIONS = "settings_key_push_notifications";
	public static final String KEY_POP_UP_NOTIFICATIONS = "settings_key_pop_up_notifications";

	public static final String KEY_ADVERTISEMENT_URL = "settings_key_advertisement_url";
	public static final String KEY_BALANCE_URL = "settings_key_balance_url";

	public static final String KEY_DTMF_MODE = "settings_key_dtmf_mode";

	public static final String KEY_NATIVE_CALLLOG = "settings_key_native_calllog";

	public static final String KEY_TYPE_PHOTO = "type_photo";

	public static final String KEY_STATUS_BAR_CUSTOM_TEXT = "settings_key_status_bar_custom_text";
	public static final String KEY_VOICEMAIL_SEND_EMAIL = "settings_voicemail_attachment_email";
	public static final String KEY_FACEBOOK_TOKEN = "settings_key_facebook_token";
	public static final String KEY_FACEBOOK_EXPIRES = "settings_key_facebook_expires";

	// Push notifications
	public static final String KEY_PUSH_REGISTRATION_ID = "settings_key_push_reg_id";
	public static final String KEY_FIRST_AVATAR_CHECK = "first_avatar_check";

	public static final String KEY_ACTIVATION_CODE_MD5 = "settings_key_activation_code_md5";
	public static final String KEY_ACTIVATION_CODE_MODE = "settings_key_activation_code_mode";

	public static final String KEY_CALL_THRU_ENABLE = "settings_key_callthru_enabled";
	public static final String KEY_CALL_THRU_NUMBER = "settings_key_callthru_number";
	public static final String KEY_LAST_NUMBER_FROM_DIALPAD = "settings_key_last_number_from_dialpad";

	public static final String KEY_FIRST_PAYMENT = "settings_key_first_payment";

	public static final String KEY_AUTOANSWER_AUDIO = "settings_key_auto_answer_audio";
	public static final String KEY_AUTOANSWER_VIDEO = "settings_key_auto_answer_video";

	public static final String KEY_USE_VIPPIE_RINGTONE = "settings_use_vippie_ringtone";
	public static final String KEY_USE_VIPPIE_RINGTONE_SMS = "settings_use_vippie_sms_ring";
	public static final String KEY_WAS_VOICEMAIL_CHECKED = "settings_voicemail_attachment_email_checked";
	public static final String KEY_VOICEMAIL_ENABLED = "settings_voicemail_enabled";

	public static final String KEY_INTRO_SHOWED = "was_intro";

	public static final String KEY_LAUNCH_COUNTER = "launch_counter";

	public static final String KEY_FIRST_LAUNCH_DATE = "key_first_launch_date";

	public static final String KEY_LAST_CONTACTS_VERIFY = "last_contacts_verify";

	public static final String KEY_MSISDN_PREFIX = "own_msisdn_prefix";

	public static final String KEY_FEEDBACK_REQUEST_SHOWN = "feedback_request_shown";

	public static final String KEY_ACTIVATED = "activated";

	public static final String KEY_CALLBACK = "settings_key_callback";

	public static final String KEY_CALL_PRIVACY_LAST_SEEN = "settings_key_call_privacy_last_seen";
	public static final String KEY_CALL_PRIVACY_PROFILE_PHOTO = "settings_key_call_privacy_profile_photo";
	public static final String KEY_CALL_PRIVACY_STATUS = "settings_key_call_privacy_status";
	public static final String KEY_READ_RECEIPTS_ENABLED = "settings_read_receipts_enabled";

	public static final String KEY_CONVERATION_TONES = "custom_notifications_conversation_tones";
	public static final String KEY_SHOW_REGISTRATION_ICON = "settings_key_show_registration_icon";

	public static final String KEY_SAVE_INCOMING_MEDIA = "settings_key_save_media";
	public static final String KEY_AUTODOWNLOAD_IMAGE = "settings_key_data_images";
	public static final String KEY_AUTODOWNLOAD_AUDIO = "settings_key_data_audio";
	public static final String KEY_AUTODOWNLOAD_VIDEO = "settings_key_data_videos";
	public static final String KEY_AUTODOWNLOAD_DOCUMENT = "settings_key_data_documents";

	public static final String KEY_SECURITY_TRANSPORT = "settings_key_call_security_mode";

	/**
	 * Default for the three privacy settings registered near the end of initDefaults; those
	 * settings hold this exact text until changed.
	 */
	public static final String TYPE_EVERYONE = "TYPE_EVERYONE";
	/*
		Currency format data
	*/
	public static final String KEY_CURRENCY_SYMBOL = "currency_symbol";
	public static final String KEY_CURRENCY_CODE = "currency_code";
	public static final String KEY_CURRENCY_ON_LEFT = "currency_on_left";
	public static final String KEY_CURRENCY_FRACTION_DIGITS = "currency_fraction_digits";

	public static final String KEY_CONTACTS_SYNC_ENABLE = "settings_key_contacts_sync_enable";

	public static final String KEY_RESELLER_DIALER_NAME = "reseller_dialer_name";

	/**
	 * The presence publish setting is STRING-typed, so these ints are compared as numbers only
	 * after the caller parses the stored text; the default 2 below is numerically equal to
	 * PRESENCE_PUBLISH_METHOD_AGENT.
	 */
	public static final int PRESENCE_PUBLISH_METHOD_AGENT = 2;

	public static final int PRESENCE_PUBLISH_METHOD_P2P = 3;

	public static final String DEFAULT_DISPLAY_NAME = "";
	/**
	 * Computed by a library call when the class is initialized, not a compile-time constant, so
	 * that library must be loadable before any SettingsEditor code runs.
	 */
	public static final String DEFAULT_TRANSPORT = Settings.Transport.getMode("TLS");
	public static final String DEFAULT_SECURITY_TRANSPORT = "0";
	public static final String DEFAULT_USER_NAME = "";
	public static final String DEFAULT_AUTH_USER_NAME = "";
	public static final String DEFAULT_PASSWORD = "";
	public static final String DEFAULT_MSISDN = "";
	public static final String DEFAULT_COUNTRY_CODE = "";
	public static final String DEFAULT_COUNTRY_ISO = "";
	public static final String DEFAULT_SMS_ACTIVATION_CODE = "";
	public static final boolean DEFAULT_SMS_ACTIVATION_CODE_IS_READ = true;
	public static final String DEFAULT_ACTIVATION_CODE = "";
	/**
	 * Stored in a STRING setting, so a never-set timestamp reads back as the text "0".
	 */
	public static final String DEFAULT_ACTIVATION_TIMESTAMP = "0";
	public static final String DEFAULT_OUTBOUND_PROXY = "";
	/**
	 * Given to a STRING-typed setting, so it is kept as the text "1".
	 */
	public static final int DEFAULT_STUN_MODE = 1;
	public static final String DEFAULT_STUN_SERVER = "";
	public static final boolean DEFAULT_ENABLED_ICE = true;
	public static final boolean DEFAULT_ENABLED_TURN = false;
	public static final String DEFAULT_TURN_SERVER = "";
	public static final String DEFAULT_TURN_REALM = "VoipTurn";
	public static final String DEFAULT_TURN_USERNAME = "test";
	public static final String DEFAULT_TURN_PASSWORD = "1234";
	public static final int DEFAULT_DEFAULT_CALL = 0;
	public static final boolean DEFAULT_KEYTONES = true;
	public static final boolean DEFAULT_VIBRATION = true;
	public static final boolean DEFAULT_BLUETOOTH = false;
	public static final boolean DEFAULT_LOW_DATA_USAGE = false;

	/**
	 * Both bitrate settings are STRING-typed, so these defaults live in the file as "32" and "512"
	 * and getValueInt on them parses that text.
	 */
	public static final int DEFAULT_AUDIO_BPS = 32;
	public static final int DEFAULT_VIDEO_BPS = 512;
	public static final String DEFAULT_VIDEO_RES = "0";
	public static final String DEFAULT_VIDEO_FPS = "0";
	public static final boolean DEFAULT_VIDEO_FRONT_CAMERA = true;
	public static final boolean DEFAULT_VIDEO_TABLET_FIX = false;
	public static final String DEFAULT_RINGTONE = "";
	public static final String DEFAULT_RINGTONE_SMS = "";
	public static final boolean DEFAULT_EC = true;
	public static final String DEFAULT_VOICEMAIL = "";
	public static final boolean DEFAULT_SAVE_INCOMING_MEDIA = true;

	public static final String DEFAULT_OPERATOR_CODE = "";
	public static final int DEFAULT_SIP_PRESENCE_PUBLISH_METHOD = 2;

	public static final int DEFAULT_DTMF_MODE = 0;
	public static final boolean DEFAULT_NATIVE_CALLLOG = false;

	public static final boolean DEFAULT_WAS_REGISTERED = false;

	public static final String DEFAULT_LAST_ACTIVATED_USERNAME = "settings_key_last_activated_username";
	/**
	 * Kept and returned as-is; this class performs no substitution of the @…@ tokens in the text.
	 */
	public static final String DEFAULT_KEY_BALANCE_URL = "https://www.billing.example/api/services.asmx/get_balance?username=@user@&password=@password@";
	public static final String DEFAULT_KEY_ADVERTISEMENT_URL = "";

	public static final String DEFAULT_FACEBOOK_TOKEN = "";
	public static final int DEFAULT_FACEBOOK_EXPIRES = 0;

	public static final boolean DEFAULT_WAS_SMS_SENT = false;

	public static final String DEFAULT_PUSH_REGISTRATION_ID = "";
	/**
	 * A boxed Boolean, unboxed when it is passed to the boolean Setting constructor in
	 * initDefaults.
	 */
	public static final Boolean DEFAULT_FIRST_AVATAR_CHECK = true;

	public static final String DEFAULT_ACTIVATION_CODE_MD5 = "";
	/**
	 * The negative value goes into an INT-typed setting, so it is written with putInt and read
	 * with getInt.
	 */
	public static final int DEFAULT_ACTIVATION_CODE_MODE = -1;

	public static final String DEFAULT_REGISTRATION_NUMBER_SENT = "";
	public static final String DEFAULT_REGISTRATION_COUNTRY_SENT = "";

	public static final boolean DEFAULT_CALL_THRU_VALUE = false;
	public static final String DEFAULT_CALL_THRU_NUMBER = "";
	public static final String DEFAULT_LAST_NUMBER_FROM_DIALPAD = "";
	public static final boolean DEFAULT_AUTOANSWER_AUDIO = false;
	public static final boolean DEFAULT_AUTOANSWER_VIDEO = false;
	public static final boolean DEFAULT_POP_UP_NOTIFICATIONS = false;
	public static final String DEFAULT_STATUS_BAR_CUSTOM_TEXT = "";

	public static final boolean DEFAULT_USE_VIPPIE_RINGTONE = true;
	public static final boolean DEFAULT_USE_VIPPIE_SMS_RING = true;
	public static final boolean DEFAULT_WAS_VOICEMAIL_CHECKED = false;
	public static final String DEFAULT_VOICEMAIL_SEND_EMAIL = "";
	public static final boolean DEFAULT_VOICEMAIL_ENABLED = true;

	public static final boolean DEFAULT_INTRO_SHOWED = false;
	public static final int DEFAULT_LAUNCH_COUNTER = 0;
	/**
	 * Currency defaults span all three types: symbol and code as STRING, fraction digits as INT
	 * (2), and side as BOOLEAN.
	 */
	public static final String DEFAULT_CURRENCY_SYMBOL = "$";
	public static final String DEFAULT_CURRENCY_CODE = "USD";
	public static final int DEFAULT_CURRENCY_FRACTION_DIGITS = 2;
	public static final boolean DEFAULT_CURRENCY_ON_LEFT = true;

	public static final String DEFAULT_LAST_CONTACTS_VERIFY = "";
	public static final String DEFAULT_MSISDN_PREFIX = "";

	public static final boolean DEFAULT_PUSH_NOTIFICATIONS = true;
	public static final boolean DEFAULT_FEEDBACK_REQUEST_SHOWN = false;
	public static final boolean DEFAULT_READ_RECEIPTS = true;

	public static final String DEFAULT_MY_PROFILE_ALC = "";
	public static final String DEFAULT_MY_PROFILE_EMAIL = "";
	
	
	/**
	 * Used only to resolve the package name and to open the SharedPreferences file; ringtone
	 * defaults use the constructor's context argument instead.
	 */
	private Context mContext = null;
	/**
	 * Profile file name, compared against SettingsProfileStorage.DEFAULT_FILENAME in getFileName
	 * and replaced by changeFilenameTo.
	 */
	private String mFileName = null;
	/**
	 * One entry per known key, filled once by initDefaults. Each map key equals its Setting's own
	 * key, and load and save iterate over this map, so a key not registered here is never read or
	 * written.
	 */
	private Map<String, Setting> mSettings;

	/**
	 * The four auto-download settings are STRING-typed and store these enum values as ordinal
	 * text: ordinal n becomes the string "n". Reordering the enum's constants therefore changes
	 * what already-stored numbers mean.
	 */
	public final static AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_IMAGE = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public final static AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_AUDIO = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public final static AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_VIDEO = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;
	public final static AutoDownloadPreference.Type DEFAULT_AUTODOWNLOAD_DOCUMENT = AutoDownloadPreference.Type.AUTODOWNLOAD_NEVER;

	/**
	 * Order matters. initDefaults must run first so that every key has a Setting before load
	 * overlays stored values; load only visits registered keys and ignores any other entries in
	 * the file.
	 */
	public SettingsEditor(Context context, String filename) {
		mContext = context;
		mFileName = filename;

		mSettings = new HashMap<String, SettingsEditor.Setting>();

		initDefaults(context, mSettings);

		load();
	}


	/**
	 * Writes every persisted entry through saveToPreferences, which applies asynchronously; the
	 * in-memory map is unaffected.
	 */
	public void commit() {
		save();
	}

	/**
	 * Rereads the file, discarding uncommitted changes to persisted entries. Memory-only entries
	 * keep their current values because load skips them.
	 */
	public void reload() {
		load();
	}

	/**
	 * Changes memory only, and it covers memory-only entries too; call commit afterwards if the
	 * defaults should also replace what is stored.
	 */
	public void resetToDefaults() {
		Collection<Setting> collection = mSettings.values();

		for(Setting setting : collection) {
			setting.reset();
		}
	}

	/**
	 * Returns null for an unregistered key. Otherwise it returns the live Setting from the map, so
	 * calling setValue on it changes this editor's state just as setSetting would.
	 */
	public Setting get(String key) {
		return mSettings.get(key);
	}

	/**
	 * Fails, returning false, when the key is unregistered or its type is not STRING. For example,
	 * KEY_SIP_PORT is STRING, so setSetting(KEY_SIP_PORT, "5070") succeeds while the int overload
	 * with 5070 returns false.
	 */
	public boolean setSetting(String key, String data) {
		Setting setting = mSettings.get(key);

		if (setting == null) {
			return false;
		}

		if (setting.getType() != Setting.Type.STRING)
			return false;

		setting.setValue(data);

		return true;
	}

	/**
	 * Accepts only INT entries such as KEY_TUNNEL_CURRENT or KEY_LAUNCH_COUNTER. Numeric-looking
	 * STRING entries such as KEY_AUDIO_BPS return false here and must be set with text.
	 */
	public boolean setSetting(String key, int data) {
		Setting setting = mSettings.get(key);

		if (setting == null) {
			return false;
		}

		if (setting.getType() != Setting.Type.INT)
			return false;

		setting.setValue(data);

		return true;
	}

	/**
	 * Accepts only BOOLEAN entries; the value is stored as the text "true" or "false".
	 */
	public boolean setSetting(String key, boolean data) {
		Setting setting = mSettings.get(key);

		if (setting == null) {
			return false;
		}

		if (setting.getType() != Setting.Type.BOOLEAN)
			return false;

		setting.setValue(data);

		return true;
	}

	/**
	 * For each persisted entry, reads the file value with the getter matching its type, defaulting
	 * to the Setting's own default. A key missing from the file therefore resets the in-memory
	 * value to its default rather than leaving it unchanged. SharedPreferences getters throw
	 * ClassCastException if a key exists in the file with a different type.
	 */
	public void loadFromPreferences(SharedPreferences sharedPreferences) {
		Collection<Setting> collection = mSettings.values();

		for(Setting setting : collection) {
			if (!setting.existsInPreferences()) {
				continue;
			}

			String key = setting.getKey();

			int type = setting.getType();

			// Only the three Type constants are handled; an entry with any other type tag is left
			// untouched.
			switch (type) {
				case Setting.Type.STRING:
					setting.setValue(sharedPreferences.getString(key, setting.getDefaultValue()));
					break;

				case Setting.Type.BOOLEAN:
					// The default text is parsed with Boolean.parseBoolean, so any text other than
					// "true" (ignoring case), including null, gives false.
					setting.setValue(sharedPreferences.getBoolean(key, setting.getDefaultValueBoolean()));
					break;

				case Setting.Type.INT:
					// The default text is parsed with Integer.parseInt here, so an INT entry whose
					// default is not decimal text would throw NumberFormatException.
					setting.setValue(sharedPreferences.getInt(key, setting.getDefaultValueInt()));
					break;
			}

		}
	}

	/**
	 * Mirrors loadFromPreferences. Persisted entries go into a single editor, memory-only entries
	 * are skipped, and each value is converted from its stored text with the putter matching its
	 * type.
	 */
	public void saveToPreferences(SharedPreferences sharedPreferences) {
		Collection<Setting> collection = mSettings.values();

		SharedPreferences.Editor editor = sharedPreferences.edit();

		for(Setting setting : collection) {
			if (!setting.existsInPreferences()) {
				continue;
			}

			String key = setting.getKey();

			int type = setting.getType();

			switch (type) {
				case Setting.Type.STRING:
					editor.putString(key, setting.getValue());
					break;

				case Setting.Type.BOOLEAN:
					editor.putBoolean(key, setting.getValueBoolean());
					break;

				case Setting.Type.INT:
					// getValueInt parses the current text, so an INT entry holding non-numeric
					// text throws NumberFormatException here and the whole save is abandoned
					// before apply.
					editor.putInt(key, setting.getValueInt());
					break;
			}
		}

		// apply updates the in-memory SharedPreferences at once and writes to disk in the
		// background, so commit does not wait for the file write.
		editor.apply();
	}

	/**
	 * Registers every known setting with its type and default. Re-registering a key would replace
	 * the earlier Setting, since this is a plain map put. The type chosen here, not the type of
	 * the default value, decides how the entry is stored.
	 */
	private static final void initDefaults(Context context, Map<String, Setting> settings) {
		settings.put(KEY_USER_NAME, new Setting(KEY_USER_NAME, Setting.Type.STRING, DEFAULT_USER_NAME));
		settings.put(KEY_PASSWORD, new Setting(KEY_PASSWORD, Setting.Type.STRING, DEFAULT_PASSWORD));
		settings.put(KEY_MSISDN, new Setting(KEY_MSISDN, Setting.Type.STRING, DEFAULT_MSISDN));
		// The four-argument constructors with false mark an entry as memory-only. Such values
		// never reach the file and are lost when this editor is discarded. Here that applies to
		// the SIP instance, reg id, was-registered, log sender email, the two Facebook entries,
		// was-SMS-sent, launch counter, first launch date, feedback shown, settings version and
		// "activated".
		settings.put(KEY_SIP_INSTANCE, new Setting(KEY_SIP_INSTANCE, Setting.Type.STRING, "", false));
		settings.put(KEY_REG_ID, new Setting(KEY_REG_ID, Setting.Type.INT, 0, false));
		settings.put(KEY_COUNTRY_CODE, new Setting(KEY_COUNTRY_CODE, Setting.Type.STRING, DEFAULT_COUNTRY_CODE));
		settings.put(KEY_COUNTRY_ISO, new Setting(KEY_COUNTRY_ISO, Setting.Type.STRING, DEFAULT_COUNTRY_ISO));
		settings.put(KEY_DISPLAY_NAME, new Setting(KEY_DISPLAY_NAME, Setting.Type.STRING, DEFAULT_DISPLAY_NAME));

		settings.put(KEY_SIP_SERVER, new Setting(KEY_SIP_SERVER, Setting.Type.STRING, ""));
		settings.put(KEY_SIP_SERVER_DISABLE, new Setting(KEY_SIP_SERVER_DISABLE, Setting.Type.BOOLEAN, false));
		settings.put(KEY_FORCE_CUSTOM_SERVER, new Setting(KEY_FORCE_CUSTOM_SERVER, Setting.Type.BOOLEAN, false));

		// The int 5060 is turned into the text "5060" by the constructor, but the type is STRING,
		// so the port is read and written with getString and putString. The two tunnel ports below
		// work the same way.
		settings.put(KEY_SIP_PORT, new Setting(KEY_SIP_PORT, Setting.Type.STRING, 5060));
		settings.put(KEY_SAVE_LOGS_TO_FILE, new Setting(KEY_SAVE_LOGS_TO_FILE, Setting.Type.BOOLEAN, false));

		settings.put(KEY_SIP_TUNNEL_PORT, new Setting(KEY_SIP_TUNNEL_PORT, Setting.Type.STRING, 1305));
		settings.put(KEY_SIP_TUNNEL_REMOTE_PORT, new Setting(KEY_SIP_TUNNEL_REMOTE_PORT, Setting.Type.STRING, 6060));
		settings.put(KEY_SIP_TUNNEL_LOCAL_IP, new Setting(KEY_SIP_TUNNEL_LOCAL_IP, Setting.Type.STRING, "tunnel.example"));
		settings.put(KEY_SIP_TUNNEL_REMOTE_IP, new Setting(KEY_SIP_TUNNEL_REMOTE_IP, Setting.Type.STRING, "tunnel.example"));

		settings.put(KEY_REGION_ISO, new Setting(KEY_REGION_ISO, Setting.Type.STRING, "GB"));


		settings.put(KEY_WEB_SERVER_URL, new Setting(KEY_WEB_SERVER_URL, Setting.Type.STRING, "https://rcs.webapi.example"));
		settings.put(KEY_PROVISIONING_SERVER_URL, new Setting(KEY_PROVISIONING_SERVER_URL, Setting.Type.STRING, "https://rcs.provider.example"));

		settings.put(KEY_TUNNEL_IDS, new Setting(KEY_TUNNEL_IDS, Setting.Type.STRING, ""));
		settings.put(KEY_TUNNEL_USE_NEXT, new Setting(KEY_TUNNEL_USE_NEXT, Setting.Type.BOOLEAN, false));
		// Unlike the ports, this is a real INT entry, written with putInt.
		settings.put(KEY_TUNNEL_CURRENT, new Setting(KEY_TUNNEL_CURRENT, Setting.Type.INT, 0));

		settings.put(KEY_ERROR_REPORTS_INFO, new Setting(KEY_ERROR_REPORTS_INFO, Setting.Type.STRING, ""));
		settings.put(KEY_VSL_LAST_SUCCESSFULL_CON, new Setting(KEY_VSL_LAST_SUCCESSFULL_CON, Setting.Type.STRING, ""));

		// A STRING entry with an int default, so the stored text is "2".
		settings.put(KEY_SIP_PRESENCE_PUBLISH_METHOD, new Setting(KEY_SIP_PRESENCE_PUBLISH_METHOD, Setting.Type.STRING, DEFAULT_SIP_PRESENCE_PUBLISH_METHOD));

		settings.put(KEY_AUTH_USER_NAME, new Setting(KEY_AUTH_USER_NAME, Setting.Type.STRING, DEFAULT_AUTH_USER_NAME));
		settings.put(KEY_OUTBOUND_PROXY, new Setting(KEY_OUTBOUND_PROXY, Setting.Type.STRING, DEFAULT_OUTBOUND_PROXY));

		settings.put(KEY_STUN_MODE, new Setting(KEY_STUN_MODE, Setting.Type.STRING, DEFAULT_STUN_MODE));
		settings.put(KEY_STUN_SERVER, new Setting(KEY_STUN_SERVER, Setting.Type.STRING, DEFAULT_STUN_SERVER));
		settings.put(KEY_ENABLED_ICE,
				new Setting(KEY_ENABLED_ICE, Setting.Type.BOOLEAN, DEFAULT_ENABLED_ICE));

		settings.put(KEY_ENABLED_TURN, new Setting(KEY_ENABLED_TURN, Setting.Type.BOOLEAN, DEFAULT_ENABLED_TURN));
		settings.put(KEY_TURN_SERVER, new Setting(KEY_TURN_SERVER, Setting.Type.STRING, DEFAULT_TURN_SERVER));
		settings.put(KEY_TURN_REALM, new Setting(KEY_TURN_REALM, Setting.Type.STRING, DEFAULT_TURN_REALM));
		settings.put(KEY_TURN_USERNAME, new Setting(KEY_TURN_USERNAME, Setting.Type.STRING, DEFAULT_TURN_USERNAME));
		settings.put(KEY_TURN_PASSWORD, new Setting(KEY_TURN_PASSWORD, Setting.Type.STRING, DEFAULT_TURN_PASSWORD));

		settings.put(KEY_CONTACT_REWRITE, new Setting(KEY_CONTACT_REWRITE, Setting.Type.BOOLEAN, DEFAULT_CONTACT_REWRITE));
		settings.put(KEY_DEFAULT_CALL, new Setting(KEY_DEFAULT_CALL, Setting.Type.STRING, DEFAULT_DEFAULT_CALL));

		settings.put(KEY_VIDEO_FRONT_CAMERA, new Setting(KEY_VIDEO_FRONT_CAMERA, Setting.Type.BOOLEAN, DEFAULT_VIDEO_FRONT_CAMERA));
		settings.put(KEY_VIDEO_TABLET_FIX, new Setting(KEY_VIDEO_TABLET_FIX, Setting.Type.BOOLEAN, DEFAULT_VIDEO_TABLET_FIX));
		settings.put(KEY_VIDEO_CAMERA_PREVIEW_FIX, new Setting(KEY_VIDEO_CAMERA_PREVIEW_FIX, Setting.Type.BOOLEAN, DEFAULT_VIDEO_CAMERA_PREVIEW_FIX));


		settings.put(KEY_AUDIO_BPS_ENABLE, new Setting(KEY_AUDIO_BPS_ENABLE, Setting.Type.BOOLEAN, false));
		settings.put(KEY_AUDIO_BPS, new Setting(KEY_AUDIO_BPS, Setting.Type.STRING, DEFAULT_AUDIO_BPS));

		settings.put(KEY_VIDEO_BPS_ENABLE, new Setting(KEY_VIDEO_BPS_ENABLE, Setting.Type.BOOLEAN, false));
		settings.put(KEY_VIDEO_BPS, new Setting(KEY_VIDEO_BPS, Setting.Type.STRING, DEFAULT_VIDEO_BPS));
		settings.put(KEY_VIDEO_RES, new Setting(KEY_VIDEO_RES, Setting.Type.STRING, DEFAULT_VIDEO_RES));
		settings.put(KEY_VIDEO_FPS, new Setting(KEY_VIDEO_FPS, Setting.Type.STRING, DEFAULT_VIDEO_FPS));

		settings.put(KEY_LOW_DATA_ENABLED, new Setting(KEY_LOW_DATA_ENABLED, Setting.Type.BOOLEAN, DEFAULT_LOW_DATA_USAGE));

		// Both ringtone defaults are read from the system when the editor is built, so they can
		// differ between devices and between constructions. If the system has no default, the
		// default is null, and a missing key and resetToDefaults both yield null.
		settings.put(KEY_RINGTONE, new Setting(KEY_RINGTONE, Setting.Type.STRING, getDefaultRingtone(context)));
		settings.put(KEY_RINGTONE_SMS, new Setting(KEY_RINGTONE_SMS, Setting.Type.STRING, getDefaultRingtoneSMS(context)));

		settings.put(KEY_KEYTONES, new Setting(KEY_KEYTONES, Setting.Type.BOOLEAN, DEFAULT_KEYTONES));
		settings.put(KEY_VIBRATION, new Setting(KEY_VIBRATION, Setting.Type.BOOLEAN, DEFAULT_VIBRATION));
		settings.put(KEY_BLUETOOTH, new Setting(KEY_BLUETOOTH, Setting.Type.BOOLEAN, DEFAULT_BLUETOOTH));

		settings.put(KEY_EC, new Setting(KEY_EC, Setting.Type.BOOLEAN, DEFAULT_EC));

		settings.put(KEY_VOICEMAIL, new Setting(KEY_VOICEMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL));
		settings.put(KEY_VOICEMAIL_ENABLED, new Setting(KEY_VOICEMAIL_ENABLED, Setting.Type.BOOLEAN, DEFAULT_VOICEMAIL_ENABLED));

		settings.put(KEY_TRANSPORT, new Setting(KEY_TRANSPORT, Setting.Type.STRING, DEFAULT_TRANSPORT));
		settings.put(KEY_SECURITY_TRANSPORT, new Setting(KEY_SECURITY_TRANSPORT, Setting.Type.STRING, DEFAULT_SECURITY_TRANSPORT));

		settings.put(KEY_MESSAGE_TYPE, new Setting(KEY_MESSAGE_TYPE, Setting.Type.STRING, DEFAULT_MESSAGE_TYPE));
		settings.put(KEY_NATIVE_CALL_MODE, new Setting(KEY_NATIVE_CALL_MODE, Setting.Type.STRING, DEFAULT_NATIVE_CALL_MODE));

		settings.put(KEY_SERVICE_AUTO_START, new Setting(KEY_SERVICE_AUTO_START, Setting.Type.BOOLEAN, DEFAULT_SERVICE_AUTO_START));

		settings.put(KEY_G729, new Setting(KEY_G729, Setting.Type.BOOLEAN, DEFAULT_G729));
		settings.put(KEY_G722_16000, new Setting(KEY_G722_16000, Setting.Type.BOOLEAN, DEFAULT_G722_16000));
		settings.put(KEY_PCMU_8000, new Setting(KEY_PCMU_8000, Setting.Type.BOOLEAN, DEFAULT_PCMU_8000));
		settings.put(KEY_PCMA_8000, new Setting(KEY_PCMA_8000, Setting.Type.BOOLEAN, DEFAULT_PCMA_8000));
		settings.put(KEY_SILK_8000, new Setting(KEY_SILK_8000, Setting.Type.BOOLEAN, DEFAULT_SILK_8000));
		settings.put(KEY_SILK_12000, new Setting(KEY_SILK_12000, Setting.Type.BOOLEAN, DEFAULT_SILK_12000));
		settings.put(KEY_SILK_16000, new Setting(KEY_SILK_16000, Setting.Type.BOOLEAN, DEFAULT_SILK_16000));
		settings.put(KEY_SILK_24000, new Setting(KEY_SILK_24000, Setting.Type.BOOLEAN, DEFAULT_SILK_24000));
		settings.put(KEY_GSM_8000, new Setting(KEY_GSM_8000, Setting.Type.BOOLEAN, DEFAULT_GSM_8000));
		settings.put(KEY_AMR_NB, new Setting(KEY_AMR_NB, Setting.Type.BOOLEAN, DEFAULT_AMR_NB_8000_1));
		settings.put(KEY_AMR_WB, new Setting(KEY_AMR_WB, Setting.Type.BOOLEAN, DEFAULT_AMR_WB_16000_1));
		settings.put(KEY_SPEEX_16000, new Setting(KEY_SPEEX_16000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_16000));
		settings.put(KEY_SPEEX_8000, new Setting(KEY_SPEEX_8000, Setting.Type.BOOLEAN, DEFAULT_SPEEX_8000));
		settings.put(KEY_ILBC_8000, new Setting(KEY_ILBC_8000, Setting.Type.BOOLEAN, DEFAULT_ILBC_8000));
		// Video codecs
		settings.put(KEY_H264_1, new Setting(KEY_H264_1, Setting.Type.BOOLEAN, DEFAULT_H264_1));
		settings.put(KEY_H264_2, new Setting(KEY_H264_2, Setting.Type.BOOLEAN, DEFAULT_H264_2));
		settings.put(KEY_H263_1998_90000, new Setting(KEY_H263_1998_90000, Setting.Type.BOOLEAN, DEFAULT_H263_1998_90000));
		settings.put(KEY_H263_90000, new Setting(KEY_H263_90000, Setting.Type.BOOLEAN, DEFAULT_H263_90000));

		settings.put(KEY_ACTIVATION_CODE, new Setting(KEY_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_ACTIVATION_CODE));

		settings.put(KEY_SMS_ACTIVATION_CODE, new Setting(KEY_SMS_ACTIVATION_CODE, Setting.Type.STRING, DEFAULT_SMS_ACTIVATION_CODE));
		settings.put(KEY_SMS_ACTIVATION_CODE_IS_READ, new Setting(KEY_SMS_ACTIVATION_CODE_IS_READ, Setting.Type.BOOLEAN, DEFAULT_SMS_ACTIVATION_CODE_IS_READ));
		settings.put(KEY_OPERATOR_CODE, new Setting(KEY_OPERATOR_CODE, Setting.Type.STRING, DEFAULT_OPERATOR_CODE));

		settings.put(KEY_ACTIVATION_TIMESTAMP, new Setting(KEY_ACTIVATION_TIMESTAMP, Setting.Type.STRING, DEFAULT_ACTIVATION_TIMESTAMP));

		settings.put(KEY_ACTIVATION_PREFIX_URL, new Setting(KEY_ACTIVATION_PREFIX_URL, Setting.Type.STRING, ""));
		settings.put(KEY_ACTIVATION_PREFIX_URL_BACKUP, new Setting(KEY_ACTIVATION_PREFIX_URL_BACKUP, Setting.Type.STRING, ""));

		settings.put(KEY_DTMF_MODE, new Setting(KEY_DTMF_MODE, Setting.Type.STRING, DEFAULT_DTMF_MODE));

		settings.put(KEY_NATIVE_CALLLOG, new Setting(KEY_NATIVE_CALLLOG, Setting.Type.BOOLEAN, false));

		settings.put(KEY_WAS_REGISTERED, new Setting(KEY_WAS_REGISTERED, Setting.Type.BOOLEAN, DEFAULT_WAS_REGISTERED, false));
		// Defaults to true, unlike most flags here, so a fresh install reads it as true until
		// something stores false.
		settings.put(KEY_FIRST_PAYMENT, new Setting(KEY_FIRST_PAYMENT, Setting.Type.BOOLEAN, true));
		settings.put(KEY_LAST_ACTIVATED_USERNAME, new Setting(KEY_LAST_ACTIVATED_USERNAME, Setting.Type.STRING, DEFAULT_LAST_ACTIVATED_USERNAME));


		settings.put(KEY_ADVERTISEMENT_URL, new Setting(KEY_ADVERTISEMENT_URL, Setting.Type.STRING, DEFAULT_KEY_ADVERTISEMENT_URL));
		settings.put(KEY_BALANCE_URL, new Setting(KEY_BALANCE_URL, Setting.Type.STRING, DEFAULT_KEY_BALANCE_URL));

		settings.put(KEY_LOG_SENDER_EMAIL, new Setting(KEY_LOG_SENDER_EMAIL, Setting.Type.STRING, "", false));

		settings.put(KEY_FIRST_AVATAR_CHECK, new Setting(KEY_FIRST_AVATAR_CHECK, Setting.Type.BOOLEAN, DEFAULT_FIRST_AVATAR_CHECK));

		settings.put(KEY_MSISDN_PREFIX, new Setting(KEY_MSISDN_PREFIX, Setting.Type.STRING, DEFAULT_MSISDN_PREFIX));

		settings.put(KEY_CALL_THRU_ENABLE, new Setting(KEY_CALL_THRU_ENABLE, Setting.Type.BOOLEAN, DEFAULT_CALL_THRU_VALUE));
		settings.put(KEY_CALL_THRU_NUMBER, new Setting(KEY_CALL_THRU_NUMBER, Setting.Type.STRING, DEFAULT_CALL_THRU_NUMBER));
		settings.put(KEY_LAST_NUMBER_FROM_DIALPAD, new Setting(KEY_LAST_NUMBER_FROM_DIALPAD, Setting.Type.STRING, DEFAULT_LAST_NUMBER_FROM_DIALPAD));


		// Stored as the INT ordinal of an enum constant, so the number only stays meaningful while
		// that enum's order is unchanged.
		settings.put(KEY_TYPE_PHOTO, new Setting(KEY_TYPE_PHOTO, Setting.Type.INT, VersionManager.TYPE_PHOTO.ordinal()));

		settings.put(KEY_AUTOANSWER_AUDIO, new Setting(KEY_AUTOANSWER_AUDIO, Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_AUDIO));
		settings.put(KEY_AUTOANSWER_VIDEO, new Setting(KEY_AUTOANSWER_VIDEO, Setting.Type.BOOLEAN, DEFAULT_AUTOANSWER_VIDEO));

		settings.put(KEY_STATUS_BAR_CUSTOM_TEXT, new Setting(KEY_STATUS_BAR_CUSTOM_TEXT, Setting.Type.STRING, DEFAULT_STATUS_BAR_CUSTOM_TEXT));

		settings.put(KEY_VOICEMAIL_SEND_EMAIL, new Setting(KEY_VOICEMAIL_SEND_EMAIL, Setting.Type.STRING, DEFAULT_VOICEMAIL_SEND_EMAIL));

		settings.put(KEY_FACEBOOK_TOKEN, new Setting(KEY_FACEBOOK_TOKEN, Setting.Type.STRING, DEFAULT_FACEBOOK_TOKEN, false));
		// A STRING entry given an int default, so it holds "0" as text; it is also memory-only.
		settings.put(KEY_FACEBOOK_EXPIRES, new Setting(KEY_FACEBOOK_EXPIRES, Setting.Type.STRING, DEFAULT_FACEBOOK_EXPIRES, false));

		settings.put(KEY_WAS_SMS_SENT, new Setting(KEY_WAS_SMS_SENT, Setting.Type.BOOLEAN, DEFAULT_WAS_SMS_SENT, false));

		settings.put(KEY_PUSH_NOTIFICATIONS, new Setting(KEY_PUSH_NOTIFICATIONS, Setting.Type.BOOLEAN, DEFAULT_PUSH_NOTIFICATIONS));
		settings.put(KEY_POP_UP_NOTIFICATIONS, new Setting(KEY_POP_UP_NOTIFICATIONS, Setting.Type.BOOLEAN, DEFAULT_POP_UP_NOTIFICATIONS));

		settings.put(KEY_PUSH_REGISTRATION_ID, new Setting(KEY_PUSH_REGISTRATION_ID, Setting.Type.STRING, DEFAULT_PUSH_REGISTRATION_ID));

		settings.put(KEY_LAST_CONTACTS_VERIFY, new Setting(KEY_LAST_CONTACTS_VERIFY, Setting.Type.STRING, DEFAULT_LAST_CONTACTS_VERIFY));

		settings.put(KEY_ACTIVATION_CODE_MD5, new Setting(KEY_ACTIVATION_CODE_MD5, Setting.Type.STRING, DEFAULT_ACTIVATION_CODE_MD5));
		// The INT type lets the -1 default round-trip through putInt and getInt.
		settings.put(KEY_ACTIVATION_CODE_MODE, new Setting(KEY_ACTIVATION_CODE_MODE, Setting.Type.INT, DEFAULT_ACTIVATION_CODE_MODE));

		settings.put(KEY_REGISTRATION_NUMBER, new Setting(KEY_REGISTRATION_NUMBER, Setting.Type.STRING, ""));

		settings.put(KEY_USE_VIPPIE_RINGTONE, new Setting(KEY_USE_VIPPIE_RINGTONE, Setting.Type.BOOLEAN, DEFAULT_USE_VIPPIE_RINGTONE));
		settings.put(KEY_USE_VIPPIE_RINGTONE_SMS, new Setting(KEY_USE_VIPPIE_RINGTONE_SMS, Setting.Type.BOOLEAN, DEFAULT_USE_VIPPIE_SMS_RING));

		settings.put(KEY_WAS_VOICEMAIL_CHECKED, new Setting(KEY_WAS_VOICEMAIL_CHECKED, Setting.Type.BOOLEAN, DEFAULT_WAS_VOICEMAIL_CHECKED));

		settings.put(KEY_INTRO_SHOWED, new Setting(KEY_INTRO_SHOWED, Setting.Type.BOOLEAN, DEFAULT_INTRO_SHOWED));
		// Memory-only and INT, so the counter restarts at 0 with each new editor regardless of
		// what was counted before.
		settings.put(KEY_LAUNCH_COUNTER, new Setting(KEY_LAUNCH_COUNTER, Setting.Type.INT, DEFAULT_LAUNCH_COUNTER, false));

		// Memory-only STRING whose default is the text "0".
		settings.put(KEY_FIRST_LAUNCH_DATE, new Setting(KEY_FIRST_LAUNCH_DATE, Setting.Type.STRING, "0", false));

		settings.put(KEY_FEEDBACK_REQUEST_SHOWN, new Setting(KEY_FEEDBACK_REQUEST_SHOWN, Setting.Type.BOOLEAN, DEFAULT_FEEDBACK_REQUEST_SHOWN, false));

		settings.put(KEY_SETTINGS_VERSION_CODE, new Setting(KEY_SETTINGS_VERSION_CODE, Setting.Type.INT, DEFAULT_SETTINGS_VERSION_CODE, false));

		// The literal here is the same text as KEY_ACTIVATED, so get(KEY_ACTIVATED) finds this
		// entry.
		settings.put("activated", new Setting("activated", Setting.Type.BOOLEAN, false, false));

		settings.put(KEY_TURN_FROM_API_DISABLED, new Setting(KEY_TURN_FROM_API_DISABLED, Setting.Type.BOOLEAN, false));
		settings.put(KEY_FORCED_TURN, new Setting(KEY_FORCED_TURN, Setting.Type.BOOLEAN, false));


		settings.put(KEY_CURRENCY_SYMBOL, new Setting(KEY_CURRENCY_SYMBOL, Setting.Type.STRING, DEFAULT_CURRENCY_SYMBOL));
		settings.put(KEY_CURRENCY_CODE, new Setting(KEY_CURRENCY_CODE, Setting.Type.STRING, DEFAULT_CURRENCY_CODE));
		settings.put(KEY_SHOW_REGISTRATION_ICON, new Setting(KEY_SHOW_REGISTRATION_ICON, Setting.Type.BOOLEAN, false));


		settings.put(KEY_CURRENCY_ON_LEFT, new Setting(KEY_CURRENCY_ON_LEFT, Setting.Type.BOOLEAN, DEFAULT_CURRENCY_ON_LEFT));
		settings.put(KEY_CURRENCY_FRACTION_DIGITS, new Setting(KEY_CURRENCY_FRACTION_DIGITS, Setting.Type.INT, DEFAULT_CURRENCY_FRACTION_DIGITS));

		settings.put(KEY_HAS_REFERRED, new Setting(KEY_HAS_REFERRED, Setting.Type.BOOLEAN, false));

		settings.put(KEY_CONVERATION_TONES, new Setting(KEY_CONVERATION_TONES, Setting.Type.BOOLEAN, true));

		settings.put(KEY_CALLBACK, new Setting(KEY_CALLBACK, Setting.Type.BOOLEAN, true));

		settings.put(KEY_CALL_PRIVACY_LAST_SEEN, new Setting(KEY_CALL_PRIVACY_LAST_SEEN, Setting.Type.STRING, TYPE_EVERYONE));
		settings.put(KEY_CALL_PRIVACY_PROFILE_PHOTO, new Setting(KEY_CALL_PRIVACY_PROFILE_PHOTO, Setting.Type.STRING, TYPE_EVERYONE));
		settings.put(KEY_CALL_PRIVACY_STATUS, new Setting(KEY_CALL_PRIVACY_STATUS, Setting.Type.STRING, TYPE_EVERYONE));

		settings.put(KEY_READ_RECEIPTS_ENABLED, new Setting(KEY_READ_RECEIPTS_ENABLED, Setting.Type.BOOLEAN, true));

		settings.put(KEY_SAVE_INCOMING_MEDIA, new Setting(KEY_SAVE_INCOMING_MEDIA, Setting.Type.BOOLEAN, DEFAULT_SAVE_INCOMING_MEDIA));
		// Integer.toString of the default's ordinal becomes the text default, which makes these
		// STRING entries rather than INT.
		settings.put(KEY_AUTODOWNLOAD_IMAGE, new Setting(KEY_AUTODOWNLOAD_IMAGE, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_IMAGE.ordinal())));
		settings.put(KEY_AUTODOWNLOAD_AUDIO, new Setting(KEY_AUTODOWNLOAD_AUDIO, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_AUDIO.ordinal())));
		settings.put(KEY_AUTODOWNLOAD_VIDEO, new Setting(KEY_AUTODOWNLOAD_VIDEO, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_VIDEO.ordinal())));
		settings.put(KEY_AUTODOWNLOAD_DOCUMENT, new Setting(KEY_AUTODOWNLOAD_DOCUMENT, Setting.Type.STRING, Integer.toString(DEFAULT_AUTODOWNLOAD_DOCUMENT.ordinal())));

		settings.put(KEY_CONTACTS_SYNC_ENABLE, new Setting(KEY_CONTACTS_SYNC_ENABLE, Setting.Type.BOOLEAN, false));

		settings.put(KEY_RESELLER_DIALER_NAME, new Setting(KEY_RESELLER_DIALER_NAME, Setting.Type.STRING, "vippie"));

		settings.put(KEY_SRC_NUM_CALLBACK, new Setting(KEY_SRC_NUM_CALLBACK, Setting.Type.STRING, ""));
		settings.put(KEY_CALLBACK_NUMBERS, new Setting(KEY_CALLBACK_NUMBERS, Setting.Type.STRING, ""));

	}

	/**
	 * The file the settings are kept in: the default SharedPreferences for the default profile, the
	 * profile's own file for any other.
	 */
	public String getFileName() {
		// For example, a package named p maps the default profile to the file p_preferences, the
		// name Android uses for an app's default preference file; any other profile name is used
		// directly as the file name.
		return SettingsProfileStorage.DEFAULT_FILENAME.equals(mFileName) ? mContext.getPackageName() + "_preferences" : mFileName;
	}

	/**
	 * The SharedPreferences of that file.
	 */
	public SharedPreferences getSharedPreferences() {
		// Opens the file in MODE_PRIVATE. The name is resolved again on every call, so after
		// changeFilenameTo this returns the new file.
		return mContext.getSharedPreferences(getFileName(), Context.MODE_PRIVATE);
	}

	/**
	 * Always reads from the file currently named by mFileName.
	 */
	private void load() {
		SharedPreferences sharedPreferences = getSharedPreferences();

		loadFromPreferences(sharedPreferences);
	}

	/**
	 * Always writes to the file currently named by mFileName.
	 */
	private void save() {
		SharedPreferences sharedPreferences = getSharedPreferences();

		saveToPreferences(sharedPreferences);
	}

	/**
	 * Asks RingtoneManager for the actual default phone ringtone and returns its URI as text, or
	 * null when no default is set.
	 */
	static String getDefaultRingtone(Context context) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

		if (uri == null) {
			return null;
		}

		return uri.toString();
	}

	/**
	 * Same as getDefaultRingtone but for the notification sound, which is used as the SMS ringtone
	 * default.
	 */
	static String getDefaultRingtoneSMS(Context context) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

		if (uri == null) {
			return null;
		}

		return uri.toString();
	}

	/**
	 * Stores the name and then reloads, which overwrites uncommitted changes to persisted keys. A
	 * profile whose file does not exist yet starts as a copy of the current settings.
	 */
	public void changeFilenameTo(String name) {
		mFileName = name;

		// An empty map from getAll means the file holds no keys yet. In that case the current
		// in-memory values, including any unsaved edits, are written to the new file, so the
		// reload that follows reads them straight back.
		if (getSharedPreferences().getAll().isEmpty()) {
			save();
		}
		// After this, persisted entries reflect the new file and memory-only entries keep their
		// previous values.
		load(); // Reload
	}


	/**
	 * One setting. Its key, type tag, default and current value are all kept as text, and the
	 * typed getters parse on demand, so conversion errors surface only when a value is read as int
	 * or boolean.
	 */
	public static class Setting {

		/**
		 * Plain int tags rather than an enum. The load and save switches act only on these three
		 * values.
		 */
		public static class Type {
			public static final int STRING = 1;
			public static final int BOOLEAN = 2;
			public static final int INT = 3;

		}

		/**
		 * Fixed at construction; reset copies it back into mValue.
		 */
		private String mDefaultValue;
		private String mKey;
		/**
		 * Current value as text: "true"/"false" for BOOLEAN, decimal digits for INT, and anything,
		 * including null, for STRING.
		 */
		private String mValue;
		private int mType;
		// When false the setting is kept in memory only and never loaded from or saved to preferences
		private boolean mExistsInPreferences = true;

		/**
		 * The boolean and int overloads only convert the default to text with String.valueOf (true
		 * gives "true", 5060 gives "5060"). The type argument alone decides how the entry is
		 * stored.
		 */
		Setting(String key, int type, boolean value) {
			init(key, type, String.valueOf(value));
		}


		Setting(String key, int type, int value) {
			init(key, type, String.valueOf(value));
		}

		Setting(String key, int type, String value) {
			init(key, type, value);
		}

		/**
		 * These overloads behave like the three-argument ones and then set the persistence flag;
		 * passing false makes load and save skip the entry.
		 */
		Setting(String key, int type, boolean value, boolean existsInPreferences) {
			init(key, type, String.valueOf(value));

			mExistsInPreferences = existsInPreferences;
		}

		Setting(String key, int type, int value, boolean existsInPreferences) {
			init(key, type, String.valueOf(value));

			mExistsInPreferences = existsInPreferences;
		}

		Setting(String key, int type, String value, boolean existsInPreferences) {
			init(key, type, value);

			mExistsInPreferences = existsInPreferences;
		}

		public int getType() {
			return mType;
		}

		public String getKey() {
			return mKey;
		}

		public String getDefaultValue() {
			return mDefaultValue;
		}

		/**
		 * Boolean.parseBoolean returns true only for the text "true" ignoring case; anything else,
		 * including null, gives false.
		 */
		public boolean getDefaultValueBoolean() {
			return Boolean.parseBoolean(mDefaultValue);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for null or non-decimal text, for example
		 * the STRING default "tunnel.example".
		 */
		public int getDefaultValueInt() {
			return Integer.parseInt(mDefaultValue);
		}

		/**
		 * Accepts any text regardless of the type tag. setSetting is what checks the type, so
		 * calling this directly can put non-numeric text into an INT entry, which makes a later
		 * getValueInt or save throw.
		 */
		public void setValue(String value) {
			mValue = value;
		}

		/**
		 * Stores "true" or "false", so getValueBoolean returns the same value.
		 */
		public void setValue(boolean value) {
			mValue = String.valueOf(value);
		}

		/**
		 * Stores decimal text, so getValueInt returns the same number; -1 becomes "-1".
		 */
		public void setValue(int value) {
			mValue = String.valueOf(value);
		}

		public String getValue() {
			return mValue;
		}

		public boolean getValueBoolean() {
			return Boolean.parseBoolean(mValue);
		}

		/**
		 * Parses on every call; see getDefaultValueInt for the failure case.
		 */
		public int getValueInt() {
			return Integer.parseInt(mValue);
		}

		public boolean existsInPreferences() {
			return mExistsInPreferences;
		}

		/**
		 * Shares the default String reference; since Strings are immutable, later setValue calls
		 * cannot change the default.
		 */
		public void reset() {
			mValue = mDefaultValue;
		}

		/**
		 * The value starts equal to the default, so a Setting never loaded from a file reads as
		 * its default.
		 */
		private void init(String key, int type, String defaultValue) {
			mKey = key;
			mType = type;
			mDefaultValue = defaultValue;
			mValue = mDefaultValue;
		}
	}	
}
