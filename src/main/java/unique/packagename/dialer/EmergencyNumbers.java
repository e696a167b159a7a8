/*
 * Decides whether a dialed number is an emergency number, first against a fixed list and then
 * against libphonenumber's short-number data for the stored country.
 */
package unique.packagename.dialer;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.ShortNumberInfo;

import java.util.Locale;

import unique.packagename.VippieApplication;

/**
 * Tells the emergency numbers, which the dialer hands to the phone's own dialer instead of calling
 * them over the app.
 */
public class EmergencyNumbers {

	/**
	 * Emergency numbers on every GSM phone, whatever the country.
	 */
	private static final String[] GSM_EMERGENCY_NUMBERS = {"112", "911"};

	/**
	 * True for 112 and 911, and for the emergency numbers of the user's country (e.g. 999 in GB,
	 * 000 in AU) as libphonenumber knows them. Spaces, dashes and brackets are ignored.
	 */
	public static boolean isEmergencyNumner(String number) {
		if (number == null) {
			return false;
		}
		// Whitespace, dashes, dots and brackets are stripped, so "1-1-2" and "(112)" both become
		// "112". A plus sign or letters stay in and make the fixed match fail.
		String digits = number.replaceAll("[\\s\\-.()]", "");
		for (String emergencyNumber : GSM_EMERGENCY_NUMBERS) {
			if (emergencyNumber.equals(digits)) {
				return true;
			}
		}
		String iso = VippieApplication.getSettings().getCoutryIso();
		// Without a stored country, only the fixed numbers count.
		if (TextUtils.isEmpty(iso)) {
			return false;
		}
		// libphonenumber expects an upper-case region code; Locale.ROOT avoids locale-specific
		// case rules.
		return ShortNumberInfo.getInstance().isEmergencyNumber(digits, iso.toUpperCase(Locale.ROOT));
	}
}
