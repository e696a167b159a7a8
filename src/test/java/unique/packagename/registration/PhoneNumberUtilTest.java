package unique.packagename.registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The phone number rules of registration: what is a number, its country, its form and its length. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilTest {

    @Test
    public void numbersAreDigitsWithTypedSeparators() {
        assertTrue(PhoneNumberUtil.isPhoneNumber("+48 (600) 100-200"));
        assertTrue(PhoneNumberUtil.isPhoneNumber("600.100.200"));
        assertFalse(PhoneNumberUtil.isPhoneNumber("alice"));
        assertFalse(PhoneNumberUtil.isPhoneNumber("+"));
        assertFalse(PhoneNumberUtil.isPhoneNumber("48+600"));
        assertFalse(PhoneNumberUtil.isPhoneNumber(null));
    }

    @Test
    public void countryIsFoundOnlyBehindAnInternationalPrefix() {
        assertCountry("GB", 44, "+44 7700 900123");
        assertCountry("PL", 48, "0048 600 100 200");
        assertCountry("US", 1, "011 1 212 555 0100");
        // an incomplete number still names its country code's main region
        assertCountry("US", 1, "+1 212");
        assertNull(PhoneNumberUtil.findCountry("600 100 200"));
        assertNull(PhoneNumberUtil.findCountry("+999 123"));
        assertNull(PhoneNumberUtil.findCountry(""));
    }

    @Test
    public void registrationFormDropsPrefixesAndTheCountryCode() {
        assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("0 600 123 456", "48"));
        assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("0048 600-123-456", "48"));
        assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("+48 600 123 456", "48"));
        assertEquals("2125550100", PhoneNumberUtil.normalizeRawNumberForRegistration("011 1 (212) 555-0100", "1"));
        assertEquals("600123456", PhoneNumberUtil.normalizeRawNumberForRegistration("600123456", "48"));
        // Kazakhstan, Norway and Italy keep their code at the front
        assertEquals("77012345678", PhoneNumberUtil.normalizeRawNumberForRegistration("0 701 234 5678", "7"));
        assertEquals("4791234567", PhoneNumberUtil.normalizeRawNumberForRegistration("+47 912 34 567", "47"));
        assertEquals("393123456789", PhoneNumberUtil.normalizeRawNumberForRegistration("393123456789", "39"));
    }

    @Test
    public void registeredNumbersHaveFiveToFifteenDigits() {
        for (String number : new String[]{"1234", "12345", "123456789012345", "1234567890123456"}) {
            boolean proper = number.length() >= 5 && number.length() <= 15;
            assertEquals(number, proper, RegistrationFragment.isNumberProperLength(number));
            assertEquals(number, proper, SignUpByNumberFragment.isNumberProperLength(number));
        }
    }

    private static void assertCountry(String iso, int code, String number) {
        PhoneNumberUtil.Country country = PhoneNumberUtil.findCountry(number);
        assertEquals(number, iso, country.getIso());
        assertEquals(number, code, country.getCountryCode());
    }
}
