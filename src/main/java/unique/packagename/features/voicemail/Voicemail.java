/*
 * Sends and fetches the user's voicemail mode and notification email through a POST endpoint on
 * the web-access server. Both calls send the stored login and password. Sending adds the mode and
 * the email, while fetching posts only the credentials and parses a JSON reply into a Settings. An
 * empty email goes out as the "NULL" marker, and that marker is turned back into an empty string
 * on the way in, so callers only ever see "" for no email.
 */
package unique.packagename.features.voicemail;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

public class Voicemail {


    /**
     * Mode values sent and read under the "vm" key.
     */
    public static final String VOICEMAIL_DISABLED = "-1";
    public static final String VOICEMAIL_AUDIO = "0";
    public static final String VOICEMAIL_VIDEO = "1";

    /**
     * Marker used for "no email" in both directions: it is written in place of an empty email and
     * mapped back to "" when read.
     */
    public static final String VOICEMAIL_EMAIL_NONE = "NULL";
    public static final String VOICEMAIL_EMAIL_PART = "em";
    public static final String VOICEMAIL_MODE_PART = "vm";

    public static final String VOICEMAIL_VS_METHOD = "/vm.ashx";

    /**
     * Returns true only when the whole response body equals "200". Any exception from the request
     * is logged and yields false. settings.email must not be null, because equals is called on it.
     */
    public static boolean sendVoicemailSettings(Settings settings){
        List<NameValuePair> req = new ArrayList<NameValuePair>(4);
        AndroidSettings vSet = VippieApplication.getSettings();

        req.add(new BasicNameValuePair("l", vSet.getUserName()));
        req.add(new BasicNameValuePair("p", vSet.getPassword()));

        req.add(new BasicNameValuePair(VOICEMAIL_MODE_PART, settings.mode));
        String email = settings.email;
        // An empty email is replaced by the marker, so the "em" parameter is always present.
        if (email.equals(""))
            req.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, VOICEMAIL_EMAIL_NONE));
        else
            req.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, email));

        FastPostHttp t = new FastPostHttp();
        try {
            String response = t.request(req, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
            boolean result = "200".equals(response);
            return result;
        } catch (Exception e) {
            com.jalvatra.util.Log.e("Error setting voicemail attachmend send email ", e);
        }
        return false;
    }

    /**
     * Posts only the credentials to the same endpoint as the update. Returns the raw body, or null
     * if the request threw.
     */
    public static String requestVoicemailSettings() {
        AndroidSettings vSet = VippieApplication.getSettings();

        List<NameValuePair> req = new ArrayList<NameValuePair>(2);
        req.add(new BasicNameValuePair("l", vSet.getUserName()));
        req.add(new BasicNameValuePair("p", vSet.getPassword()));

        FastPostHttp http = new FastPostHttp();
        try {
            return http.request(req, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when there is no response or the body cannot be parsed. For example, a body
     * without an "em" key makes getString throw, so the result is null.
     */
    public static Settings retrieveVoicemailSettings() {
        String response = requestVoicemailSettings();

        Log.v("Voicemail response: "+response);
        if (response != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                Settings settings = new Settings();
                String em = jsonObject.getString(VOICEMAIL_EMAIL_PART);
                // For example, {"em":"NULL","vm":"0"} gives email "" and mode "0".
                settings.email = VOICEMAIL_EMAIL_NONE.equals(em)?"":em;
                settings.mode = jsonObject.getString(VOICEMAIL_MODE_PART);
                return settings;
            } catch (Exception e) {
                Log.e("MainVoicemailActivity: problem parsing response", e);
            }
        }

        return null;
    }

    /**
     * Returns "" for null settings, a null email or the marker; otherwise it returns the stored
     * address.
     */
    protected  String Email(Settings vmSettings) {
        String em = "";
        if (vmSettings != null) {
            em = vmSettings.email;
            if (em== null) {
                em = "";
            } else if (VOICEMAIL_EMAIL_NONE.equals(em)) {
                em = "";
            }
        }
        return em;
    }

    /**
     * Plain holder for the two values exchanged with the server. The mode holds one of the
     * VOICEMAIL_* mode strings.
     */
    public static class Settings {
        public String mode;
        public String email;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Settings)) {
                return false;
            } else if (o == this) {
                return true;
            } else {
                Settings oSet = (Settings) o;
                // Both fields of both objects are compared with equals, so they must be non-null
                // here.
                return oSet.mode.equals(mode) && oSet.email.equals(email);
            }
        }

        @Override
        public String toString() {
            return String.format("mode(%s) email(%s)",
                    mode,
                    email);
        }
    }
}
