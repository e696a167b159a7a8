/*
 * Reuses the invite action's URL, headers and group data, but sends a PUT whose body is a
 * one-element JSON array holding the member's process id, such as [{"pid":...}].
 */
package unique.packagename.messages.groupchat.action;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;

/**
 * Cancels the conference invitation of a single member: sends a PUT to the
 * conference invite endpoint with the member's process id.
 */
public class GcJoinConferenceCancelRequestAction extends GcJoinToConferenceRequestAction {

    private final GroupChatMemberData memberToCancel;

    public GcJoinConferenceCancelRequestAction(GroupChatThreadData data,
                                               GroupChatMemberData memberData) {
        super(data);
        this.memberToCancel = memberData;
    }

    @Override
    public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
        // The reply body is never read: any response counts as OK and hands back the unchanged
        // group data.
        return new HttpActionResponse(HttpActionResponse.Status.OK, mData);
    }

    @Override
    public HttpEntity getRequestBody() {
        try {
            JSONArray gm = new JSONArray();

            JSONObject obj = new JSONObject();
            obj.put("pid", memberToCancel.getProcessId());

            gm.put(obj);

            // Unlike the invite body, which wraps its list in an object under gm, this body is the
            // bare array.
            return new StringEntity(gm.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("GcJoinConferenceCance", "", e);
        }

        // Null is returned, after logging, if the process id cannot be put or the entity cannot be
        // built.
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }
}
