/*
 * Asks /search.ashx on a new thread whether a phone number belongs to a registered user, and
 * reports to an INumberSearch listener. onSearchStart comes first, then either a found or a
 * not-found callback. onSearchEnd is called last from the finally block, also when the request
 * fails.
 */
package unique.packagename.features.search;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;

public class CheckNumberForVippie {

	private INumberSearch listener;

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String FREE_CALL = "free";

	public CheckNumberForVippie(INumberSearch listener) {
		this.listener = listener;
	}

	public void checkForVippie(final String number) {

		new Thread() {
			public void run() {
				listener.onSearchStart();

				List<NameValuePair> inputData = new ArrayList<NameValuePair>(2);
				// Keeps only digits and dots, so "+48 123-456" becomes "48123456".
				String numberToCheck = number.replaceAll("[^0-9.]", "");
				Log.d("check isVippie for number: " + numberToCheck);
				inputData.add(new BasicNameValuePair("pn", numberToCheck));

				FastPostHttp req = new FastPostHttp();
				String response = null;
				try {
					response = req.request(inputData, VippieApplication
							.getWAServersProvider()
							.createUri("/search.ashx"));
					handleSearchResponse(response, number);
				} catch (Exception e) {
					// A failed request or malformed JSON gives neither a found nor a not-found
					// callback, only onSearchEnd.
					Log.e(e);
				} finally {
					listener.onSearchEnd();
				}

				Log.d("Response for check number is in Vippie: \n" + response);
			}
		}.start();
	}

	private void handleSearchResponse(String response, String number)
			throws JSONException {
		if (StringUtils.isNullOrEmpty(response)  || response.equals("[]")) {
			Log.d("xxx number is not Vippie");
			listener.onNotFoundVippieByNb(number);
		} else {
			Log.d("xxx getting Vippie login ");
			JSONArray array = new JSONArray(response);
			// Only the first match in the array is used.
			JSONObject pnObj = array.getJSONObject(0);
			FoundUser fountUser = new FoundUser(pnObj);
			// An empty phone from the server is replaced by the number as the caller gave it, not
			// by the stripped one.
			if ("".equals(fountUser.getPhoneNumber())) {
				fountUser.setPhoneNumber(number);
			}
			listener.onFoundVippieByNb(fountUser);
		}
	}
}
