/*
 * Builds the form-encoded request that sends the current user's profile to the personal-data
 * endpoint, and turns the HTTP status into a result. Credentials are taken from application
 * settings and put in the body, and the superclass gets null login and password. Only a 200 status
 * counts as success.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StringUtils;

public class UserProfileUploadHttpAction extends UserProfileHttpAction {

    private static final String PersonalDataLink = "/pd.ashx";

    private static final String TAG = "MyProfileUploadHttpAc";

    private static final SafeSimpleDateFormat BIRTHDAY_DATE_FORMAT = new SafeSimpleDateFormat(
            "yyyy-MM-dd");

    private final Context context;

    public UserProfileUploadHttpAction(Context context) {
        super(null, null);
        this.context = context;
    }

    @Override
    public String getUrl() {
        // Resolves the endpoint path through the application's server provider.
        String uri = VippieApplication.getWAServersProvider().createUri(PersonalDataLink);
        return uri;
    }

    @Override
    public StringEntity getRequestBody() {
        List<BasicNameValuePair> nameValues = new ArrayList<>(11);
        Settings settings = VippieApplication.getSettings();
        nameValues.add(new BasicNameValuePair("l", settings.getUserName()));
        nameValues.add(new BasicNameValuePair("p", settings.getPassword()));
        IUserProfile userProfile = UserProfileProvider.getMyProfile();
        String userFirstName = handleValue(userProfile.getFirstName());
        nameValues.add(new BasicNameValuePair("fn", userFirstName));
        String userLastName = handleValue(userProfile.getLastName());
        nameValues.add(new BasicNameValuePair("ln", userLastName));

        if (userProfile.isEnableEmailUpload()) {
            nameValues.add(new BasicNameValuePair("em", handleValue(userProfile.getEmail())));
        }
        nameValues.add(new BasicNameValuePair("co", userProfile.getCountryIso()));
        nameValues.add(new BasicNameValuePair("ci", handleValue(userProfile.getCity())));

        String sex = handleValue(userProfile.getSex());
        nameValues.add(new BasicNameValuePair("sx", sex));
        nameValues.add(new BasicNameValuePair("tz", handleValue(String
                .valueOf(userProfile.getTimeZone()))));

        // A birthday that formats to 1900-01-01 is sent as NULL. Any other date is sent as
        // yyyy-MM-dd, for example 1985-03-07.
        if (!BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday()).equals("1900-01-01")) {
            String fmtBirthDay = BIRTHDAY_DATE_FORMAT.format(userProfile.getBirthday());
            nameValues.add(new BasicNameValuePair("bd", fmtBirthDay));
        } else {
            nameValues.add(new BasicNameValuePair("bd", "NULL"));
        }
        String sharePhone = prepareSharePhoneState(userProfile);
        nameValues.add(new BasicNameValuePair("sp", sharePhone));

        try {
            // Every Java platform must support UTF-8, so the null return is not expected in
            // practice.
            return new UrlEncodedFormEntity(nameValues, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create Entity", e);
            return null;
        }
    }

    private String handleValue(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return "NULL";
        }
        return value;
    }

    /**
     * true maps to "1"; false maps to the UserProfileOld.PHONE_HIDE constant, turned into text.
     */
    private String prepareSharePhoneState(IUserProfile userProfile) {
        return userProfile.getSharePhone()
                ? "1"
                : String.valueOf(UserProfileOld.PHONE_HIDE);
    }

    @Override
    public HttpActionResponse
            getActionResponse(String responceCode, Map<String, String> responceHeaders) {
        // Only the exact string 200 gives OK. Anything else, for example 404, gives FAIL with the
        // code kept as the result.
        if ("200".equals(responceCode)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, null);
        } else {
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, responceCode);
        }
    }
}
