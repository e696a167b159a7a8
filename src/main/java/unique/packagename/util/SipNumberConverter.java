/*
 * String helpers that strip the first matching entry from VersionManager's PREFIXES_TO_TRUNCATE
 * list from numbers or display names, and that decide whether a number is external by its prefix.
 */
package unique.packagename.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Helper class used for converting numbers to format we can use to contacts. (we store them with
 * plus sign)
 */
public class SipNumberConverter {

	/**
	 * Entries are tried in list order and only the first match is removed. Null, empty or
	 * unmatched input comes back unchanged.
	 */
	public static String truncatePrefixesFromNumber(@Nullable String number) {
		if (!TextUtils.isEmpty(number)) {
			for (String prefix : VersionManager.getInstance().PREFIXES_TO_TRUNCATE) {
				if (number.startsWith(prefix)) {
					String processedNumber = number.substring(prefix.length());
					return processedNumber;
				}
			}
		}
		return number;
	}

	/**
	 * With the external prefix set to "int", for example "int4812" gives true, while "4812", null
	 * and "" give false.
	 */
	public static boolean isExternal(@Nullable String phoneNumber) {
		String prefixExternal = "int";
		String prefixInternal = "";
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		}
		if (!TextUtils.isEmpty(prefixExternal)) {
			return phoneNumber.startsWith(prefixExternal);
		}
		if (!TextUtils.isEmpty(prefixInternal)) {
			return !phoneNumber.startsWith(prefixInternal);
		}
		return false;
	}

	public static String truncatePrefixesFromDisplayName(String displayName) {
		if (!TextUtils.isEmpty(displayName)) {
			for (String prefix : VersionManager.getInstance().PREFIXES_TO_TRUNCATE) {
				if (displayName.startsWith(prefix)) {
					String processeddisplayName = displayName.substring(prefix.length());
					String plusString = "";
					// The plus sign depends on the original name starting with "int", whichever
					// listed prefix matched. If "int" is listed, "int4812" becomes "+4812".
					if (displayName.startsWith("int")) {
						plusString = "+";
					}
					return  plusString + processeddisplayName;
				}
			}
			// This is reached only when no prefix matched: "4812" becomes "+4812", while "48 12"
			// stays as it is.
			if (displayName.matches("\\d+")) {
				return "+" + displayName;
			}
		}
		return displayName;
	}
}
