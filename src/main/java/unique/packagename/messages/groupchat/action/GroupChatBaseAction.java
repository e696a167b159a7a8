/*
 * Shared plumbing for group-chat server calls: each subclass names a method and its JSON
 * parameters, and this class turns them into a form-encoded POST to the group-chat endpoint on the
 * web server. It also adds HTTP Basic credentials from settings and turns the reply into an
 * HttpActionResponse. getRequestBody calls getMethod and getRequestParams, so both must work once
 * the subclass is constructed.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Base action for server.
 */
public abstract class GroupChatBaseAction implements IHttpAction {
	protected static final String TAG = "GroupChatAction";
	private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";
	public static final String ID_PARAM = "id";
	public static final String SUBJECT_PARAM = "gs";
	public static final String MSG_ID_PARAM = "mid";
	public static final String MSG_PARAM = "mb";
	public static final String GM_PARAM = "gm";
	public static final String PM_PARAM = "pm";

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(
				GROUP_CHAT_WA_LINK);
	}

	@Override
	public HttpEntity getRequestBody() {
		try {
			List<NameValuePair> vars = new ArrayList<NameValuePair>(2);
			// The form carries two fields: gm holds the method name and pm holds the parameters
			// serialised as a JSON string.
			vars.add(new BasicNameValuePair(GM_PARAM, getMethod()));
			vars.add(new BasicNameValuePair(PM_PARAM, getRequestParams()
					.toString()));
			StringBuilder sb = new StringBuilder().append("request body:")
					.append(vars);
			return new UrlEncodedFormEntity(vars, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Reached only if the UTF-8 charset is rejected.
		return null;
	}

	
    @Override
    public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
        try {
            // A reply that parses as JSON with a string mid is success, e.g. {"mid":"42"} gives OK
            // with ["42"]; a missing mid also throws JSONException and lands in the failure
            // branch.
            JSONObject json = new JSONObject(body);
            return new HttpActionResponse(HttpActionResponse.Status.OK,
                    new String[]{json.getString(GroupChatBaseAction.MSG_ID_PARAM)});
        } catch (JSONException e) {
            try {
                // A non-JSON body is read as a numeric error code, so "403" gives FAIL 403; any
                // other text gives FAIL 999.
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(body));
            } catch (NumberFormatException nfe) {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt("999"));
            }
        }
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
    
    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> h = new HashMap<String, String>();

        final Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        // NO_WRAP keeps the Base64 text on one line so no newline ends up inside the header value.
        h.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

        return h;
    }

	public abstract JSONObject getRequestParams();

	public abstract String getMethod();
	
}
