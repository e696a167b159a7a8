/*
 * Posts a purchase's data and signature as JSON to a fixed billing endpoint and reads back a JSON
 * array of strings. The constructor stores both values, getRequestBody serializes them, and
 * getActionResponse turns the reply into the result array or a failure.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFinalize implements IHttpAction {

    /**
     * plainData comes from data and encryptedData from sign; they are sent under those JSON keys.
     */
    String plainData;
    String encryptedData;


    public GooglePaymentFinalize(String data, String sign) {
        this.plainData = data;
        this.encryptedData = sign;
    }

    @Override
    public String getUrl() {
        String url = String.format("%s%s", "https://voip.billing.example/osand/", "android.finalize");
        return url;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        return null;
    }

    @Override
    public HttpActionResponse getActionResponse(String data, Map<String, String> headers) {

        // Each element is converted with getString, so ["a", 5] yields {"a", "5"}. An empty array
        // gives OK with no strings, and any reply that is not a JSON array gives FAIL.
        try {
            JSONArray nvps = new JSONArray(data);
            String[] strings;

            strings = new String[nvps.length()];
            for (int i = 0; i < nvps.length(); i++) {
                strings[i] = nvps.getString(i);
            }

            return new HttpActionResponse(HttpActionResponse.Status.OK, strings);
        } catch (JSONException e) {
            return getErrorResponse(e);
        }
    }

    @Override
    public StringEntity getRequestBody() {
        JSONObject json = new JSONObject();
        // Returns null if building the JSON or the entity fails, so the request then has no body.
        StringEntity str = null;
        try {
            json.put("plainData", plainData);
            json.put("encryptedData", encryptedData);
            str = new StringEntity(json.toString());
        } catch (JSONException e) {
            Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(e);
        }
        return str;

    }

    private static HttpActionResponse getErrorResponse(JSONException e) {
        Log.e("HTTP: Problem with parsing json reqest", e);
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
    }

}
