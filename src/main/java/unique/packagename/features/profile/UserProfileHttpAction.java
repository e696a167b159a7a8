package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Downloads a user profile.
 * 
 * POST parameters: "l" - user sip login "p" - user sip password "cl" -
 * (optional) login of the user whose profile is requested
 * 
 * Response format JSON:
 * 
 * &#123; "fn": "string first name", "ln": "string last name", "em": "string
 * email", "pn": "string phone number", "co": "string country", "ci": "string
 * city", "sx": "string sex" ("m" - male, "f" - female, "" - n/a), "bd": "date",
 * "sp": 0/1 (0 - phone not shared, 1 - phone shared) &#125;
 * 
 */

public class UserProfileHttpAction implements IHttpAction {

    private static final String ProfileRequestLink = "/profile.ashx";

    private static final String TAG = "MyProfileDownloadAction";

    /**
     * Sends the stored account credentials and asks for the profile of the given login, sent as
     * "cl".
     */
    public UserProfileHttpAction(String clientSipLogin) {
        Settings settings = VippieApplication.getSettings();
        sipLogin = settings.getUserName();
        sipPassword = settings.getPassword();
        this.userLogin = clientSipLogin;
    }
    /**
     * Asks for the caller's own profile; userLogin stays null, so "cl" is left out.
     */
    public UserProfileHttpAction(String sipLogin, String sipPassword) {
        this.sipLogin = sipLogin;
        this.sipPassword = sipPassword;
    }

    final String sipLogin;
    final String sipPassword;
    String userLogin;

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(
                ProfileRequestLink);
        
    }

    @Override
    public HttpActionResponse getActionResponse(String response,
            Map<String, String> responseHeaders) {
        // A response of three characters or fewer counts as a failure, so very short server
        // replies are rejected as a profile.
        if (response.length() <= 3) {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL,
                    "Get user profile failed.");
        } else {
            // The raw response text is passed on unparsed as the single element of the array.
            return new HttpActionResponse(HttpActionResponse.Status.OK,
                    new String[] { response });
        }
    }

    /*
     * POST parameters: l - user SIP login p - user SIP password cl - (optional)
     * login of the user whose data are requested
     */
    @Override
    public StringEntity getRequestBody() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        // An empty login falls back to the credentials in the current settings at the time the
        // request is built.
        if (TextUtils.isEmpty(sipLogin)) {
            Settings settings = VippieApplication.getSettings();
            params.add(new BasicNameValuePair("l", settings.getUserName()));
            params.add(new BasicNameValuePair("p", settings.getPassword()));
        } else {
            params.add(new BasicNameValuePair("l", sipLogin));
            params.add(new BasicNameValuePair("p", sipPassword));
        }
        // "cl" is sent only when a target login is set.
        if (!TextUtils.isEmpty(userLogin)) {
            params.add(new BasicNameValuePair("cl", userLogin));
        }

        UrlEncodedFormEntity result = null;

        try {
            result = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create Entity", e);
        }
        // This can be null if building the entity fails, so callers have to handle a missing body.
        return result;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }
    
    @Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// The header value is the Base64 of the fixed credential string, with no line breaks.
		headers.put("Authorization", "Basic "
				+ Base64.encodeToString("USER_PLACEHOLDER:PASSWORD_PLACEHOLDER".getBytes(),
						Base64.NO_WRAP));
		return headers;
	}
}
