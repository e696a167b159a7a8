/*
 * Extracts a numeric activation code from SMS text that contains a fixed prefix phrase, and keeps
 * activation-related values in the app settings. getActivationCode parses a message body and
 * returns the code only when the MD5 of the whole body differs from the one stored last time, so
 * the same message yields a code once. readActivationCodeFromInbox instead queries the SMS inbox
 * for the newest matching message, with no MD5 check. The remaining static methods read and write
 * the stored code, that MD5 and the input-mode flag.
 */
package unique.packagename.activation;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

public class ActivationCodeFromSms {

	/**
	 * Group 1 captures the digits after the phrase and one space, so "Hi, <phrase> 4821 thanks"
	 * yields "4821". Because `.` does not cross line breaks, the phrase and the digits must be on
	 * the same line.
	 */
	private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile(String.format(".*%s ([0-9]+).*", "Your ExampleTalk code is:"));

	public static String INPUT_ACTIVATION_CODE_MODE = "sourceOfActiviationCode";

	/**
	 * Values for the mode stored by setInputActivationCodeMode and read back by
	 * getInputActivationCodeMode.
	 */
	public static int SMS_ACTIVATION_CODE = 1;
	public static int MANUAL_ACTIVATION_CODE = 2;

	/**
	 * Returns null when no code is found or when this exact body was seen before. A new body's MD5
	 * is stored before the code is returned, so a second call with the same text returns null.
	 */
	public static String getActivationCode(String body) {
		String activationCode = parseActivationCode(body);
		if (activationCode != null && !activationCode.equals("")) {
			// The hash covers the whole body, not just the code, so two differently worded
			// messages with the same code both count as new.
			String newMDF5 = StringUtils.md5(body);
			String oldMDF5 = loadOldMd5FromSetting();
			if (!newMDF5.equals(oldMDF5)) {
				Log.d(String.format("Activation code is new. Store MD5 to settings: %s", newMDF5));
				storeMd5ToSetting(newMDF5);
				return activationCode;
			} else {
				Log.d(String.format("Activation code is old. Current MD5 from settings: %s", oldMDF5));
			}
		}

		return null;
	}

	private static String parseActivationCode(String body) {
		Matcher m = ACTIVATION_CODE_PATTERN.matcher(body);
		if (m.find() && m.groupCount() == 1) {
			String smsCode = m.group(1);
			Log.d("Found the pattern in SMS");
			return smsCode;
		}

		Log.d(String.format("Not found the pattern in SMS, whole body: %s, groups: %s", body, m.groupCount()));

		return null;
	}

	public String readActivationCodeFromInbox(Activity activity) {
		Log.d("readActivationCodeFromInbox");

		String result = null;
		String[] projection = new String[]{ "body" };
		Uri inboxURI = Uri.parse("content://sms/inbox");
		// The LIKE filter narrows the inbox rows to bodies containing the prefix phrase, and "date
		// desc" puts the newest first.
		String where = "body like '%" + "Your ExampleTalk code is:" + "%'";

		ContentResolver cr = activity.getContentResolver();

		Cursor cur = cr.query(inboxURI, projection, where, null, "date desc");

		// Only the first, newest row is parsed. If it holds no parseable code, the result is null
		// even when older rows would match.
		if (cur != null && cur.moveToFirst()) {
			String body = cur.getString(0);
			result = parseActivationCode(body);
		} else {
			Log.w(String.format("Not found SMS with activation code for contact: %s", "ExampleTalk"));
		}

		return result;
	}

	public static void storeActivationCode(String activationCode) {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		settingsEditor.get("settings_key_activation_code").setValue(activationCode);
		settingsEditor.commit();
	}

	private static String loadOldMd5FromSetting() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		return settingsEditor.get("settings_key_activation_code_md5").getValue();
	}

	private static void storeMd5ToSetting(String md5) {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		settingsEditor.get("settings_key_activation_code_md5").setValue(md5);
		settingsEditor.commit();
	}

	public static int getInputActivationCodeMode() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();

		return settingsEditor.get("settings_key_activation_code_mode").getValueInt();
	}

	public static void setInputActivationCodeMode(int mode) {
		// clear the stored activation code
		storeActivationCode("");

		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		settingsEditor.get("settings_key_activation_code_mode").setValue(mode);
		settingsEditor.commit();
	}
}
