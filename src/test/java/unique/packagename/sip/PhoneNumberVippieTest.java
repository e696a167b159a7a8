package unique.packagename.sip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Numbers as the phone book, the search and the invites hold them, brought to one international form. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberVippieTest {

    @Test
    public void numbersBecomeInternationalDigits() {
        String[][] cases = {
                // typed, user's country code, normalized
                {"+48 (600) 100-200", "48", "48600100200"},
                {"0048600100200", "48", "48600100200"},
                {"000441234567", "48", "441234567"},
                {"011441234567", "1", "441234567"},
                {"0600100200", "48", "48600100200"},
                {"600100200", "48", "48600100200"},
                {"48600100200", "48", "48600100200"},
                {"*100#", "48", "*100#"},
                // Brazil drops the carrier code after the trunk zero
                {"0 15 11 98765-4321", "55", "5511987654321"},
                {"0 11 98765-4321", "55", "5511987654321"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[2], PhoneNumberVippie.normalizeNumber(c[0], c[1]));
        }
        assertEquals("", PhoneNumberVippie.normalizeNumber(null, "48"));
        // a username is not a number
        assertEquals("alice.b", PhoneNumberVippie.normalizeNumber("alice.b"));
    }
}
