/*
 * Sends the same requests as FastPostHttp, but authorized with the account's stored credentials
 * instead of the fixed pair.
 */
package unique.packagename.http;

import android.util.Base64;

import com.jalvatra.settings.Settings;

import unique.packagename.VippieApplication;

public class FastPostHttpUserAuth extends FastPostHttp {

    public static final String AUTH_FORMAT = "%s:%s";

    @Override
    protected void setPostAuthorizationHeader() {
        Settings settings = VippieApplication.getSettings();
        // For user "bob" and password "pw" the header is "Basic " plus the Base64 of "bob:pw".
        String auth = String.format(AUTH_FORMAT, settings.getUserName(), settings.getPassword());
        mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
    }


}
