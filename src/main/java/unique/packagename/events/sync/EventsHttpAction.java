/*
 * Base request for the events API. Every call is a POST to /ch.ashx on the configured server, with
 * a UTF-8 form body that holds the method name under cm and optional JSON params under pm. Each
 * request also carries a Basic Authorization header built from the stored user name and password.
 * Replies are plain strings that are classified by their content.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * <code>IHttpAction</code> implementation for base part of Events sync actions.
 */
public class EventsHttpAction implements IHttpAction {
    public static final String METHOD_MARK_AS_DOWNLOADED = "setDownloaded";
    public static final String METHOD_SETREAD = "setRead";
    public static final String METHOD_DELETE = "delRecord";
    public static final String P_FIRSTID = "fid";
    public static final String P_RESOURCE = "rs";
    public static final String P_ID = "id";

    public static final String TAG = "EventsHttpAction";

    protected static final String METHOD = "cm";
    protected static final String PARAMS = "pm";

    protected final String mMethod;
    protected final JSONObject mParams;

    public EventsHttpAction(String eventAPIMethod, JSONObject eventAPIParams) {
        mMethod = eventAPIMethod;
        mParams = eventAPIParams;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/ch.ashx");
    }

    @Override
    public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
        // Exactly "200" is OK with no values. Otherwise the length decides: "abcd" is OK and
        // carries the body, while "0" or "-1", at three characters or fewer, are FAIL with the
        // body attached.
        if ("200".equals(responseBody)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[0]);
        }
        if (responseBody.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] {responseBody});
        } else {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[] {responseBody});
        }
    }

    @Override
    public StringEntity getRequestBody() {
        // Stays null if UTF-8 encoding is reported as unsupported.
        StringEntity requestBody = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair(METHOD, mMethod));
            if (mParams != null) {
                nameValuePairs.add(new BasicNameValuePair(PARAMS, mParams.toString()));
            }
            requestBody = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException exc) {
            // do nothing
        }
        return requestBody;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> requestHeaders = new HashMap<>();
        Settings settings = VippieApplication.getSettings();
        // The credentials are joined as name:password and Base64 encoded without line breaks. They
        // are read from settings on every call, so a change applies to the next request.
        String authValue = "Basic "
                + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(),
                        Base64.NO_WRAP);
        requestHeaders.put("Authorization", authValue);
        return requestHeaders;
    }

}
