/*
 * Builds the sendMessage request for a group chat from its numeric id, the sender's display name,
 * the message text under mb, and mid set to true. The params are null if JSON building fails.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcSendMessageAction extends GroupChatBaseAction {

	private final String gcId;
	private String message;

	public GcSendMessageAction(String gcId, String message) {
		this.gcId = gcId;
		this.message = message;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			ret.put("mb", message);
			ret.put("mid", true);
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public String getMethod() {
		return "sendMessage";
	}
	

}
