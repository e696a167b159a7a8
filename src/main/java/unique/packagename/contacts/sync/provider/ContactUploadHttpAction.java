/*
 * Uploads the phone book contacts to the contacts endpoint as a POST form and turns the server's
 * reply into a status. getRequestBody sends the user's login and password, the sync method given
 * to the constructor, and a JSON array built from the contacts. Each phone entry becomes a
 * "numbers" item if it passes the digit and length checks; otherwise it becomes an "emails" item.
 * A reply longer than three characters counts as success; a shorter one is read as a numeric error
 * code.
 */
package unique.packagename.contacts.sync.provider;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;

class ContactUploadHttpAction implements IHttpAction {
	private static final String URL_SUFIX = "/contacts.ashx";
	public static final String RESPONSE_TYPE = "http";
	/**
	 * Both length bounds are exclusive in isNumberProperLength, so an accepted number has 8 to 14
	 * digits.
	 */
	public static int MAX_NUMBER_LENGTH = 15;
	public static Long MAX_NUMBER_AS_LONG = 999999999999999l;
	public static int MIN_NUMBER_LENGTH = 7;
	public static Long MIN_NUMBER_AS_LONG = 999999L;

	private List<PhoneBookContact> contacts;
	private String method;
	public static final String TAG = "ContactUploadHttpAction";

	/**
	 * The method string is sent unchanged as the "sm" form field. The contacts list may be null or
	 * empty, in which case "[]" is uploaded.
	 */
	ContactUploadHttpAction(String method, List<PhoneBookContact> contacts) {
		super();
		this.method = method;
		this.contacts = contacts;
	}

	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
	}

	/**
	 * The JSON is rebuilt on every call. The result is null only if UTF-8 encoding is unsupported.
	 */
	public StringEntity getRequestBody() {
		UrlEncodedFormEntity ret;

		try {

			Settings settings = VippieApplication.getSettings();

			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("l", settings.getUserName()));
			params.add(new BasicNameValuePair("p", settings.getPassword()));
			params.add(new BasicNameValuePair("cl", getContactInJSon()));
			params.add(new BasicNameValuePair("sm", method));
			params.add(new BasicNameValuePair("rp", RESPONSE_TYPE));

			ret = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
			ret = null;
		}

		return ret;
	}

	/**
	 * Produces an array of objects, each with "id", "name", "numbers" and "emails". Each phone or
	 * email object carries "mark" and "os".
	 */
	private String getContactInJSon() {
		JSONArray contactArray = new JSONArray();

		if (contacts == null || contacts.isEmpty()) {
			return contactArray.toString();
		}

		try {
			for (final PhoneBookContact contact : contacts) {
				JSONObject contactObj = new JSONObject();
				contactObj.put("id", contact.getContactId());
				contactObj.put("name", contact.getDisplayName());
				JSONArray phonesArray = new JSONArray();
				JSONArray emailsArray = new JSONArray();

				for (final Entry<String, PhoneIds> currentPhoneEntry : contact.getPhonesMap().entrySet()) {
					final PhoneIds currentPhoneIds = currentPhoneEntry.getValue();
					// if the contact has database id other than -1, it means
					// that it was found in phone contact provider
					if (currentPhoneIds.getForeignId() > -1 && isProperDigitOnlyNumber(currentPhoneEntry.getKey())) {
						JSONObject phoneObj = new JSONObject();
						// The key has at most 14 digits, so Long.parseLong cannot overflow here.
						phoneObj.put("number", Long.parseLong(currentPhoneEntry.getKey()));
						// if this contact has our database id other than -1,
						// it means that it was synced already with server
						if (currentPhoneIds.getOurId() == -1) {
							phoneObj.put("mark", 0);
						} else {
							phoneObj.put("mark", 1);
						}

						phoneObj.put("os", "and");

						phonesArray.put(phoneObj);

					} else { // treat it as an email contact
						JSONObject emailObj = new JSONObject();
						emailObj.put("email", currentPhoneEntry.getKey());

						// if this contact has our database id other than -1,
						// it means that it was synced already with server
						if (currentPhoneIds.getOurId() == -1) {
							emailObj.put("mark", 0);
						} else {
							emailObj.put("mark", 1);
						}

						emailObj.put("os", "and");

						emailsArray.put(emailObj);
					}
				}
				contactObj.put("numbers", phonesArray);
				contactObj.put("emails", emailsArray);

				contactArray.put(contactObj);
			}

		} catch (JSONException e) {
			Log.e(TAG, "", e);
			// One bad entry discards the whole array, so an empty "[]" is uploaded instead of a
			// partial list.
			contactArray = new JSONArray();
		}

		return contactArray.toString();
	}

	private boolean isProperDigitOnlyNumber(String number) {
		return containsOnlyDigits(number) && isNumberProperLength(number);
	}

	private boolean containsOnlyDigits(String number) {
		String numberRegex = "[0-9]+"; // only numbers
		// String.matches must cover the whole string, so an empty key or any non-digit such as
		// '+', '-' or a space fails.
		return number.matches(numberRegex);
	}

	private boolean isNumberProperLength(String number) {
		// Worked example: "1234567" has length 7, which is not > 7, so it is rejected. "12345678"
		// has length 8 and is accepted. A 15-digit number is rejected because 15 is not < 15.
		return number.length() > MIN_NUMBER_LENGTH && number.length() < MAX_NUMBER_LENGTH;
	}

	public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
		HttpActionResponse ret;

		// A short reply is taken to be an error code. For example, "12" gives FAIL with 12, while
		// "" or "ab" cannot be parsed and gives FAIL with 999.
		if (response.length() > 3) {
			ret = new HttpActionResponse(Status.OK, response);
		} else {
			try {
				int errorId = Integer.parseInt(response);
				ret = new HttpActionResponse(Status.FAIL, errorId);
			} catch (NumberFormatException e) {
				ret = new HttpActionResponse(Status.FAIL, 999);
			}
		}
		return ret;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> ret = new HashMap<String, String>();
		String login = "and";
		String password = "YOUR_PASSWORD";
		String authKey = "Authorization";
		String authValue = "Basic " + Base64.encodeToString(String.format("%s:%s", login, password).getBytes(), Base64.NO_WRAP);
		ret.put(authKey, authValue);
		return ret;
	}
}
