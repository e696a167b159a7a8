/*
 * Sets or reads the current user's recommender through the /reco.ashx service and reports through
 * an IRecomendationProvider. Each accepted call posts form fields on a new thread.
 * setRecomenderFromUsername and setRecomenderFromPhonenumber validate the value on the caller's
 * thread, then post the type as "t" and the value as "v". getRecomender posts no fields and reads
 * "t" and "v" back from a JSON reply, while a reply of three characters or fewer is treated as a
 * numeric error code. Callbacks run on the worker thread and read mProvider, so a listener must be
 * set before any reply arrives.
 */
package unique.packagename.features.recomend;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

public class RecomendationProvider {

	private static final String WS_RECOMENDATION_LINK = "/reco.ashx";
	/**
	 * Keys shared by the posted form fields and by the JSON reply to a get.
	 */
	private static final String RECOMENDER_KEY_TYPE = "t";
	private static final String RECOMENDER_KEY_VALUE = "v";
	public static final String RECOMENDER_TYPE_USER_NAME = "un";
	public static final String RECOMENDER_TYPE_PHONE_NUMBER = "pn";
	protected IRecomendationProvider mProvider;
	/**
	 * this code means that user to whom person wants to set recomender has
	 * already set other recomender
	 */
	private static final int RECOMENDER_ALREADY_SET = 426;
	/**
	 * Inclusive length bounds: a phone value of 7 to 15 characters passes, and a user name needs
	 * at least 6 letters.
	 */
	private static final int LENGTH_PHONENUMBER_MIN = 7;
	private static final int LENGTH_PHONENUNUMBER_MAX = 15;
	private static final int LENGTH_ID_MIN = 6;
	private static final int RECOMENDER_SET_ERROR = -2;
	private static final int RECOMENDER_GET_ERROR = -1;

	public void setRecomendationProvider(IRecomendationProvider provider) {
		mProvider = provider;
	}

	public void setRecomenderFromUsername(String userName) {
		setRecomender(RECOMENDER_TYPE_USER_NAME, userName);
	}

	public void setRecomenderFromPhonenumber(String phoneNumber) {
		setRecomender(RECOMENDER_TYPE_PHONE_NUMBER, phoneNumber);
	}

	public void getRecomender() {
		new Thread() {
			public void run() {
				List<NameValuePair> inputData = new ArrayList<NameValuePair>();
				String response = request(inputData);
				handleGetResponse(response);
			}
		}.start();
	}

	protected void handleGetResponse(String response) {
		// Replies of up to three characters, such as an error code or the empty string from a
		// failed request, produce no callback here.
		if (response.length() > 3) {
			try {
				JSONObject array = new JSONObject(response);
				String type = array
						.getString(RecomendationProvider.RECOMENDER_KEY_TYPE);
				String value = array
						.getString(RecomendationProvider.RECOMENDER_KEY_VALUE);
				mProvider.onWhoRecomendsResponse(type, value);
			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}
	}

	private void setRecomender(final String type, final String value) {
		// Invalid input is dropped before any thread starts, so neither a request nor a callback
		// follows.
		if (isSetInputDataCorrect(value, type)) {
			final List<NameValuePair> inputData = new ArrayList<NameValuePair>(
					2);
			inputData
					.add(new BasicNameValuePair(RECOMENDER_KEY_TYPE, type));
			inputData.add(new BasicNameValuePair(RECOMENDER_KEY_VALUE, value));
			new Thread() {
				public void run() {				
					String response = request(inputData);
					handleSetResponse(response, value);
				}
			}.start();
		}
	}

	private boolean isSetInputDataCorrect(String value, String type) {
		// Phone values are checked by length only, so "+48 123 456" (11 characters) passes; user
		// names must also be letters only, so "abc123" fails.
		if (RECOMENDER_TYPE_PHONE_NUMBER.equals(type)) {
			int length = value.length();
			if (length < LENGTH_PHONENUMBER_MIN
					|| length > LENGTH_PHONENUNUMBER_MAX)
				return false;
		} else if (RECOMENDER_TYPE_USER_NAME.equals(type)) {
			if (value.length() <LENGTH_ID_MIN || !hasOnlyLetters(value))
				return false;
		} else {
			return false;
		}

		return true;
	}

	public boolean hasOnlyLetters(String name) {
		return name.matches("^[a-zA-Z]+$");
	}

	private void handleSetResponse(String response, String value) {
		Log.d("RecomendationProvider set response: " + response);
		// A longer reply is only parsed to confirm it is JSON; no callback is made for it.
		if (response.length() > 3) {
			try {
				new JSONObject(response);
			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		} else {
			// we got error
			try {
				// we should get numberic value
				handleSetError(response, value);
			} catch (Exception e) {
				Log.e(
						"RecomendationProvider: recomender set, p[roblem parsing response",
						e);
			}
		}
	}

	private void handleSetError(String response, String value) {
		int errorCode = Integer.parseInt(response);
		switch (errorCode) {
		// A reply of "426" reports the value that was to be set; any other code, such as "500", is
		// passed on as text.
		case RECOMENDER_ALREADY_SET:
			mProvider.onRecomenderAlreadySet(value);
			break;
		default:
			mProvider.onRecomenderSetResponse(response);
			break;
		}
	}

	private String request(List<NameValuePair> inputData) {
		// Stays empty when the request throws, and the handlers then treat it as an error reply.
		String response = "";
		if (inputData != null) {
			FastPostHttpUserAuth req = new FastPostHttpUserAuth();
			try {
				response = req.request(inputData, VippieApplication
						.getWAServersProvider().createUri(
								WS_RECOMENDATION_LINK));
				Log.d("response: " + response);
			} catch (Exception e) {
				Log.e(e);			
			}
		}
		return response;
	}
}
