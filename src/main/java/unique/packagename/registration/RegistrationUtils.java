/*
 * Static helpers for the sign-up screens: they check a four-digit activation code, check the
 * characters of a user id, and build a random password. The only shared state is one SecureRandom,
 * which every generatePass call draws from.
 */
package unique.packagename.registration;

import java.security.SecureRandom;

/**
 * Rules shared by the registration screens: the activation code, the user id characters and the
 * password generated for a new number account.
 */
public class RegistrationUtils {

    /**
     * The activation code sent by SMS or read out by the registration call has four digits.
     */
    public static final int CODE_LENGTH = 4;

    /**
     * Each generated password has exactly this many characters. generatePass also uses it as the
     * StringBuilder's starting capacity, so the builder never grows.
     */
    private static final int GENERATED_PASSWORD_LENGTH = 12;
    /**
     * Letters and digits without the look-alikes 0/O and 1/l/I.
     */
    private static final String GENERATED_PASSWORD_CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * One generator serves every call, so it is not seeded again for each password.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * True for exactly four digits, e.g. "0421"; "421", "04210" and "04a1" are not codes.
     */
    public static boolean isCodeValid(String code) {
        // The pattern is built from CODE_LENGTH, so with 4 it is "\d{4}". String.matches must
        // cover the whole input, which is why "04210" fails. Plain \d accepts only ASCII 0-9.
        return code != null && code.matches("\\d{" + CODE_LENGTH + "}");
    }

    /**
     * True when the first character is a digit. An empty or null id does not start with one.
     */
    public static boolean startsWithNumber(String vippieId) {
        // Character.isDigit also accepts digits from other scripts, not only 0-9.
        return vippieId != null && vippieId.length() > 0 && Character.isDigit(vippieId.charAt(0));
    }

    /**
     * A user id may hold ASCII letters and digits only. The empty id passes, so that its length is
     * what gets reported.
     */
    public static boolean containsOnlyVippieIdChars(String vippieId) {
        // The star allows zero characters, which is why "" passes here.
        return vippieId != null && vippieId.matches("[a-zA-Z0-9]*");
    }

    /**
     * The SIP password sent with the activation code; the server keeps it for the new account.
     */
    public static String generatePass() {
        StringBuilder pass = new StringBuilder(GENERATED_PASSWORD_LENGTH);
        for (int i = 0; i < GENERATED_PASSWORD_LENGTH; i++) {
            // nextInt(n) returns 0 to n-1 with equal chance, so each position picks any alphabet
            // character uniformly, and characters may repeat.
            pass.append(GENERATED_PASSWORD_CHARS.charAt(sRandom.nextInt(GENERATED_PASSWORD_CHARS.length())));
        }
        return pass.toString();
    }
}
