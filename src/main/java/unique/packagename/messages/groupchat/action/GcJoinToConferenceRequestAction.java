/*
 * Posts a conference invite for a group chat and folds the server's reply back into the shared
 * GroupChatThreadData. getRequestBody lists every member login except the current user's, and
 * getHeaders adds Basic credentials, the user agent and the group id. getActionResponse passes
 * each returned member and guest entry to updateCallMember, then returns the same data object.
 * GcJoinConferenceCancelRequestAction extends this class, keeping the URL, headers and data while
 * replacing the body, method and response handling.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * Invites all other group members to the group conference: sends a POST to
 * /groupchat/{groupId}/conference/invite with Basic authorization and the
 * group id in the headers.
 */
public class GcJoinToConferenceRequestAction implements IHttpAction {

    /**
     * Package-visible so the cancel subclass can return the same group data from its own response
     * handler.
     */
    GroupChatThreadData mData;

    public GcJoinToConferenceRequestAction(GroupChatThreadData data) {
        mData = data;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/groupchat/"
                + mData.getGcId() + "/conference/invite");
    }

    @Override
    public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray membersArray = json.getJSONArray("gm");

            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject obj = membersArray.getJSONObject(i);
                // Members and guests go through the same updateCallMember call, whereas the status
                // action tags each entry with a type.
                mData.updateCallMember(obj);
            }

            // A missing "gg" array throws after the members are already updated, and the reply
            // then falls to the numeric error parsing.
            JSONArray guestsArray = json.getJSONArray("gg");

            for (int i = 0; i < guestsArray.length(); i++) {
                JSONObject obj = guestsArray.getJSONObject(i);
                mData.updateCallMember(obj);
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e) {
        }

        try {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(jsonStr));
        } catch (NumberFormatException e) {
        }

        // Reached when the body is neither the expected JSON nor an integer.
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
    }

    @Override
    public HttpEntity getRequestBody() {
        try {
            JSONArray gm = new JSONArray();

            String myId = VippieApplication.getSettings().getUserName();

            for (GroupChatMemberData member : mData.getMembers()) {
                // Compares against the stored user name so the caller does not invite themself.
                // For example, members a, b and the user give {"gm":[{"l":"a"},{"l":"b"}]}.
                if (!member.getLogin().equals(myId)) {
                    gm.put(new JSONObject()
                            .put("l", member.getLogin()));
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("gm", gm);

            return new StringEntity(obj.toString());
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e("GcJoinToConferenceR", "", e);
        }

        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        String login = VippieApplication.getSettings().getUserName();
        String password = VippieApplication.getSettings().getPassword();

        String authorizationHeader = String.format("%s:%s", login, password);
        Map<String, String> map = new HashMap<String, String>();
        // Same credential scheme as the status action: the stored login and password are joined
        // with a colon and Base64-encoded on one line.
        map.put("Authorization", "Basic " + Base64.encodeToString(authorizationHeader.getBytes(), Base64.NO_WRAP));
        map.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        map.put("groupId", mData.getGcId());
        return map;
    }
}
