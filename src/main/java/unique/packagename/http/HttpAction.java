/*
 * Defines the fixed set of HTTP requests the app makes, one enum constant each, and how each one's
 * reply is turned into an HttpActionResponse. HttpRequestAsyncTask asks a constant for its method,
 * URL, body and extra headers to build and send the request. It then hands the body and selected
 * headers of a 200 reply back to getActionResponse. JSON replies use a "status" field in which "0"
 * means success, while Login parses XML instead. Balance keeps its URL and method choice in fields
 * between calls, and the static helpers at the end fill user name and password placeholders into
 * URLs.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.settings.AndroidSettings;

/**
 * Each constant overrides every IHttpAction method; as enum constants they are single shared
 * instances, so any field declared in a constant body is shared by every request that uses it.
 */
public enum HttpAction implements IHttpAction {
	GooglePaymentId() {

		@Override
		public String getUrl() {
			return String.format("%s%s", "http://voip.provider.example/osand/", "android.start");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			try {
				JSONObject json = new JSONObject(body);
				// A status of "0" gives OK; any other or missing status gives FAIL with no
				// results, which is returned unchanged below.
				HttpActionResponse response = getStatusFromResponse(name(), json, R.string.billing_missing_transaction_id);
				if (Status.OK.equals(response.getStatus())) {
					// optString returns an empty string when "nonce" is absent, so the empty check
					// below turns a missing nonce into FAIL even though the status was OK.
					String token = json.optString("nonce");
					if (null != token & !"".equals(token)) {
						// The nonce is the only result, at index 0.
						return new HttpActionResponse(Status.OK, new String[]{token});
					}
					return new HttpActionResponse(Status.FAIL, null);
				}
				return response;
			} catch (JSONException e) {
				return getErrorResponse(e);
			}
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public StringEntity getRequestBody() {
			try {
				// buildHttpRequest never asks a GET action for its body, so this empty entity is
				// not sent.
				return new StringEntity("");
			} catch (UnsupportedEncodingException e) {
				Log.e(e);
			}
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	AmazonPayment() {
		@Override
		public String getUrl() {
			return String.format("%s%s", "http://voip.provider.example/osand/", "Amazon.finalize");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			try {
				JSONObject json = new JSONObject(body);
				// getString throws when "status" or "message" is missing, which lands in the catch
				// and becomes a FAIL carrying the exception.
				String status = json.getString("status");
				String msg= json.getString("message");
				if("0".equals(status)) {
					return new HttpActionResponse(Status.OK, new String[]{msg});
				} else {
					// Any status other than "0" is reported as AUTH_FAIL, with the server message
					// as the failure reason and no result array.
					return new HttpActionResponse(Status.AUTH_FAIL, msg, null);
				}
			} catch (JSONException e) {
				return getErrorResponse(e);
			}
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public StringEntity getRequestBody() {
			JSONObject parameters = new JSONObject();
		    try {
		    	// The body is the JSON text of an object with the keys purchaseToken and userId,
		    	// sent as a plain string entity.
		    	parameters.put("purchaseToken", "");
		    	parameters.put("userId", "");
				return new StringEntity(parameters.toString());
			} catch (JSONException e) {
				Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
			} catch (UnsupportedEncodingException e) {
				Log.e(e);
			}
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	Balance() {
		@Override
		public String getUrl() {
			AndroidSettings settings = VippieApplication.getSettings();
			// The balance URL is read from settings on every call, so a changed setting takes
			// effect on the next request.
			balanceUrl = settings.getEditor().get("settings_key_balance_url").getValue();
			// A URL that already has a query string is fetched with GET, and otherwise the
			// parameters go in a POST form body; for example ".../bal?pin=@user@" gives GET and
			// ".../bal" gives POST.
			isGet = balanceUrl.contains("?");
			// The @user@ and @password@ placeholders are filled in, URL-encoded, from settings.
			return urlReplaceUserPass(balanceUrl);
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			return new HttpActionResponse(Status.OK, new String[]{body});
		}

		@Override
		public StringEntity getRequestBody() {
			// isGet reflects the URL read by the latest getUrl call; before any such call it is
			// false, so this method and getHttpMethod fall back to the POST form.
			if (!isGet) {
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				// UrlEncodedFormEntity encodes these as pin=<user name>&f=getClientBalance, where
				// f names the server function.
				params.add(new BasicNameValuePair("pin", VippieApplication.getSettings().getUserName()));
				params.add(new BasicNameValuePair("f", "getClientBalance"));
				try {
					return new UrlEncodedFormEntity(params);
				} catch (UnsupportedEncodingException e) {
					Log.e("Cannot create Entity", e);
				}
			}
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return isGet ? HttpMethod.GET : HttpMethod.POST;
		}

		// Written by getUrl and read by getRequestBody and getHttpMethod; shared by every Balance
		// request because the constant is a single instance.
		private String balanceUrl;
		private boolean isGet = false;

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	ResellerBalance(){
		@Override
		public String getUrl() {
			// The servers provider turns the path into a full URI; the reply body is passed
			// through unparsed as the only result.
			return VippieApplication.getWAServersProvider().createUri("/balance.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			return new HttpActionResponse(Status.OK, new String[]{body});
		}

		@Override
		public StringEntity getRequestBody() { return null; }

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	ResellerCheckRate(){
		@Override
		public String getUrl() {
			return VippieApplication.getWAServersProvider().createUri("/rates.ashx");
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			return new HttpActionResponse(Status.OK, new String[]{body});
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.POST;
		}

		@Override
		public StringEntity getRequestBody() { return null; }

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	Login() {
		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			try {
				// The reply is XML; the first address, port, new_tunnel_port and
				// sip_new_tunnel_remote_port elements are looked up by tag name anywhere in the
				// document.
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// never resolve external entities
				db.setEntityResolver(new EntityResolver() {
					// Returning an empty InputSource for every external reference means the parser
					// reads nothing from outside the body.
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				InputSource inputXml = new InputSource();
				
				// The body is supplied as characters, so the parser does not decode bytes
				// according to an encoding declaration.
				inputXml.setCharacterStream(new StringReader(body));
				Document doc = db.parse(inputXml);
				
				NodeList adresNode = doc.getElementsByTagName("address");
				// Only the first element with each tag is used; a missing tag yields null rather
				// than an error.
				String address = adresNode.getLength() > 0 ? adresNode.item(0).getTextContent() : null;
				
				NodeList portNode = doc.getElementsByTagName("port");
				String port = portNode.getLength() > 0 ? portNode.item(0).getTextContent() : null;
				
				NodeList newTunnelPortNode = doc.getElementsByTagName("new_tunnel_port");
				String newTunnelPort = newTunnelPortNode.getLength() > 0
					? newTunnelPortNode.item(0).getTextContent()
					: null;
				
				NodeList sipNewTunnelRemotePortNode = doc.getElementsByTagName("sip_new_tunnel_remote_port");
				String sipNewTunnelRemotePort = sipNewTunnelRemotePortNode.getLength() > 0
					? sipNewTunnelRemotePortNode.item(0).getTextContent()
					: null;
				
				// check if at least adress and port is available
				if (address != null && port != null) {
					Log.d(String.format("HttpResponseBodyFromXmlParser: Server address corectly parsed from http response: %s:%s",
							address, port));
					// Result order is fixed as address, port, new tunnel port, SIP new tunnel
					// remote port; the last two may be null.
					return new HttpActionResponse(Status.OK, new String[]{address, port, newTunnelPort, sipNewTunnelRemotePort});
				} else {
					Log.d("HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address");
					return new HttpActionResponse(
							Status.FAIL,
							"HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address",
							new IllegalArgumentException(
									"HttpResponseBodyFromXmlParser: Parsed Xml from server doesnt contains server address"));
				}
			} catch (Exception e) {
				// Any parse error, including malformed XML or an empty body, becomes FAIL with the
				// exception attached.
				Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
				return new HttpActionResponse(Status.FAIL, "HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
			}
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public String getUrl() {
			return "";
		}
	},
	CallThru() {
		@Override
		public String getUrl() {
			// getUrl leaves the @user@ and @password@ tokens in place; urlReplaceUserPass is the
			// helper that substitutes them.
			return "https://www.numbers.example/service/services.asmx/get_accessnumbers?username=@user@&password=@password@";
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String,String> headers) {
			return new HttpActionResponse(Status.OK, new String[]{body});
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}
	},
	;

	// Help methods
	private static String getValue(String xml, String beginTag, String endTag) {
		int startIndexOfValue = xml.indexOf(beginTag);
		if (startIndexOfValue >= 0) {
			int endIndexOfValue = xml.indexOf(endTag, startIndexOfValue);
			int startValue = startIndexOfValue + beginTag.length();
			if (endIndexOfValue >= startValue) {
				return xml.substring(startValue, endIndexOfValue);
			}
		}
		return null;
	}

	/**
	 * Success is logged at debug level and failure at warning level; the OK response carries an
	 * empty result array and the FAIL one a null array.
	 */
	private static HttpActionResponse getStatusFromResponse(String actionName, JSONObject json, int noStatusResId) {
		String status = json.optString("status");
		String message = json.optString("message");
		if("0".equals(status)) {
			Log.d(String.format("HttpAction.%s Status: %s, Message: %s", actionName, status, message));
			return new HttpActionResponse(Status.OK, new String[0]);
		} else {
			Log.w(String.format("HttpAction.%s Status: %s, Message: %s", actionName, status, message));
			return new HttpActionResponse(Status.FAIL, null);
		}
	}

	/**
	 * Converts a JSON parse failure into a FAIL response carrying the exception, so callers get a
	 * response instead of a thrown error.
	 */
	private static HttpActionResponse getErrorResponse(JSONException e) {
		Log.e("HTTP: Problem with parsing json reqest", e);
		return new HttpActionResponse(Status.FAIL, "HTTP: Problem with parsing json reqest", e);
	}

	private static String encodeParam(String value) {
		try {
			// URLEncoder performs form encoding, turning spaces into '+', which is swapped for %20
			// so the value reads correctly in a URL; for example "a b&c" becomes "a%20b%26c".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
			// If the UTF-8 encoding is reported unsupported, the raw value is used unencoded.
			return value;
		}
	}

	/**
	 * Every occurrence of each placeholder is replaced; a URL without them is returned unchanged.
	 */
	public static String urlReplaceUserPass(String url) {
		AndroidSettings settings = VippieApplication.getSettings();
		String user = settings.getUserName();
		String password = settings.getPassword();
		return url.replace("@user@", encodeParam(user)).replace("@password@", encodeParam(password));
	}
}
