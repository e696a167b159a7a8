/*
 * Checks SipNumberConverter and the SipUri formatting used by contacts and call screens. The first
 * test covers the "int" prefix: detecting it, stripping it from numbers, and turning prefixed or
 * bare digit strings into "+" display names. The second sets the country code to 44 and then
 * checks how external phone numbers are normalized by buildFormattedUri. The helper phone builds
 * each uri with an empty domain and marks it external before formatting.
 */
package unique.packagename.util;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Numbers between the SIP side (external ones with the "int" prefix) and the contacts and call screens. */
@RunWith(RobolectricTestRunner.class)
public class SipNumberConverterTest {

    @Test
    public void externalPrefixMarksAndIsCutFromNumbersAndNames() {
        assertTrue(SipNumberConverter.isExternal("int442079460000"));
        assertFalse(SipNumberConverter.isExternal("442079460000"));
        // A null number is answered with false, not an exception.
        assertFalse(SipNumberConverter.isExternal(null));

        assertEquals("442079460000", SipNumberConverter.truncatePrefixesFromNumber("int442079460000"));
        assertEquals("bob", SipNumberConverter.truncatePrefixesFromNumber("bob"));
        // Numbers without the prefix come back unchanged, and null stays null.
        assertNull(SipNumberConverter.truncatePrefixesFromNumber(null));

        assertEquals("+442079460000", SipNumberConverter.truncatePrefixesFromDisplayName("int442079460000"));
        // A digits-only name gets a leading plus with or without the prefix, and an existing plus
        // is not doubled.
        assertEquals("+442079460000", SipNumberConverter.truncatePrefixesFromDisplayName("442079460000"));
        assertEquals("+442079460000", SipNumberConverter.truncatePrefixesFromDisplayName("+442079460000"));
        // A name that is not a number is left as it is.
        assertEquals("Bob 2", SipNumberConverter.truncatePrefixesFromDisplayName("Bob 2"));
    }

    @Test
    public void phoneNumbersAreFormattedInternationallyForTheCallScreen() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The stored country code of 44 is what the formatter uses for national numbers below.
        editor.setSetting(SettingsEditor.KEY_COUNTRY_CODE, "44");
        editor.commit();

        SipFormattedUri international = phone("00442079460000", "");
        assertEquals("442079460000", international.getUser());
        // The "00" international prefix is dropped from the user, but when the given display name
        // is empty the display name falls back to the number as typed.
        assertEquals("00442079460000", international.getDisplayName());
        assertTrue(international.isExternal());

        // With country code 44, "020 7946 0000" loses its spaces and leading 0 and gets 44 in
        // front, giving "442079460000".
        assertEquals("442079460000", phone("020 7946 0000", "Office").getUser());
        assertEquals("Office", phone("020 7946 0000", "Office").getDisplayName());
        // A short number such as "000123" is left untouched.
        assertEquals("000123", phone("000123", "000123").getUser());

        SipUri login = new SipUri("bob", "sip.test", "Bob", null);
        assertFalse(login.buildFormattedUri().isExternal());
        assertEquals("bob", login.buildFormattedUri().getUser());
        // Repeated calls return the very same object, so the formatted uri is built once and
        // cached.
        assertTrue(login.buildFormattedUri() == login.buildFormattedUri());
    }

    private static SipFormattedUri phone(String number, String displayName) {
        SipUri uri = new SipUri(number, "", displayName, "");
        // Only uris marked external are treated as phone numbers by the formatter.
        uri.setExternal(true);
        return uri.buildFormattedUri();
    }
}
