/*
 * Builds a POST whose body is a JSON object with id 1, method MobileTopUp.Do and a params object.
 * The params hold the number, country code, operator id, product id and an empty SMS text. Headers
 * carry Basic credentials from settings, and a reply counts as success only when its JSON result
 * field is true.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class HttpTransferDo implements IHttpAction {
	private final String METHOD = "MobileTopUp.Do";
	private StringEntity mRequestBody;
	private final String number;
	private final String country;
	private final String operatorId;
	private final String productId;

	public HttpTransferDo(String number, String country, String operatorId, String productId) {
		this.number = number;
		this.country = country;
		this.operatorId = operatorId;
		this.productId = productId;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context contex) {

		Map<String, String> headers = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();

		// The value is Base64 of "user:password" with NO_WRAP, so no line break lands inside the
		// header; the string is converted to bytes with the platform default charset.
		String headerValue = Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", "Basic " + headerValue);
		return headers;
	}

	/**
	 * Rebuilds the body on every call and stores it in mRequestBody; if building fails, the error
	 * is logged and the previously stored body is returned, which is null on the first call.
	 */
	@Override
	public StringEntity getRequestBody() {
		try {
			JSONObject jsonRequestBody = new JSONObject();

			JSONObject params = new JSONObject();
			jsonRequestBody.put("id", 1);
			jsonRequestBody.put("method", METHOD);

			params.put("number", number);
			params.put("countryCode", country);
			params.put("operatorId", operatorId);
			params.put("productId", productId);
			params.put("recipientSmsText", "");

			jsonRequestBody.put("params", params);
			mRequestBody = new StringEntity(jsonRequestBody.toString());
		} catch (Exception e) {
			Log.e(e);
		}
		return mRequestBody;
	}

	@Override
	public String getUrl() {
		return "";
	}

	/**
	 * A reply {"result":true} returns OK with the raw body text. {"result":false}, a missing
	 * result field or invalid JSON each return FAIL with STATUS_UNKNOWN.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
		try {
			JSONObject jsonObject = new JSONObject(responseBody);
			boolean result = jsonObject.getBoolean("result");
			if (result) {
				return new HttpActionResponse(HttpActionResponse.Status.OK, responseBody);
			} else {
				try {
					return new HttpActionResponse(HttpActionResponse.Status.FAIL, IHttpAction.STATUS_UNKNOWN);
				} catch (NumberFormatException e) {
					return new HttpActionResponse(HttpActionResponse.Status.FAIL, IHttpAction.STATUS_UNKNOWN);
				}
			}
		} catch (Exception e) {
			return new HttpActionResponse(HttpActionResponse.Status.FAIL, IHttpAction.STATUS_UNKNOWN);
		}
	}
}
