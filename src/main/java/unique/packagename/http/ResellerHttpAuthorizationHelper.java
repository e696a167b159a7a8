/*
 * Derives strings from the stored credentials and settings. These are the user name joined by a
 * colon to the password's SHA-1 hex, that hash alone, and a user agent of dialer name, ";and;" and
 * app version.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class ResellerHttpAuthorizationHelper {
	public static String getResellerAuthorizationString() {
		String result = null;
		AndroidSettings settings = VippieApplication.getSettings();
		String userName = settings.getUserName();
		String password = settings.getPassword();
		result = userName + ":" + getSHA1HashedString(password);
		return result;
	}

	public static String getHashedPassword() {
		String result = null;
		AndroidSettings settings = VippieApplication.getSettings();
		String password = settings.getPassword();
		result = getSHA1HashedString(password);
		return result;
	}

	public static String getDialerUserAgent() {
		AndroidSettings settings = VippieApplication.getSettings();
		String result = settings.getResellerDialerName() + ";and;" + VippieApplication.getAppVersion();
		return result;
	}
	
	/**
	 * Hashes the UTF-8 bytes of the input with SHA-1 and writes each of the 20 digest bytes as two
	 * hex digits, lowercased, giving 40 characters; byte 0x0A becomes "0a". Failures are logged
	 * and return the empty string, and a null input throws.
	 */
	public static String getSHA1HashedString(String masterKey) {
		MessageDigest digest;
		byte[] bytes;
		String result = "";
		try {
			digest = MessageDigest.getInstance("SHA-1");
			bytes = digest.digest(masterKey.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			result = sb.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		return result;
	}
}
