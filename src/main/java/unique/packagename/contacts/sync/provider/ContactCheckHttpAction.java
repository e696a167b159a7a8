/*
 * Describes one HTTP POST to the contacts endpoint that asks for the result of an earlier upload,
 * identified by the token given to the constructor. The request is a UTF-8 form holding the user's
 * login, password, the token and the "check" method, sent with a Basic Authorization header. A
 * JSON body is parsed into ADD and DEL PhoneDelta lists; a short body is read as a numeric failure
 * status code.
 */
package unique.packagename.contacts.sync.provider;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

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
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

class ContactCheckHttpAction implements IHttpAction {
    private static final String TAG = "ContactUploadHttpAction";
    private static final String URL_SUFIX = "/contacts.ashx";
    private static final String METHOD_CHECK_TOKEN = "check";
    private String token;

    ContactCheckHttpAction(String code) {
        token = code;
    }

    @Override
    public String getUrl() {
        // The URL is built by the server provider from the "/contacts.ashx" suffix.
        return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
    }

    @Override
    public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
        // Body length picks the case. Bodies longer than three characters are parsed as JSON. "{}"
        // (two characters) counts as an empty OK result. Any other body of three characters or
        // fewer must be a number, such as "454", which becomes the FAIL status code.
        if (response.length() > 3) {
            try {
                return new HttpActionResponse(HttpActionResponse.Status.OK, parseJSonResponse(response));
            } catch (JSONException e) {
                Log.e(TAG, "", e);
                // A body that fails JSON parsing gives FAIL with code 996. That is not 454, so the
                // caller stops polling.
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, 996);
            }
        } else if (response.equals("{}")) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new ArrayList<PhoneBookContact.PhoneDelta>());
        } else {
            try {
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
            } catch (NumberFormatException e) {
                // A short body that is not numeric gives 999, which also ends polling.
                return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
            }
        }
    }

    /**
     * Missing "add" or "del" objects are skipped, so a JSON object with neither key gives an empty
     * list and an OK status. ADD deltas come before DEL deltas in the result. The "del" key is
     * read from a second parse of the same text.
     */
    private List<PhoneBookContact.PhoneDelta> parseJSonResponse(String response) throws JSONException {
        List<PhoneBookContact.PhoneDelta> deltaList = new ArrayList<>();

        JSONObject json = new JSONObject(response);
        JSONObject adds = json.optJSONObject("add");
        if (adds != null) {
            List<PhoneBookContact.PhoneDelta> addlist = PhoneBookContact.parseDeltaContacts(PhoneBookContact.PhoneDelta.Type.ADD, adds);
            deltaList.addAll(addlist);
        }
        JSONObject deletes = new JSONObject(response).optJSONObject("del");
        if (deletes != null) {
            List<PhoneBookContact.PhoneDelta> dellist = PhoneBookContact.parseDeltaContacts(PhoneBookContact.PhoneDelta.Type.DEL, deletes);
            deltaList.addAll(dellist);
        }

        return deltaList;
    }

    @Override
    public StringEntity getRequestBody() {
        // If UTF-8 is reported unsupported, the exception is swallowed and null is returned as the
        // body.
        StringEntity entity = null;
        try {
            Settings settings = VippieApplication.getSettings();
            List<NameValuePair> pairs = new ArrayList<>(4);
            pairs.add(new BasicNameValuePair("l", settings.getUserName()));
            pairs.add(new BasicNameValuePair("p", settings.getPassword()));
            pairs.add(new BasicNameValuePair("cl", token));
            pairs.add(new BasicNameValuePair("sm", METHOD_CHECK_TOKEN));
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs, "UTF-8");

            return formEntity;
        } catch (UnsupportedEncodingException ignored) {}

        return entity;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        // The header carries the Base64 form of the fixed credential string, encoded with the
        // platform default charset. NO_WRAP keeps line breaks out of the header value.
        Map<String, String> headers = new HashMap<>();

        String auth = "API_USER:API_PASSWORD";
        headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

        return headers;
    }
}
