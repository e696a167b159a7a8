/*
 * Builds a POST that looks up a number, with Basic credentials from settings in the Authorization
 * header. The body is JSON with id 1, method MobileTopUp.Lookup and params holding the number.
 * setRequestBody must run first, since getRequestBody only returns what it stored, and that is
 * null until then.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class HttpTransferLookup implements IHttpAction {
	private final String METHOD = "MobileTopUp.Lookup";
	private StringEntity mRequestBody;

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context contex) {

		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();

		String headerValue = Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + headerValue);
		return headers;
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}

	/**
	 * Only params[0] is used; an empty array throws inside the try, so the error is logged and any
	 * earlier body stays.
	 */
	public void setRequestBody(String[] params) {
		try {
			String number = params[0];
			JSONObject jsonRequestBody = new JSONObject();

			JSONObject jsonParams = new JSONObject();
			jsonRequestBody.put("id", 1);
			jsonRequestBody.put("method", METHOD);
			jsonParams.put("number", number);
			jsonRequestBody.put("params", jsonParams);
			mRequestBody = new StringEntity(jsonRequestBody.toString());
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public String getUrl() {
		return "";
	}

	/**
	 * The body must parse as a JSON object; then it fails when the text contains "error" anywhere,
	 * in a key or a value, and succeeds otherwise. Both outcomes wrap the re-serialized object in
	 * a one-element array, and invalid JSON becomes FAIL through getErrorResponse.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
		try {
			JSONObject result = new JSONObject(responseBody);
			if (!responseBody.contains("error")) {
				return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { result.toString() });
			} else
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[] { result.toString() });
		} catch (JSONException e) {
			return getErrorResponse(e);
		}
	}

	private static HttpActionResponse getErrorResponse(JSONException e) {
		Log.e("HTTP: Problem with parsing json reqest", e);
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
	}
}
