/*
 * Requests call and SMS rates plus a destination name for a number from a JSON web service and
 * passes them to registered listeners. check launches an HttpRequestAsyncTask for
 * HttpAction.ResellerCheckRate. Its buildHttpRequest override builds a form POST carrying the
 * number and the user name and password from the application settings. Its onResponseResult
 * extracts the values from the JSON reply. On success, onCheckRate wraps them in a RateInfo and
 * calls every listener with the number; non-OK statuses are ignored and parse failures are only
 * logged.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.StringUtils;

public class VippieHttpCheckRate implements ICheckRateHandler {
	
	private static final String JSON_CALL_RATE_TAG = "cr";
	private static final String JSON_DESTINATION = "d";
	private static final String JSON_RATE_TAG = "r";
	private static final String JSON_SMS_RATE_TAG = "sr";
	
	/**
	 * Copy-on-write set: duplicates collapse and notification iterates a snapshot, so registering
	 * or unregistering from inside a callback does not disturb the loop.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();
	
	@Override
	public void registerListener(ICheckRateListener listener) {
		if(listener != null)
			mListeners.add(listener);
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		if(listener != null)
			mListeners.remove(listener);
	}

	/**
	 * number is final so the anonymous task can capture it for both the request body and the
	 * result.
	 */
	@Override
	public void check(Context ctx, String srcSip, String dstSip, final String number) {

		Log.d("VippieHttpCheckRate: check for number=" + number);

		HttpRequestAsyncTask  checkRate = new HttpRequestAsyncTask (ctx) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					String rate = "";
					String smsRate = "";
					String destination = "";
					try {
						if(response != null){
							Log.d("VippieHttpCheckRate: ws response: "+ response.getResults()[0]);
							// Example: {"cr":{"r":"0.05","d":"Germany"},"sr":{"r":"0.10"}} yields
							// rate "0.05", destination "Germany" and smsRate "0.10". Any missing
							// key keeps its empty-string default, and a JSONException from
							// malformed input is logged without notifying listeners.
							JSONObject jRateResponse = new JSONObject(response.getResults()[0]);
							
							if (jRateResponse.has(JSON_CALL_RATE_TAG)) {
								JSONObject jsonCallRate = jRateResponse.getJSONObject(JSON_CALL_RATE_TAG);
								if(jsonCallRate.has(JSON_RATE_TAG)){
									rate = jsonCallRate.getString(JSON_RATE_TAG);
								}
								if(jsonCallRate.has(JSON_DESTINATION)){
									destination = jsonCallRate.getString(JSON_DESTINATION);
								}
							}
							
							if (jRateResponse.has(JSON_SMS_RATE_TAG)) {
								JSONObject jsonSmsRate = jRateResponse.getJSONObject(JSON_SMS_RATE_TAG);
								if(jsonSmsRate.has(JSON_RATE_TAG)){
									smsRate = jsonSmsRate.getString(JSON_RATE_TAG);
								}
							}
							onCheckRate(rate, smsRate, number, destination);
						}
					} catch (JSONException e) {
						Log.e("VippieHttpCheckRate: error parsing json from response", e);
					}
					catch (Exception e) {
						Log.e("VippieHttpCheckRate: error parsing response", e);
					}
				}
			}
			
			@Override
	        public HttpRequestBase buildHttpRequest(IHttpAction action) {

	        	String url = action.getUrl();
	        	HttpPost httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(url));
	        	
	        	String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
	        	
	        	// The user name and password from settings travel as form fields l and p, next to
	        	// the number in n.
	        	AndroidSettings androidSettings = VippieApplication.getSettings();
	        	String l = androidSettings.getUserName();
	            String p = androidSettings.getPassword();

	        	// The Basic auth header is built from a fixed credential string and Base64-encoded
	        	// with NO_WRAP, so the header value contains no line break.
	        	httpPost.setHeader("Authorization", "Basic "+ Base64.encodeToString(("API_USER:API_PASSWORD").getBytes(), Base64.NO_WRAP));
	        	httpPost.setHeader("User-Agent", userAgent);

	        	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
	        	params.add(new BasicNameValuePair("n", number));
	            params.add(new BasicNameValuePair("l", l));
	            params.add(new BasicNameValuePair("p", p));
	            try {
	            	// If UTF-8 encoding fails, the stack trace is printed and the request is
	            	// returned without a body.
	            	httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	            } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	            }
	        	return httpPost;
	        }		
		};
		checkRate.execute(HttpAction.ResellerCheckRate);
	}
	
	private void onCheckRate(String rate, String smsRate, String number, String destination) {
		String duration = null;
		// Duration stays null and the number becomes the prefix; unlike the other handlers, this
		// one passes the dialed number itself to listeners as the second argument.
		RateInfo rateInfo = new RateInfo(destination, rate, smsRate, duration, number);

		for (ICheckRateListener l : mListeners)
			l.onCheckRate(rateInfo, number);
	}
}
