/*
 * Requests getMessageInfo for one message in a group chat and hands the reply back as a JSONArray.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpActionResponse;

public class GcMessageInfoAction extends GroupChatBaseAction {

	private String gcId;
	private String messageId;


	public GcMessageInfoAction(String gcId, String messageId) {
		this.gcId = gcId;
		this.messageId = messageId;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			// Unlike most group actions, this one sends no display name, only the two numeric ids.
			ret.put("mid", Long.parseLong(messageId));
			
			return ret;
		} catch (JSONException e) {
			
		}

		return null;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
		try {
			// Only a top-level JSON array counts as success. An object reply falls to the error
			// parsing, where a numeric body such as "500" becomes FAIL with that code and any
			// other text becomes 999.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new JSONArray(jsonStr));
		} catch (JSONException e) {
		}
		
		try {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(jsonStr));
		} catch (NumberFormatException e) {
		}
		
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
	}

	@Override
	public String getMethod() {
		return "getMessageInfo";
	}
	

}
