/*
 * String helpers. One tests equality after trimming both strings, where null equals only null. The
 * other tests for null or all-whitespace.
 */
package unique.packagename.service.xmpp;

public class Util {

	/**
	 * For example, " a " and "a" are equal, null and null are equal, and null and "" are not.
	 */
	public static boolean compareStringsIncludingNulls(String s1, String s2) {
		if (s1 != null && s2 == null)
			return false;
		if (s1 == null && s2 != null)
			return false;
		if (s1 != null && s2 != null) {
			if (!s1.trim().equals(s2.trim()))
				return false;
		}

		return true;
	}

	public static boolean isNullOrEmpty(String s) {
		if (s == null || s.trim().equals("")) {
			return true;
		}
		return false;
	}

}
