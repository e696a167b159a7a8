/*
 * Validates registration usernames and passwords. Each username problem maps to a string resource
 * id that a caller can display instead of a bare boolean. The username and password checks are
 * independent static methods, and both use a six-character minimum.
 */
package unique.packagename.util;

import unique.packagename.R;
import unique.packagename.registration.RegistrationUtils;

public class VippieUserUtil {

    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MIN_USERNAME_LENGTH = 6;

    public static final int PASSWORD_BAD = R.string.registration_password_bad;
    public static final int PASSWORD_NOT_MATCHING = R.string.registration_password_not_match;

    public static final int USERNAME_STARTS_WITH_NUMBERS = R.string.set_username_msg_username_can_t_start_with_number;
    public static final int USERNAME_CONTAINS_FORBIDDEN_CHARS = R.string.set_username_msg_only_letters_and_numbers;
    public static final int USERNAME_OK = R.string.set_username_msg_username_correct;
    public static final int USERNAME_TO_SHORT = R.string.set_username_msg_username_is_to_short;


    /**
     * Checks run in this order: leading number, then characters, then length, and only the first
     * problem is reported. For example, '1ab' returns USERNAME_STARTS_WITH_NUMBERS even though it
     * is also too short. The name is a resource id, so it is not comparable as a boolean.
     */
    public static int isVippieIdValidWithExplain(String vippieId) {
        if (RegistrationUtils.startsWithNumber(vippieId))
            return USERNAME_STARTS_WITH_NUMBERS;

        if (!RegistrationUtils.containsOnlyVippieIdChars(vippieId))
            return USERNAME_CONTAINS_FORBIDDEN_CHARS;

        if (!isUsernameLongEnough(vippieId)) return USERNAME_TO_SHORT;

        return USERNAME_OK;
    }

    public static boolean isUsernameLongEnough(String vippieId){
        return (vippieId.length() >= MIN_USERNAME_LENGTH);
    }

    /**
     * Length is the only rule: 'abcdef' passes and 'abcde' fails. A null password throws.
     */
    public static boolean isValidPassword(String password){
        return isPasswordLongEnough(password);
    }

    public static boolean isPasswordLongEnough(String password){
        return password.length() >= MIN_PASSWORD_LENGTH;
    }
}
