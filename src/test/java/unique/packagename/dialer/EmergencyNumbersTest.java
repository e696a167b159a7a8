/*
 * Tests EmergencyNumbers.isEmergencyNumner by switching the stored country ISO and checking which
 * numbers count as emergency numbers. 112 and 911 count everywhere, with formatting characters
 * ignored, while null and longer numbers are rejected. A country's own number, such as 999 for GB
 * or 000 for AU, counts only while that country is stored, and the ISO matches whatever its letter
 * case.
 */
package unique.packagename.dialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which numbers the dialer hands to the phone's own dialer as emergency numbers. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyNumbersTest {

    @Test
    public void gsmNumbersEverywhereAndTheUsersCountrysOwnOnlyThere() {
        country("");
        assertTrue(EmergencyNumbers.isEmergencyNumner("112"));
        // Brackets, spaces and dashes are dropped, which leaves 911.
        assertTrue(EmergencyNumbers.isEmergencyNumner("(9) 1-1"));
        assertFalse(EmergencyNumbers.isEmergencyNumner("999"));
        assertFalse(EmergencyNumbers.isEmergencyNumner(null));
        // Only the whole number matches, so 112 as a prefix is not enough.
        assertFalse(EmergencyNumbers.isEmergencyNumner("1120"));

        // A lower-case ISO still selects GB's 999.
        country("gb");
        assertTrue(EmergencyNumbers.isEmergencyNumner("999"));
        assertFalse(EmergencyNumbers.isEmergencyNumner("000"));
        country("AU");
        assertTrue(EmergencyNumbers.isEmergencyNumner("000"));
        assertFalse(EmergencyNumbers.isEmergencyNumner("999"));
    }

    private static void country(String iso) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The check reads the stored setting, so the change has to be committed first.
        editor.setSetting(SettingsEditor.KEY_COUNTRY_ISO, iso);
        editor.commit();
    }
}
