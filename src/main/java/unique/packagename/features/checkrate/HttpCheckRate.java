/*
 * Looks up a call rate with an HTTP GET and forwards it to registered listeners. check runs a
 * CheckRateAction through an HttpRequestAsyncTask. The action builds the URL and parses the
 * plain-text reply into a two-element array holding the destination and the rate. On an OK status,
 * the anonymous task's onResponseResult passes that array to onCheckRate, which wraps it in a
 * RateInfo and calls every listener; other statuses notify no one.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.entity.StringEntity;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.AndroidSettings;

public class HttpCheckRate implements ICheckRateHandler {

	/**
	 * Copy-on-write set: duplicate registrations collapse into one, and onCheckRate iterates a
	 * snapshot, so a listener may unregister itself during its callback without breaking the loop.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateHandler.ICheckRateListener>();
	
	@Override
	public void registerListener(ICheckRateHandler.ICheckRateListener listener) {
		if(listener != null)
			mListeners.add(listener);
	}

	@Override
	public void unregisterListener(ICheckRateHandler.ICheckRateListener listener) {
		if(listener != null)
			mListeners.remove(listener);
	}
	
	class CheckRateAction implements IHttpAction {

		private String mNumber;
		
		public CheckRateAction(String number) {
			mNumber = number;
		}
		
		@Override
		public String getUrl() {
			String url = "https://rates.example";
			AndroidSettings androidSettings = VippieApplication.getSettings();
			String username = androidSettings.getUserName();
			String password = androidSettings.getPassword();
			
			url = url.replace("@user@", username);
			url = url.replace("@password@", password);
			url = url.replace("@prefix@", mNumber);
			
			return url;
		}

		@Override
		public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
			// A key that is absent, or that has no terminating ';', yields null, and that null
			// flows into RateInfo unchanged.
			String destination = getValue(response, "destination=", ";");
			String rate = getValue(response, "rate=", ";");
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { destination, rate });
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}
		
		/**
		 * Method searches for first occurrence of <tt>startValue</tt> in the <tt>response</tt> and then for the first <tt>endValue</tt> from this index to extract value
		 * @param response String to get value from
		 * @param startValue String to search for
		 * @param endValue String to search for 
		 * @return value placed in the <tt>reponse</tt> between <tt>startValue</tt> and <tt>endValue</tt> or <tt>null</tt>
		 */
		private String getValue(String response, String startValue, String endValue) {
			// Example: for "destination=Poland;rate=0.05;" and "rate=", start is 19 and the ';'
			// search from there finds 28, which is at least 19+5, so substring(24, 28) gives
			// "0.05".
			int start = response.indexOf(startValue);
			if(start >= 0) {
				int end = response.indexOf(endValue, start);
				if(end >= start + startValue.length()) {
					return response.substring(start + startValue.length(), end);
				}
			}
			return null;
		}
		
		@Override
		public Map<String, String> getHeaders(Context ctx) {
			return null;
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}
	}
	
	@Override
	public void check(Context ctx, String srcSip, String dstSip, String number) {

		Log.d("HttpCheckRate: check for number=" + number);

		HttpRequestAsyncTask  checkRate = new HttpRequestAsyncTask (ctx) {
			@Override
			public void onResponseResult(HttpActionResponse response) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					onCheckRate(response.getResults());
				}
			}
		};
		checkRate.execute(new CheckRateAction(number));
		
	}
	
	private void onCheckRate(String[] values) {
		String destination = values[0];
		String rate = values[1]; // Cena minutowa
		
		// The four-argument constructor leaves duration and prefix null and fixes the SMS rate at
		// "-1"; listeners receive an empty string as the number.
		RateInfo rateInfo =  new RateInfo(destination, rate, null, null);
		for(ICheckRateListener l : mListeners)
			l.onCheckRate(rateInfo, "");	
	}

}
