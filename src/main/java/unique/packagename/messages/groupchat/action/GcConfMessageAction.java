/*
 * Builds the confMessage request that names one message in a group chat, and treats only the exact
 * reply body "200" as success.
 */
package unique.packagename.messages.groupchat.action;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;

public class GcConfMessageAction extends GroupChatBaseAction {

	private final String gcId;
	private String messageId;

	public GcConfMessageAction(String gcId, String messageId) {
		this.gcId = gcId;
		this.messageId = messageId;
	}
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(gcId));
			ret.put("dn", VippieApplication.getSettings().getDisplayName());
			// Both the group id and the message id are sent as numbers, so each string must parse
			// as a long.
			ret.put("mid", Long.parseLong(messageId));
			
			return ret;
		} catch (JSONException e) {
			
		}

		return null;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
		if ("200".equals(jsonStr)) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, null);
		}
		
		// Any other body, including an empty one, becomes FAIL and keeps the raw body as the
		// payload.
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, jsonStr);
	}

	@Override
	public String getMethod() {
		return "confMessage";
	}
	

}
