/*
 * Fetches the conference status of one group chat with a GET to
 * /groupchat/{gcId}/conference/status and merges the reply into the GroupChatThreadData it was
 * given. That same object is updated in place and returned as the OK payload, so callers holding
 * it see the new member and guest states. Requests carry Basic authorization built from the stored
 * user name and password, plus the dialer user agent and a groupId header; the request has no
 * body.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class GcGetConferenceStatusAction implements IHttpAction {

    private GroupChatThreadData mData;

    public GcGetConferenceStatusAction (@NonNull GroupChatThreadData data) {
        mData = data;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/groupchat/"
                + mData.getGcId() + "/conference/status");
    }

    @Override
    public HttpActionResponse getActionResponse(String jsonStr, Map<String, String> headers) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Members ("gm") are applied before guests ("gg"). If either array is missing, the
            // JSONException sends the reply to the error parsing below, but any members already
            // applied stay updated.
            JSONArray membersArray = json.getJSONArray("gm");

            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject obj = membersArray.getJSONObject(i);
                mData.updateHttpConfStatus(obj, GroupChatMemberData.Type.MEMBER);
            }

            JSONArray guestsArray = json.getJSONArray("gg");

            for (int i = 0; i < guestsArray.length(); i++) {
                JSONObject obj = guestsArray.getJSONObject(i);
                mData.updateHttpConfStatus(obj, GroupChatMemberData.Type.GUEST);
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, mData);
        } catch (JSONException e) {
        }

        try {
            // A bare numeric body such as "404" becomes FAIL with code 404; any other text becomes
            // 999.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(jsonStr));
        } catch (NumberFormatException e) {
        }

        return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        String login = VippieApplication.getSettings().getUserName();
        String password = VippieApplication.getSettings().getPassword();

        String authorizationHeader = String.format("%s:%s", login, password);
        Map<String, String> map = new HashMap<String, String>();
        // NO_WRAP keeps the Base64 text on a single line, as a header value needs; for login a and
        // password b the encoded text is "a:b".
        map.put("Authorization", "Basic " + Base64.encodeToString(authorizationHeader.getBytes(), Base64.NO_WRAP));
        map.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        map.put("groupId", mData.getGcId());
        return map;
    }

    @Override
    public HttpEntity getRequestBody() {
        return null;
    }
}
