/*
 * Builds the addMember request for a group chat from its numeric id, the user's display name and a
 * member list given as JSON array text.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcAddMembersAction extends GroupChatBaseAction {

	private final String gcId;
	private String members;

	public GcAddMembersAction(String gcId, String members) {
		this.gcId = gcId;
		this.members = members;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			// The members text must be a JSON array such as ["a","b"]; malformed text throws
			// JSONException and the params come back null.
			ret.put("gm", new JSONArray(members));
			ret.put("mid", true);
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public String getMethod() {
		return "addMember";
	}
}
