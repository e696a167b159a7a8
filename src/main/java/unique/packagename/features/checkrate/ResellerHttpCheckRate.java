/*
 * Fetches call and SMS rates for a number from a JSON web service and hands them to registered
 * listeners. check starts an HttpRequestAsyncTask for HttpAction.ResellerCheckRate. Its
 * buildHttpRequest override turns the action into an authenticated form POST, and its
 * onResponseResult reads rate strings out of the JSON reply. A parsed reply reaches onCheckRate,
 * which builds a RateInfo and notifies every listener; non-OK statuses are dropped and parse
 * failures are only logged.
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

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class ResellerHttpCheckRate implements ICheckRateHandler {
	
	private static final String JSON_CALL_RATE_TAG = "cr";
	private static final String JSON_RATE_TAG = "r";
	private static final String JSON_SMS_RATE_TAG = "sr";
	
	/**
	 * Copy-on-write set: duplicates are ignored and onCheckRate iterates a snapshot, so a listener
	 * may unregister during a callback.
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
	 * number is final so the anonymous task's overrides can capture it for the form body and for
	 * the RateInfo prefix.
	 */
	@Override
	public void check(Context ctx, String srcSip, String dstSip, final String number) {

		Log.d("ResellerHttpCheckRate: check for number=" + number);

		HttpRequestAsyncTask  checkRate = new HttpRequestAsyncTask (ctx) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					String rate = "";
					String smsRate = "";
					try {
						if(response != null){
							Log.e("ResellerHttpCheckRate: ws response: "+ response.getResults()[0]);
							// Example: {"cr":{"r":"0.05"},"sr":{"r":"0.10"}} gives rate "0.05" and
							// smsRate "0.10". A missing key leaves its value as the empty string.
							// A "cr" or "sr" that is not an object throws JSONException, which is
							// caught, so no listener is called.
							JSONObject jRateResponse = new JSONObject(response.getResults()[0]);
							
							if (jRateResponse.has(JSON_CALL_RATE_TAG)) {
								JSONObject jsonCallRate = jRateResponse.getJSONObject(JSON_CALL_RATE_TAG);
								if(jsonCallRate.has(JSON_RATE_TAG)){
									rate = jsonCallRate.getString(JSON_RATE_TAG);
								}
							}
							
							if (jRateResponse.has(JSON_SMS_RATE_TAG)) {
								JSONObject jsonSmsRate = jRateResponse.getJSONObject(JSON_SMS_RATE_TAG);
								if(jsonSmsRate.has(JSON_RATE_TAG)){
									smsRate = jsonSmsRate.getString(JSON_RATE_TAG);
								}
							}
							onCheckRate(rate, smsRate, number);
						}
					} catch (JSONException e) {
						Log.e("ResellerHttpBalance: error parsing json from response" + e);
					}
					catch (Exception e) {
						Log.e("ResellerHttpBalance: error parsing response" + e);
					}
				}
			}
			
			@Override
	        public HttpRequestBase buildHttpRequest(IHttpAction action) {

	        	String url = action.getUrl();
	        	HttpPost httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(url));
	        	
	        	String authorization = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
	        	String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();

	        	// Basic auth: the reseller authorization string is Base64-encoded with NO_WRAP so
	        	// that no line break ends up inside the header value.
	        	httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
	        	httpPost.setHeader("User-Agent", userAgent);
	        	
	        	List<NameValuePair> params = new ArrayList<NameValuePair>(1);
	        	params.add(new BasicNameValuePair("n", number));
	            try {
	            	// The only form field, n, carries the dialed number encoded as UTF-8; if
	            	// encoding fails, the request is returned without a body.
	            	httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	            } catch (UnsupportedEncodingException e) {
	                e.printStackTrace();
	            }
	        	return httpPost;
	        }		
		};
		checkRate.execute(HttpAction.ResellerCheckRate);
	}
	
	private void onCheckRate(String rate, String smsRate, String number) {
		String destination = null;
		String duration = null;

		// Destination and duration are left null and the number is stored as the RateInfo prefix;
		// listeners get an empty string as their number argument.
		RateInfo rateInfo =  new RateInfo(destination, rate, smsRate, duration, number);
		for(ICheckRateListener l : mListeners)
			l.onCheckRate(rateInfo, "");
	}
}
