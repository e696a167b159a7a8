/*
 * Builds the delMember request from a numeric group id, the user's display name and a list of
 * logins. GcAddAdminsAction and GcDelAdminsAction reuse this body and change only the method name.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GcDelMembersAction extends GroupChatBaseAction {

	private final String gcId;
	/**
	 * Logins to send. The list is held by reference, so later changes to it show up in the next
	 * getRequestParams call.
	 */
	private final List<String> members;

	public GcDelMembersAction(String gcId, List<String> members) {
		this.gcId = gcId;
		this.members = members;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			// Wraps the List in a JSONArray before putting it into the JSON object.
			ret.put("gm", new JSONArray(members));
			ret.put("mid", true);
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public String getMethod() {
		return "delMember";
	}

}
