/*
 * Reports whether a message holds a lone tilde, with no tilde right before or after it: "a~b" yes,
 * "a~~b" no.
 */
package unique.packagename.messages;

import java.util.regex.Pattern;

public class SpecialMessage {
    private static final String SINGLE_TILDE_REGEX = "(?<!~)~(?!~)";
    private static final Pattern SPECIAL_MESSAGE_PATTERN = Pattern.compile(SINGLE_TILDE_REGEX);

    public static boolean isSpecialMessage(String message) {
        return SPECIAL_MESSAGE_PATTERN.matcher(message).find();
    }
}
