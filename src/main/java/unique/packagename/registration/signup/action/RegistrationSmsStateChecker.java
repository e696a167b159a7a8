package unique.packagename.registration.signup.action;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/** --------------------------------------------------------------------------------------------------------------------
 * RegistrationSmsStateChecker allows connecting to WA server and checking own registration
 * sms state (current status) - using POST http request. For passed "udid" parameter
 * server verifies if decription has been already created and returns content about its state.
 * 
 * example for response: {"s":"delivered","c":"0"}
 * 
 * --------------------------------------------------------------------------------------------------------------------
 */
public class RegistrationSmsStateChecker {

	private static final String JSON_RESPONSE_STATUS = "s";
	private static final String JSON_RESPONSE_CODE = "c";
	/**
	 * direct server address where delivery statues of send sms are being returned.
	 */
	private static final String WS_DEVLIVERY_STATUS_LINK = "/ds.ashx";

	
	// ---------------------
	/**
	 * user implemented handling strategy regarding recieving register sms states.
	 */
	private IRegistrationSmsStateChecker mChecker;

	
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Creates a checker reporting sms states to the given handler.
	 * @param checker
	 */
	public RegistrationSmsStateChecker(IRegistrationSmsStateChecker checker) {
		// Every callback goes to this handler synchronously on the thread that called check, so it
		// must not be null.
		mChecker = checker;
	}
	
	/**
	 * Called to start registration sms state checking by server using http request.
	 * @param udidNumber
	 */
	public void check(String udidNumber) {
		// Starts empty so that a failed request leaves a value the length check can reject without
		// a null test.
		String responseText = "";
		
		/** Prepare request parameters using WA sign up similar api*/
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
		BasicNameValuePair numberParam = new BasicNameValuePair("udid", udidNumber);
		parameters.add(numberParam);
	
		// check blocks on this request, so it has to run off the UI thread.
		FastPostHttp client = new FastPostHttp();
		try {			
			/** send check request to the WA server */
			responseText = client.request(parameters, VippieApplication.getWAServersProvider().createUri(WS_DEVLIVERY_STATUS_LINK));
		} catch (Exception e) {
			Log.e("Error sending registration set one request ", e);
			// The handler gets an "error" state with code -1 when the request throws; responseText
			// then stays empty, so the length check below skips parsing and no second callback
			// follows.
			handleResponseAsError(udidNumber);
		}
		
		// Only bodies longer than three characters are parsed; an empty body, including the one
		// left after a failed request, produces no callback here.
		if (responseText.length() > 3) {
			handleDeliveryStatusResponseAsJson(responseText, udidNumber);
    	}
	}
	
	/** performs appropriate action using <code>mChecker</code> interface when 
	 *  webapi server returns response that it's status has been updated. 
	 *  json contains udid & additional info about the state of sms code
	 **/
	private void handleDeliveryStatusResponseAsJson(String httpResponse, String udidNumber) {
		try {
			JSONObject json = new JSONObject(httpResponse);
			
			String status = json.getString(JSON_RESPONSE_STATUS);
			// The "c" field arrives as a JSON string, so it is read with getString and parsed; a
			// non-numeric value throws NumberFormatException, which the JSONException catch below
			// does not handle. Example: {"s":"delivered","c":"0"} gives status "delivered" and
			// code 0.
			int code = Integer.parseInt(json.getString(JSON_RESPONSE_CODE));
		
			mChecker.onSmsState(udidNumber, new RegistrationSmsState(status, code));
			
		} catch (JSONException e) {
			// A malformed body or a missing "s" or "c" key is only logged, and the handler is not
			// called for it.
			Log.d("RegistrationSmsStateCheck: error or not a JsonObject " + httpResponse);
			e.printStackTrace();
		}
	}
	
	private void handleResponseAsError(String udidNumber) {
		// -1 lies outside the server codes listed in RegistrationSmsState, so it marks a local
		// failure apart from any server answer.
		mChecker.onSmsState(udidNumber, new RegistrationSmsState(RegistrationSmsState.ERROR_STATUS, -1));
	}
	
	
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * RegistrationSmsState
	 * 
	 * --------------------------------------------------------------------------------------------------------------------
	 */
	public class RegistrationSmsState {

		/**
		 * sms has been delivered to the device
		 */
		public static final int SMS_STATUS_CODE_DELIVERED   = 0 ;
		
		/** destination is not known to the SMSC server.*/
		public static final int SMS_STATUS_CODE_UNKNOWN    = 1 ;
				
		/**  the destination is temporary absent. */
		public static final int SMS_STATUS_CODE_ABSENT_TEMPORARY   = 2 ;
		
		/**  the destination is absent for a long duration. */
		public static final int SMS_STATUS_CODE_ABSENT_PERMANENT   = 3 ;
	
		/**  the destination is barred. */
		public static final int SMS_STATUS_CODE_BARRED   = 4 ;
		
		/** the destination has changed service provider.	 */
		public static final int SMS_STATUS_CODE_PORTABILITY_ERROR  = 5 ;
	
		/** the cost of delivering this message exceeds the delivery budget. */
		public static final int SMS_STATUS_CODE_ANTI_SPAM_REJECT   = 6 ;
	
		/** the destination is busy. */
		public static final int SMS_STATUS_CODE_BUSY  = 7 ;
	
		/** there was a network error exceeding maximum retries. */
		public static final int SMS_STATUS_CODE_NETWORK_ERROR   = 8 ;
	
		/** the destination does not exist. */
		public static final int SMS_STATUS_CODE_ILLEGAL_NUMBER   = 9 ;
	
		/** there was a message error. */
		public static final int SMS_STATUS_CODE_INVALID_MESSAGE   = 10 ;
		
		/** destination is unroutable. */
		public static final int SMS_STATUS_CODE_UNROUTABLE  = 11 ;
		
		/** origin is invalid. */
		public static final int SMS_STATUS_CODE_ILLEGAL_SENDER   = 15 ;
	
		/** general delivery error */
		public static final int SMS_STATUS_CODE_GENERAL_ERROR   = 99 ;

		private static final String ERROR_STATUS = "error";

		public int code = 0;
		public String status;
	

		public RegistrationSmsState(String status, int code) {
			this.code = code;
			this.status = status;
		}

		@Override
		public String toString() {
			return "registration state: " + code + " " + status;
		}
	}
}
