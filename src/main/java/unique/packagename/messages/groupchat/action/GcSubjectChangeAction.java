/*
 * Describes the server call that renames a group chat: getRequestParams builds the JSON that goes
 * out as the setGroupSubject method's parameters, and the base class posts it.
 */
package unique.packagename.messages.groupchat.action;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

/**
 * Method for changing subject in group chat.
 */
public class GcSubjectChangeAction extends GroupChatBaseAction {
	
	private final String gcId;
	private final String subject;
	
	public GcSubjectChangeAction(String gcId, String nextSubject) {
		super();
		this.gcId = gcId;
		this.subject = nextSubject;
	}

	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject params = new JSONObject();
			// gcId must be a decimal string within long range; parseLong throws
			// NumberFormatException, which the JSONException catch does not handle.
			params.put(ID_PARAM, Long.parseLong(gcId));
			params.put("dn",
					VippieApplication.getSettings().getDisplayName());
			params.put(SUBJECT_PARAM, subject);
			params.put(MSG_ID_PARAM, true);
			
			return params;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String getMethod() {
		return "setGroupSubject";
	}
}
