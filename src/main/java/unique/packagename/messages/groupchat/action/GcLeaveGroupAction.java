/*
 * Builds the leaveGroup request for a group chat with its numeric id, the user's display name and
 * mid set to true, and returns null params if JSON building fails.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcLeaveGroupAction extends GroupChatBaseAction {

	private final String gcId;

	public GcLeaveGroupAction(String gcId) {
		this.gcId = gcId;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			ret.put("mid", true);
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public String getMethod() {
		return "leaveGroup";
	}

}
