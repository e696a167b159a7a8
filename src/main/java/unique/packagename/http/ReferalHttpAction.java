/*
 * Sends a POST with no extra headers whose body is the plain text sm=referral&pm= followed by the
 * first parameter. The reply is read as a JSON array of strings.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class ReferalHttpAction implements IHttpAction {
	private StringEntity mRequestBody;

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context contex) {
		Map<String, String> headers = null;

		return headers;
	}

	@Override
	public StringEntity getRequestBody() {
		return mRequestBody;
	}

	/**
	 * params[0] goes into the body as given, without URL encoding; this must be called before the
	 * request is built, or the body stays null.
	 */
	public void setRequestBody(String[] params) {
		String body = String.format("sm=referral&pm=%s", params[0]);
		try {
			mRequestBody = new StringEntity(body);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
	}

	@Override
	public String getUrl() {
		return "";
	}

	/**
	 * A reply ["x","y"] becomes OK with {"x","y"}; anything that is not a JSON array becomes FAIL
	 * through getErrorResponse.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
		try {
			JSONArray result = new JSONArray(responseBody);
			String[] results = new String[result.length()];
			for (int i = 0; i < result.length(); i++) {
				results[i] = result.getString(i);
			}
			return new HttpActionResponse(HttpActionResponse.Status.OK, results);
		} catch (JSONException e) {
			return getErrorResponse(e);
		}
	}

	private static HttpActionResponse getErrorResponse(JSONException e) {
		Log.e("HTTP: Problem with parsing json reqest", e);
		return new HttpActionResponse(HttpActionResponse.Status.FAIL, "HTTP: Problem with parsing json reqest", e);
	}
}
