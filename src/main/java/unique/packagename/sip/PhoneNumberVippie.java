/*
 * Converts dialed numbers into digits led by a country code, with no '+'. A separate path for the
 * Brazilian country code also drops a two-digit operator code. normalizeNumber leaves IDs that
 * start with a letter untouched; otherwise it takes the country from the application settings,
 * keeps only digits, '*', '#' and one '+', and applies the standard or Brazilian prefix rules. The
 * other helpers share getPrefix and normalizePrefix to detect an international dialing prefix
 * ('+', "00" or "011") and rebuild a '+'-led string for libphonenumber to parse. They return the
 * input or null when parsing fails.
 */
package unique.packagename.sip;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class PhoneNumberVippie
{
	/**
	 * Shared libphonenumber instance used by every parse and format call.
	 */
	private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

	public static String BRASIL_CC = "55";
	/**
	 * Two-digit codes checked by startsWithBrasilOperatorCode after a leading '0' is removed.
	 */
	private static String[] brasilOperators = new String[] {
			"12",
			"13",
			"14",
			"15",
			"16",
			"17",
			"18",
			"19",
			"21",
			"23",
			"24",
			"25",
			"26",
			"27",
			"28",
			"29",
			"31",
			"32",
			"34",
			"35",
			"36",
			"38",
			"41",
			"42",
			"43",
			"45",
			"46",
			"47",
			"48",
			"49",
			"51",
			"52",
			"53",
			"54",
			"56",
			"57",
			"58",
			"61",
			"62",
			"63",
			"64",
			"65",
			"67",
			"69",
			"71",
			"72",
			"75",
			"81",
			"84",
			"85",
			"89",
			"91",
			"95",
			"96",
			"98" };

	public static String normalizeNumber(String number)
	{
		if (isVippieId(number))
		{
			return number;
		}

		String country = VippieApplication.getSettings().getCoutryCode();

		return normalizeNumber(number, country);
	}

	private static boolean isVippieId(String number)
	{
		// For example, "john" is treated as an ID and returned as is, while "int1234567x" is
		// normalized as a number.
		return !TextUtils.isEmpty(number)// check if 'number' isn't null and not empty
				&& number.matches("\\A[A-Za-z].*")// check if 'number' starts with letter
				&& !number.matches("\\Aint[0-9]{7}.*");// check that 'number' doesn't start with "int" followed by 7 digits
	}

	public static String normalizeNumber(String number, String country)
	{
		// Only the two-argument form maps null to "", and country must be non-null for the
		// equality test below.
		if (number == null)
		{
			return "";
		}

		number = normalize(number);

		boolean isBrasil = country.equals(BRASIL_CC);
		if (isBrasil)
		{
			return vippieParseBrasil(number, country);
		}
		else
		{
			return vippieParseStandard(number, country);
		}
	}

	/**
	 * Each test runs on the result of the one before, so the steps can chain. For example, with
	 * country "48", "0601" becomes "48601" and then "601".
	 */
	public static String getRawNumber(String number, String country)
	{
		if (number.startsWith("+"))
		{
			number = number.substring(1);
		}

		if (number.startsWith("00"))
		{
			number = number.substring(2);
		}

		if (number.startsWith("011"))
		{
			number = (number.substring(3));
		}

		if (number.startsWith("0"))
		{
			number = country + number.substring(1);
		}

		if (number.startsWith(country))
		{
			number = number.replaceFirst(country, "");
		}

		return number;
	}

	public static String normalize(String number)
	{
		// Any '+', wherever it appears, puts a single '+' at the front; for example, "(+48)
		// 601-2#" becomes "+486012#".
		if (number.contains("+"))
		{
			return "+" + number.replaceAll("[^0-9*#]", "");
		}

		return number.replaceAll("[^0-9*#]", "");
	}

	/**
	 * Only one branch applies, and a number with any '*' is returned unchanged. "000" is tested
	 * before "00" because it also starts with "00". With country "48", "+48601", "0601" and "601"
	 * all become "48601".
	 */
	public static String vippieParseStandard(String number, String country)
	{
		if (number.contains("*"))
		{
			return number;
		}
		else if (number.startsWith("+"))
		{
			number = number.substring(1);
		}
		else if (number.startsWith("000"))
		{
			number = number.substring(3);
		}
		else if (number.startsWith("00"))
		{
			number = number.substring(2);
		}
		else if (number.startsWith("011"))
		{
			number = number.substring(3);
		}
		else if (number.startsWith("0"))
		{
			number = country + number.substring(1);
		}
		else if (!number.startsWith(country))
		{
			number = country + number;
		}

		return number;
	}

	protected static String vippieParseBrasil(String number, String country)
	{
		// Unlike the standard path, there is no '*' check and no "000" or "011" case. With country
		// "55", "021987" loses the '0', then the operator code "21", and becomes "55987".
		if (number.startsWith("+"))
		{
			number = number.substring(1);
		}
		else if (number.startsWith("00"))
		{
			number = number.substring(2);
		}
		else if (number.startsWith("0"))
		{
			String brasilNumberWithoutAccessCode = number.substring(1);
			if (startsWithBrasilOperatorCode(brasilNumberWithoutAccessCode))
			{
				// there is a 2-characters operator access code at the begging
				brasilNumberWithoutAccessCode = brasilNumberWithoutAccessCode.substring(2);
			}
			number = country + brasilNumberWithoutAccessCode;
		}
		else if (!number.startsWith(country))
		{
			number = country + number;
		}

		return number;
	}

	/**
	 * Compares prefixes against the operator table in order and stops at the first match.
	 */
	protected static boolean startsWithBrasilOperatorCode(String number)
	{
		for (String brasilOperator : brasilOperators)
		{
			if (number.startsWith(brasilOperator))
			{
				return true;
			}
		}

		return false;
	}

	public static String normalizePrefix(String to, String country, String prefix)
	{
		String normalized = normalize(to);
		// With an empty country every string matches, so only the international prefix is
		// stripped; for example, ("0048601", "", "+") gives "+48601".
		if (normalized.startsWith(country))
		{
			return prefix + country + vippieParseStandard(normalized, country);
		}
		else
		{
			return prefix + vippieParseStandard(normalized, country);
		}
	}

	public static boolean isMobileNumberValid(String phoneNumberString)
	{
		Phonenumber.PhoneNumber phoneNumber;
		boolean isValid = false;
		try
		{
			// The parse uses no default region; if it throws, false is returned.
			phoneNumber = phoneNumberUtil.parse(phoneNumberString, "");
			isValid = phoneNumberUtil.isValidNumber(phoneNumber);
			// Once parsed, any string made only of digits, '*', '#', '+', brackets, spaces and
			// dashes counts as valid even when the library rejects the number.
			if (phoneNumberString.matches("[0-9*#+() -]*"))
			{
				isValid = true;
			}
		}
		catch (NumberParseException e)
		{
			isValid = false;
		}

		return isValid;
	}

	public static String formatNumber(String number, String country)
	{
		if (!TextUtils.isEmpty(number))
		{
			// Numbers containing '*' are returned unformatted.
			if (number.contains("*"))
			{
				return number;
			}
			else
			{
				try
				{
					String prefix = getPrefix(number);
					if (prefix.isEmpty())
					{
						if (number.startsWith("0") && number.length() > 1)
						{
							number.charAt(1);
						}
					}

					// Without a dialed prefix, the number is rebuilt as '+' plus country and
					// parsed. With a prefix, only that prefix is swapped for '+'.
					Phonenumber.PhoneNumber parse = phoneNumberUtil.parse(normalizePrefix(number, prefix.isEmpty() ? country : "", "+"), prefix.isEmpty() ? "" : "PL");

					if (prefix.isEmpty())
					{
						// The first country.length() + 1 characters, the '+' and the country code,
						// are cut from the formatted result. INTERNATIONAL format is used for
						// codes shorter than four characters, and E164 otherwise.
						if (country.length() < 4)
						{
							return phoneNumberUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(country.length() + 1);
						}
						else
						{
							return phoneNumberUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.E164).substring(country.length() + 1);
						}
					}
					else
					{
						// The leading '+' of the international form is replaced by the dialed
						// prefix, so a number dialed with "00" comes back starting with "00".
						return prefix + phoneNumberUtil.format(parse, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(1).replace("*", "");
					}
				}
				catch (NumberParseException e)
				{
					// On a parse failure the input is returned as given.
					Log.w("PhoneNumberVippie falied parsing number:" + e.getMessage());
					return number;
				}
			}
		}
		else
		{
			return number;
		}

	}

	/**
	 * Returns the region code for the number, or null on any exception. When the parsed number
	 * maps to no region, it falls back to the region for its country calling code.
	 */
	public static String getIsoFromNumber(String callee, String country)
	{
		callee = normalizePrefix(callee, country, "+");
		String iso = null;
		try
		{
			Phonenumber.PhoneNumber parse = phoneNumberUtil.parse(callee + "00", "");
			iso = phoneNumberUtil.getRegionCodeForNumber(parse);
			Log.d("PhoneNumberVippie countryCode " + parse.toString() + " iso " + iso);
			if (iso == null)
			{
				iso = phoneNumberUtil.getRegionCodeForCountryCode(parse.getCountryCode());
			}
		}
		catch (Exception e)
		{
			return iso;
		}
		try
		{
			Log.d("PhoneNumberVippie iso from CountryCode" + iso);
		}
		catch (Exception e)
		{
			return iso;
		}

		return iso;
	}

	public static String getNationalNumber(String number)
	{
		number = normalizePrefix(number, "", "+");
		String natinalNUm = number;

		try
		{
			Phonenumber.PhoneNumber parse = phoneNumberUtil.parse(number, "");
			// The national number is held as a long, so any leading zero of the national part is
			// not kept in the returned string.
			long nationalNumber = parse.getNationalNumber();
			Log.d("PhoneNumberVippie nationalNUmber " + nationalNumber);
			natinalNUm = String.valueOf(nationalNumber);
		}
		catch (Exception e)
		{
		}

		return natinalNUm;
	}

	/**
	 * Returns the country calling code as a string, such as "48" for "+48601234567". It returns
	 * null when there is no international prefix or the parse fails.
	 */
	public static String getCountryCodeFromNumber(String number)
	{
		String countryCod = null;

		try
		{
			String prefix = getPrefix(number);
			if (prefix.isEmpty())
			{
				return countryCod;
			}

			number = normalizePrefix(number, "", "+");

			Phonenumber.PhoneNumber parse = phoneNumberUtil.parse(number, "");

			int countryCode = parse.getCountryCode();
			Log.d("PhoneNumberVippie countryCode " + countryCode);

			countryCod = String.valueOf(countryCode);

		}
		catch (Exception e)
		{
		}

		return countryCod;
	}

	/**
	 * Returns "" when none of '+', "00" or "011" starts the number; a single leading '0' is not
	 * treated as a prefix.
	 */
	public static String getPrefix(String number)
	{

		String prefix = "";
		if (number.startsWith("+"))
		{
			prefix = "+";
		}

		if (number.startsWith("00"))
		{
			prefix = "00";
		}
		if (number.startsWith("011"))
		{
			prefix = "011";
		}

		return prefix;
	}

}
