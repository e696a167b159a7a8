/*
 * Checks the registration input rules through static helpers: the activation code must be exactly
 * four digits, a user id is rated with a message resource picked by the first check it fails,
 * passwords need six characters, and generated passwords come from a reduced alphabet. It runs
 * under Robolectric so that the R string ids compare as real resource ids.
 */
package unique.packagename.registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.util.VippieUserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The activation code, the user id and the password made for a number account. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationUtilsTest {

    @Test
    public void activationCodeIsFourDigits() {
        assertTrue(RegistrationUtils.isCodeValid("0421"));
        assertFalse(RegistrationUtils.isCodeValid("421"));
        assertFalse(RegistrationUtils.isCodeValid("04210"));
        assertFalse(RegistrationUtils.isCodeValid("04a1"));
        // " 0421" has five characters, so it fails on length as well as on the space.
        assertFalse(RegistrationUtils.isCodeValid(" 0421"));
        assertFalse(RegistrationUtils.isCodeValid(null));
    }

    @Test
    public void userIdIsCheckedInTurnForItsFirstCharacterItsLettersAndItsLength() {
        assertEquals(R.string.set_username_msg_username_correct, VippieUserUtil.isVippieIdValidWithExplain("alice7"));
        assertEquals(R.string.set_username_msg_username_can_t_start_with_number, VippieUserUtil.isVippieIdValidWithExplain("7alice"));
        // "7a" is both too short and starts with a digit; expecting the digit message shows that
        // the first-character check runs before the length check.
        assertEquals(R.string.set_username_msg_username_can_t_start_with_number, VippieUserUtil.isVippieIdValidWithExplain("7a"));
        assertEquals(R.string.set_username_msg_only_letters_and_numbers, VippieUserUtil.isVippieIdValidWithExplain("alice.w"));
        // The non-ASCII letter ż is refused, so only ASCII letters and digits count as allowed
        // characters.
        assertEquals(R.string.set_username_msg_only_letters_and_numbers, VippieUserUtil.isVippieIdValidWithExplain("żaneta1"));
        // "alice" (five) is too short while "alice7" (six) passes, so the minimum length is six.
        assertEquals(R.string.set_username_msg_username_is_to_short, VippieUserUtil.isVippieIdValidWithExplain("alice"));
        // The empty id does not trip the first-character check and gets the length message.
        assertEquals(R.string.set_username_msg_username_is_to_short, VippieUserUtil.isVippieIdValidWithExplain(""));
        assertFalse(VippieUserUtil.isValidPassword("12345"));
        assertTrue(VippieUserUtil.isValidPassword("123456"));
    }

    @Test
    public void generatedPasswordsAvoidLookAlikes() {
        Set<String> made = new HashSet<>();
        for (int i = 0; i < 50; i++) {
            String password = RegistrationUtils.generatePass();
            // The class leaves out l, I, O, 0 and 1, which leaves 25 + 24 + 8 = 57 symbols over
            // exactly 12 places; the password is the failure message, so a bad value is printed.
            assertTrue(password, password.matches("[a-km-zA-HJ-NP-Z2-9]{12}"));
            made.add(password);
        }
        // With 57^12 possible passwords a repeat among 50 is practically impossible, so a
        // duplicate here points at the generator.
        assertEquals(50, made.size());
    }
}
