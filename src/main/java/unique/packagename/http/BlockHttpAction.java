/*
 * Builds a form POST to the contacts service that blocks, unblocks or lists blocked users. The
 * constructor fixes the operation and its parameter, getRequestBody sends them with the stored
 * account name and password, and getActionResponse turns the reply text into success or a numeric
 * failure code.
 */
package unique.packagename.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import unique.packagename.VippieApplication;

public class BlockHttpAction implements IHttpAction {

    private static final String TAG = "BlockHttpAction";

    private String method;

    private String login;

    private static final String WS_PROFILE_LINK = "/contacts.ashx";

    private static final String SET_BLOCK_METHOD = "setBlock";
    private static final String DEL_BLOCK_METHOD = "delBlock";
    private static final String GET_BLOCK_LIST_METHOD = "getBlock";

    /**
     * An empty or null name selects the list query with no params; otherwise block picks setBlock
     * or delBlock, and the name is wrapped in a one-element JSON array, so "alice" becomes
     * ["alice"].
     */
    public BlockHttpAction(boolean block, String fullUserName) {
        if (TextUtils.isEmpty(fullUserName)) {
            method = GET_BLOCK_LIST_METHOD;
            login = null;
        } else {
            if (block) {
                method = SET_BLOCK_METHOD;

                final ArrayList<String> queryUsers = new ArrayList<String>();
                queryUsers.add(fullUserName);
                JSONArray nvp = new JSONArray(queryUsers);
                login = nvp.toString();
            } else {
                method = DEL_BLOCK_METHOD;

                final ArrayList<String> queryUsers = new ArrayList<String>();
                queryUsers.add(fullUserName);
                JSONArray nvp = new JSONArray(queryUsers);
                login = nvp.toString();
            }
        }
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(WS_PROFILE_LINK);
    }

    @Override
    public HttpActionResponse getActionResponse(final String data, Map<String, String> headers) {

        // A reply is a success when it is exactly "200" or longer than three characters; shorter
        // text is read as an error code, so "403" gives FAIL 403, while "" or "ok" fails to parse
        // and gives FAIL 999.
        if (data.equals(String.valueOf(HttpURLConnection.HTTP_OK)) || data.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, data);
        } else {
            try {
        		return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(data));
        	} catch(NumberFormatException e) {
        		return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
        	}
        }
    }

    @Override
    public HttpEntity getRequestBody() {
        UrlEncodedFormEntity entity = null;

        List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
        try {
            final Settings settings = VippieApplication.getSettings();
            nvps.add(new BasicNameValuePair("l", settings.getUserName()));
            nvps.add(new BasicNameValuePair("p", settings.getPassword()));
            // The params field is sent only for block and unblock; the list query carries just the
            // credentials and the method.
            if (login != null) {
                nvps.add(new BasicNameValuePair("params", login));
            }

            nvps.add(new BasicNameValuePair("method", method));
            entity = new UrlEncodedFormEntity(nvps);
        } catch (UnsupportedEncodingException e) {
            // On encoding failure the entity stays null and the request goes out with no body.
            Log.e(TAG, "", e);
        }
        return entity;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        final Map<String, String> headers = new HashMap<String, String>();
        final String authHeader = "AUTH_USER:AUTH_PASSWORD";
        // A fixed credential pair is sent as HTTP Basic authorization, separate from the account
        // credentials in the form body.
        headers.put("Authorization", "Basic " + Base64.encodeToString(authHeader.getBytes(), Base64.NO_WRAP));
        return headers;
    }

}
