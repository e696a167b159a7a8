/*
 * Static helpers that judge whether text looks like a phone number and find the country a dialled
 * number belongs to. findCountry removes the international prefix found by PhoneNumberVippie and
 * parses the rest with libphonenumber as "+digits" under the unknown region. If that names no
 * region, it falls back to the main region of the calling code. Registration normalisation goes
 * through RegistrationFragment, so both paths give the same result.
 */
package unique.packagename.registration;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Phone number checks for registration, the dialer and contact search, on top of libphonenumber.
 */
public class PhoneNumberUtil {

    /**
     * Spaces, dashes, dots and brackets that people type between the digits of a number.
     */
    private static final String NUMBER_SEPARATORS = "[\\s\\-.()]";

    /**
     * libphonenumber's code for "no region"; parsing with it accepts only numbers that start with
     * "+", which is why findCountry adds one.
     */
    private static final String UNKNOWN_REGION = "ZZ";

    /**
     * A number is an optional leading "+" followed by digits only, once the separators are
     * dropped. For example "+48 (600) 100-200" is a number and "alice" or "+" are not.
     */
    public static boolean isPhoneNumber(String text) {
        if (text == null) {
            return false;
        }
        // E.g. "+48 (600) 100-200" becomes "+48600100200", which matches; a "+" anywhere but first
        // makes the match fail.
        return text.replaceAll(NUMBER_SEPARATORS, "").matches("\\+?\\d+");
    }

    /**
     * Same normalisation as the number registration screen: digits only, the international or
     * national prefix resolved against the country code, and a leading country code removed
     * except for the countries that keep it.
     */
    public static String normalizeRawNumberForRegistration(String number, String countryCode) {
        return RegistrationFragment.normalizeRawNumber(number, countryCode);
    }

    /**
     * The country of a number typed with an international prefix ("+", "00" or "011"). A number
     * without such a prefix, or one that can not be parsed, gives null.
     */
    public static Country findCountry(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String normalized = PhoneNumberVippie.normalize(number);
        // The prefix is cut off and "+" is put in its place, so "00" followed by "48600100200" is
        // parsed as "+48600100200".
        String prefix = PhoneNumberVippie.getPrefix(normalized);
        if (prefix.isEmpty()) {
            return null;
        }
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse("+" + normalized.substring(prefix.length()), UNKNOWN_REGION);
            String iso = util.getRegionCodeForNumber(parsed);
            if (iso == null) {
                // An incomplete number still tells its country code; the main region of that
                // code stands for it.
                iso = util.getRegionCodeForCountryCode(parsed.getCountryCode());
            }
            // Neither lookup named a region, so there is no Country to return.
            if (iso == null || UNKNOWN_REGION.equals(iso)) {
                return null;
            }
            return new Country(iso, parsed.getCountryCode());
        } catch (Exception e) {
            Log.d("PhoneNumberUtil: no country for number " + number + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A country found from a number: its ISO 3166 code (upper case) and its calling code.
     */
    public static class Country {
        private final String mIso;
        private final int mCountryCode;

        public Country(String iso, int countryCode) {
            mIso = iso;
            mCountryCode = countryCode;
        }

        public String getIso() {
            return mIso;
        }

        public int getCountryCode() {
            return mCountryCode;
        }
    }
}
