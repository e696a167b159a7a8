/*
 * Sends the same body as confMessage (group id and message id) and reads "200" as success, but
 * under the readMessage method.
 */
package unique.packagename.messages.groupchat.action;

public class GcReadMessageAction extends GcConfMessageAction {

	public GcReadMessageAction(String gcId, String userSettingsUserName, String messageId) {
		super(gcId, messageId);
	}

	@Override
	public String getMethod() {
		
		return "readMessage";
	}

}
