package unique.packagename.messages;

/**
 * Dispatches a string which should contain an address. <br>
 * Check if the string is a well-formed address. Address may start with "sip:" prefix.
 * If not - chooses an appropriate the IAddressHandler method to handle that.
 */
public class AddressHandleDispatcher {
	
	public static final String SIP_PREFIX = "sip";
	/**
	 * Alternation binds loosest, so either a "sip:"-prefixed form or a bare form matches. Both
	 * allow at most one '@'.
	 */
	private static final String SIP_REGEX = "^sip:[^@\\s]+@?[^@\\s]*|[^@\\s]+@?[^@\\s]*$";

	public void dispatch(String address, IAddressHandler handler) {

		if (isSipAddress(address)) {
			handler.handleAsSipAddress(address);
		}
		else {
			handler.handleUnresolvedAddress(address);
		}
	}

	/**
	 * matches() needs the whole string to match. A null address throws.
	 */
	public static boolean isSipAddress(String address) {
		return address.matches(SIP_REGEX);
	}
	
	public static String appendPrefixIfNeeded(String prefix, String address) {
		if (!address.startsWith(String.format("%s:", prefix))) {
			return String.format("%s:%s", prefix, address);
		} else {
			return address;
		}
	}
	
	/**
	 * The prefix is used as a regex, so it should hold no regex metacharacters. Only the first
	 * "prefix:" is removed, wherever it appears in the string.
	 */
	public static String trimPrefix(String prefix, String address) {
		return address.replaceFirst(String.format("%s:", prefix), "");
	}

	public static String trimSipPrefix(String address) {
		return trimPrefix(SIP_PREFIX, address);
	}
}
