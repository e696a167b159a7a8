/*
 * Sends the given ids in a form POST to /ch.ashx on the server that VippieApplication's WA servers
 * provider resolves. The request carries Basic credentials from settings. The form holds
 * cm=setRead and a pm field with a JSON object listing the ids. A reply body of exactly 200 counts
 * as success.
 */
package unique.packagename.http;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class MarkAsReadHttpAction implements IHttpAction {

	private static final String TAG = "MarkAsReadHttpAction";
	private static final String URL = "/ch.ashx";
	private static final String PM_PARAM = "pm";
	private static final String CM_PARAM = "cm";
	private static final String SET_READ = "setRead";
	private static final String ID_PARAM = "id";

	private List<String> mIds;

	/**
	 * Keeps the caller's list itself, so changes to it before the body is built show up in the
	 * request; a null list throws from getRequestBody, which catches only JSON and encoding
	 * errors.
	 */
	public MarkAsReadHttpAction(List<String> ids) {
		mIds = ids;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL);
	}

	/**
	 * Ids ["a","b"] give cm=setRead and pm={"id":["a","b"]}, URL-encoded into a form body; on a
	 * JSON or encoding error it logs and returns null.
	 */
	@Override
	public StringEntity getRequestBody() {
		JSONObject pm = new JSONObject();
		StringEntity result = null;
		try {


			JSONArray jsonIds = new JSONArray();
			for (String id : mIds) {
				jsonIds.put(id);
			}
			pm.put(ID_PARAM, jsonIds);

			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair(CM_PARAM, SET_READ));
			params.add(new BasicNameValuePair(PM_PARAM, pm.toString()));
			result = new UrlEncodedFormEntity(params);

		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}

		return result;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context contex) {

		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();

		String headerValue = Base64.encodeToString(
				String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + headerValue);
		return headers;
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
		// The reply body, not the HTTP status, is compared; only the exact text 200 gives OK, with
		// no payload.
		if ("200".equals(responseBody)) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, null);
		} else {
			// A three-character body is taken as a status code. A non-numeric one is
			// reported as text.
			if (responseBody.length() == 3) {
				try {
					return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
				} catch (NumberFormatException e) {
					return new HttpActionResponse(HttpActionResponse.Status.FAIL, responseBody);
				}
			} else {
				// A body of any other length, such as an empty one or an error message, is
				// returned whole as the failure text.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, responseBody);
			}
		}
	}
}
