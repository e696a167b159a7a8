/*
 * Accepts an ID only if it has at least six characters, contains only allowed ID characters per
 * RegistrationUtils, and does not start with a number. The checks run in that order and stop at
 * the first failure. A null ID throws at the length check.
 */
package unique.packagename.util;

import unique.packagename.registration.RegistrationUtils;

public class VippieIdValidator {

    private static final int MIN_USERNAME_LENGTH = 6;

    public static boolean isVippieIdValid(final String vippieId){
        boolean result;
        result = isUsernameLongEnough(vippieId);
        if(result == false) return false;
        result = RegistrationUtils.containsOnlyVippieIdChars(vippieId);
        if(result == false) return false;
        result = !RegistrationUtils.startsWithNumber(vippieId);
        if(result == false) return false;

        return true;
    }

    private static boolean isUsernameLongEnough(String vippieId){
        return (vippieId.length() >= MIN_USERNAME_LENGTH);
    }


}
