/*
 * Builds the addGroup request that creates a group chat from a name and a JSON array of members,
 * then parses the server reply into the new ids or an error code.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcCreateAction extends GroupChatBaseAction {

	private final String groupName;
	private final String members;

	public GcCreateAction(String groupName, String members) {
		this.groupName = groupName;
		this.members = members;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("gs", groupName);
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			ret.put("gm", new JSONArray(members));
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			
			// On success the payload is a two-element array, mid first and then id; a reply that
			// lacks either key drops to the error parsing below.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{json.getString("mid"), json.getString("id") });

		} catch (JSONException e) {
		}
		
		try {
			// A plain numeric body such as "403" becomes error code 403; any other text falls
			// through to 999.
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(jsonStr));
		} catch (NumberFormatException e) {
		}
		
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
	}

	@Override
	public String getMethod() {
		return "addGroup";
	}
	

}
