/*
 * Counts a number as a Centrex code when it is exactly three characters and starts with '*', e.g.
 * "*12".
 */
package unique.packagename.sip;

public class PhoneNumberCentrex {

	public static boolean isCentrexCode(String phoneNumber) {
		return phoneNumber.startsWith("*") && phoneNumber.length() == 3;
	}

}
