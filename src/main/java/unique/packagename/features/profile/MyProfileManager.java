/*
 * Sends single-method POST requests to the user account endpoint. Each public request builds a
 * list of name-value pairs whose "m" names the server method, and request posts it with user
 * authentication to the address built from the account link. setUsername hands back the raw reply,
 * while setEmail turns it into an int code. The settings helpers read and write the email in the
 * per-user profile storage without any network call.
 */
package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsStorage;

/**
 * Sets the user's username and email on the server. The requests block, so call them off the
 * main thread; the replies are the server's status codes ("200" ok, "408" username taken, "409"
 * email used, "410" wrong email).
 */
public class MyProfileManager {

    private static final String TAG = "MyProfileManager";

    private static final String USER_ACCOUNT_LINK = "/ua.ashx";
    private static final String PARAM_METHOD = "m";
    private static final String METHOD_SET_USERNAME = "setUsername";
    private static final String METHOD_SET_EMAIL = "setEmail";
    private static final String PARAM_USERNAME = "un";
    private static final String PARAM_EMAIL = "em";

    /**
     * Returns the reply code as text, or "" when the request did not get an answer.
     */
    public String setUsername(String username) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(PARAM_METHOD, METHOD_SET_USERNAME));
        params.add(new BasicNameValuePair(PARAM_USERNAME, username));
        // The reply is returned untouched, neither trimmed nor parsed, so callers compare it as
        // text.
        return request(params);
    }

    /**
     * Returns the reply code; a request without an answer gives
     * HttpActionResponse.Code.IO_EXCEPTION and a reply that is not a number gives
     * HttpActionResponse.Code.UNKNOWN_EXCEPTION.
     */
    public int setEmail(String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(PARAM_METHOD, METHOD_SET_EMAIL));
        params.add(new BasicNameValuePair(PARAM_EMAIL, email));
        String response = request(params);
        // Checked before trimming, so a reply of only whitespace does not count as missing; it
        // then fails parseInt and gives UNKNOWN_EXCEPTION.
        if (response.length() == 0) {
            return HttpActionResponse.Code.IO_EXCEPTION;
        }
        try {
            // Trimming lets a reply such as "409" followed by a newline parse to 409.
            return Integer.parseInt(response.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG + ": unexpected reply to setEmail: " + response);
            return HttpActionResponse.Code.UNKNOWN_EXCEPTION;
        }
    }

    /**
     * The email lives in the current user's profile file, the same store the profile screen
     * edits.
     */
    public void saveEmailIntoSettings(Context context, String email) {
        getMyProfileStorage(context).getEditor()
                .putString(MyProfileEntry.EMAIL.getKey(), email)
                .commit();
    }

    public String getEmailFromSettings(Context context) {
        return getMyProfileStorage(context).getString(MyProfileEntry.EMAIL);
    }

    private static SettingsStorage getMyProfileStorage(Context context) {
        // Creates a new storage object on each call, named "profile" plus the logged-in user name.
        // Each account therefore has its own profile file, and the email follows whichever user is
        // current.
        return new SettingsStorage(context, "profile" + VippieApplication.getSettings().getUserName());
    }

    private static String request(List<NameValuePair> params) {
        FastPostHttp http = new FastPostHttpUserAuth();
        return http.request(params, VippieApplication.getWAServersProvider().createUri(USER_ACCOUNT_LINK));
    }
}
