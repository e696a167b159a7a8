/*
 * Builds the getGroup request for a group chat by numeric id and turns the reply into
 * GroupChatThreadData. When built from an id alone, it creates a new thread object from the JSON;
 * when built from existing data, it updates that object through updateData and returns the result.
 */
package unique.packagename.messages.groupchat.action;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.http.HttpActionResponse;

public class GcGetStatusAction extends GroupChatBaseAction {

	private String mGcId;
    private GroupChatThreadData mData;

    public GcGetStatusAction(@NonNull String gcId) {
		mGcId = gcId;
	}

    public GcGetStatusAction(@NonNull GroupChatThreadData groupChatThreadData) {
        mGcId = groupChatThreadData.getGcId();
        mData = groupChatThreadData;
    }
	
	@Override
	public JSONObject getRequestParams() {
		try {
			JSONObject ret = new JSONObject();
			
			ret.put("id", Long.parseLong(mGcId));
			
			return ret;
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
		try {
            if (mData != null) {
                // Only the data constructor sets mData, and that choice selects this update path.
                return new HttpActionResponse(HttpActionResponse.Status.OK, mData.updateData(new JSONObject(jsonStr)));
            } else {
                return new HttpActionResponse(HttpActionResponse.Status.OK, GroupChatThreadData.newInstance(mGcId,
                        new JSONObject(jsonStr)));
            }
		} catch (JSONException e) {
			// Unparseable JSON is logged; the body is then tried as a numeric error code, and 999
			// is used if that also fails.
			Log.e("GroupChatAction", "", e);
		}
		
		try {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(jsonStr));
		} catch (NumberFormatException e) {
		}
		
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
	}

	@Override
	public String getMethod() {
		return "getGroup";
	}
	

}
