/*
 * Cleans a dialed phone number into a digit string with a suitable prefix. normalize keeps only
 * the digits, plus a leading '+' or '*' and a trailing '#', then reworks the start: a leading '+'
 * is dropped, one leading zero is dropped and replaced by a default prefix, two leading zeros are
 * both dropped, '*' and '9' starts are kept, and any other start gets the default prefix. The
 * default prefix is the one given to setDefaultPrefix, else the MSISDN prefix from the application
 * settings. normalizeAndAddPlus then puts '+' in front unless the result already starts with '+',
 * '*' or "00".
 */
package unique.packagename.sip;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class PhoneNumber
{
	/**
	 * Starts for which normalizeAndAddPlus adds no '+'.
	 */
	private static final String[] skipChars = new String[] {
			"+",
			"*",
			"00" };

	/**
	 * When set, this overrides the settings prefix for every later call.
	 */
	private static String sDefaultPrefix;

	public static String normalizeAndAddPlus(String phoneNumber)
	{
		String normalize = PhoneNumber.normalize(phoneNumber);
		if (normalize != null)
		{
			for (String skipChar : skipChars)
			{
				if (normalize.startsWith(skipChar))
				{
					return normalize;
				}
			}
			// For example, "+48 601" normalizes to "48601" and comes back as "+48601".
			normalize = "+".concat(normalize);
		}
		return normalize;
	}

	public static String normalize(String phoneNumber)
	{
		if (!StringUtils.isNullOrEmptyWhenTrimmed(phoneNumber))
		{
			phoneNumber = removeIllegalCharacters(phoneNumber);

			StringBuffer normalizedNumber = new StringBuffer(phoneNumber);

			if (normalizedNumber.length() > 0)
			{
				char firstCharacter = checkFirstCharacterFirstPass(normalizedNumber);
				// For example, "00441234" loses both zeros and becomes "441234", while "0123"
				// loses one zero and gets the default prefix in front of "123".
				if (firstCharacter == '0' && normalizedNumber.length() > 0)
				{
					checkFirstCharacterSecondPass(normalizedNumber);
				}
			}

			// The length is tested again because the earlier passes can empty the buffer; for
			// example, "0" becomes "".
			if (normalizedNumber.length() > 0)
			{
				checkLastCharacter(normalizedNumber);
			}

			return normalizedNumber.toString();
		}

		return phoneNumber;
	}

	private static String removeIllegalCharacters(String phoneNumber)
	{
		char[] prefixes = { '+', '*' };
		char[] postfixes = { '#' };
		Character prefix = null;
		Character postfix = null;

		// The first and last characters are captured before the non-digits are stripped; a
		// one-character input has no postfix.
		if (phoneNumber.length() > 0)
		{
			prefix = phoneNumber.charAt(0);

			if (phoneNumber.length() > 1)
			{
				postfix = phoneNumber.charAt(phoneNumber.length() - 1);
			}
		}

		phoneNumber = phoneNumber.replaceAll("\\D", "");

		StringBuffer result = new StringBuffer(phoneNumber.length() + 2);

		// For example, "+1 (23) 4#" keeps its leading '+' and trailing '#' and becomes "+1234#".
		if (prefix != null && contains(prefix, prefixes))
		{
			result.append(prefix.charValue());
		}

		result.append(phoneNumber);

		if (postfix != null && contains(postfix, postfixes))
		{
			result.append(postfix.charValue());
		}

		return result.toString();
	}

	private static boolean contains(char potentialPostfix, char[] postfixes)
	{
		for (char postfix : postfixes)
		{
			if (potentialPostfix == postfix)
			{
				return true;
			}
		}

		return false;
	}

	private static char checkFirstCharacterFirstPass(StringBuffer phoneNumber)
	{
		char firstCharacter = phoneNumber.charAt(0);

		switch (firstCharacter)
		{
			case '+':
				phoneNumber.delete(0, 1);
				break;

			case '0':
				phoneNumber.delete(0, 1);
				break;

			case '*':
				break;

			// A number starting with '9' is left as it is, with no prefix added.
			case '9':
				break;

			default:
				phoneNumber.insert(0, getDefaultPrefix());
		}

		return firstCharacter;
	}

	private static char checkFirstCharacterSecondPass(StringBuffer phoneNumber)
	{
		char firstCharacter = phoneNumber.charAt(0);

		switch (firstCharacter)
		{
			case '0':
				phoneNumber.delete(0, 1);
				break;

			case '*':
				break;

			default:
				// Reached after a single leading zero is removed and the next character is neither
				// '0' nor '*'.
				phoneNumber.insert(0, getDefaultPrefix());
		}

		return firstCharacter;
	}

	private static char checkLastCharacter(StringBuffer phoneNumber)
	{
		int lastCharacterPosition = phoneNumber.length() - 1;
		char lastCharacter = phoneNumber.charAt(lastCharacterPosition);

		// Only '*' is removed from the end; a trailing '#' is kept.
		if (lastCharacter == '*')
		{
			phoneNumber.delete(lastCharacterPosition, lastCharacterPosition + 1);
		}

		return lastCharacter;
	}

	public static void setDefaultPrefix(String defaultPrefix)
	{
		PhoneNumber.sDefaultPrefix = defaultPrefix;
	}

	private static String getDefaultPrefix()
	{
		return (PhoneNumber.sDefaultPrefix != null) ? PhoneNumber.sDefaultPrefix : VippieApplication.getSettings().getMSISDNPrefix();
	}

}
