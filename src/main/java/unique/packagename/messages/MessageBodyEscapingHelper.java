/*
 * Doubles every tilde in a message body and collapses doubled tildes back: a~b becomes a~~b.
 */
package unique.packagename.messages;

public class MessageBodyEscapingHelper {

	public static String escape(String message) {
		return message.replaceAll("~", "~~");
	}

	public static String unescape(String message) {
		return message.replaceAll("~~", "~");
	}
}
