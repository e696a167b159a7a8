/*
 * Fetches a localized string for a key from /res.ashx on a new thread and hands it to
 * IResourceProvider.onResource. The key is posted as "k" and the language goes in an
 * Accept-Language header; the "t" field of the JSON reply is the result.
 */
package unique.packagename.features.resources;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;

public class ResourceGeter {

	public static final String RESOURCE_KEY_RESPONSE = "t";
	public static final String RESOURCE_KEY_WHO_RECOMENDED = "tf";
	/**
	 * Empty string returned when the request fails or the reply is too short.
	 */
	public static final String PROBLEM_GETING_RESOURCE = "";
	private static final String WS_RESOURCE_LINK = "/res.ashx";
	protected IResourceProvider mProvider;

	public void setResourceProvider(IResourceProvider provider) {
		mProvider = provider;
	}

	public boolean provideStringResource(final String key,
			final String language) {
		new Thread() {
			public void run() {
				String response = doStringResourceGet(key, language);
				mProvider.onResource(response);
			}
		}.start();
		// Always true; the string arrives later on the worker thread, so the provider must be set
		// first.
		return true;
	}

	private String doStringResourceGet(String key, String language) {
		Log.i("Resource geter: get res for: " + key + " language: "
				+ language);
		String response = PROBLEM_GETING_RESOURCE;
		List<NameValuePair> inputData = new ArrayList<NameValuePair>(1);
		inputData.add(new BasicNameValuePair("k", key));
		FastPostHttpUserAuth req = new FastPostHttpUserAuth();
		try {
			ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(
					1);
			headers.add(new FastPostHttpHeader("Accept-Language", language));
			response = req.request(inputData, VippieApplication
					.getWAServersProvider().createUri(
							WS_RESOURCE_LINK),
					headers);
			Log.d("response: " + response);
		} catch (Exception e) {
			Log.e(e);
			return response;
		}
		// Replies of three characters or fewer become empty, while a longer reply that is not JSON
		// is returned as the raw body.
		if (response.length() > 3) {
			try {
				JSONObject array = new JSONObject(response);
				response = array.getString(RESOURCE_KEY_RESPONSE);
			} catch (JSONException e) {
				Log.e("Problem parsing resource response: ", e);
			}
		} else {
			response = "";
		}
		return response;
	}
}
