/*
 * Tests the profile upload request and the profile download reply without any server. The form is
 * built from the cached profile and parsed back into a map, and replies are fed straight into the
 * download task's result handler. setUp calls MyProfileActivityTest.forgetCachedProfiles and then
 * switches to fixed credentials, which the form carries as l and p.
 */
package unique.packagename.features.profile;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.http.HttpActionResponse;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile's form sent to pd.ashx and the profile.ashx reply read back into it. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileUploadHttpActionTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MyProfileActivityTest.forgetCachedProfiles();
        WebApiAccounts.useAccount("48600300500", "secret");
    }

    private Map<String, String> form() throws Exception {
        Map<String, String> form = new HashMap<>();
        // Parses the URL-encoded request body into a name-to-value map; if a name repeated, its
        // last value would win.
        String body = EntityUtils.toString(new UserProfileUploadHttpAction(mContext).getRequestBody());
        for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        return form;
    }

    @Test
    public void emptyFieldsAreSentAsNull() throws Exception {
        Map<String, String> form = form();
        assertEquals("48600300500", form.get("l"));
        assertEquals("secret", form.get("p"));
        assertEquals("NULL", form.get("fn"));
        assertEquals("NULL", form.get("ci"));
        // An empty country is sent as an empty string, not as NULL like the empty name and city.
        assertEquals("", form.get("co"));
        assertEquals("0", form.get("tz"));
        // no birthday is the 1900-01-01 date, sent as NULL
        assertEquals("NULL", form.get("bd"));
        // With phone sharing off the flag is sent as the word false, while with sharing on (next
        // test) it is sent as 1.
        assertEquals("false", form.get("sp"));
        // an e-mail goes up only once it was typed on this device
        assertFalse(form.containsKey("em"));
    }

    @Test
    public void filledFieldsAreSentAsTheyAre() throws Exception {
        UserProfileProvider.getMyProfile().edit().setFirstName("Ada").setEmail("ada@example.org").setCountryIso("GB")
                .setBirthDay(UserProfileOld.parseBirthday("1990-05-17")).setSharePhone(true).commit();
        // The flag lives in the profile settings named after the current user name; with it set to
        // true, the e-mail shows up in the form as em.
        new SettingsStorage(mContext, "profile" + VippieApplication.getSettings().getUserName()).getEditor()
                .putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), true).commit();
        Map<String, String> form = form();
        assertEquals("Ada", form.get("fn"));
        assertEquals("GB", form.get("co"));
        assertEquals("1990-05-17", form.get("bd"));
        assertEquals("1", form.get("sp"));
        assertEquals("ada@example.org", form.get("em"));

        UserProfileUploadHttpAction action = new UserProfileUploadHttpAction(mContext);
        // getActionResponse maps the status string 200 to OK, and maps 409 to FAIL carrying the
        // code as its object.
        assertEquals(HttpActionResponse.Status.OK, action.getActionResponse("200", null).getStatus());
        HttpActionResponse taken = action.getActionResponse("409", null);
        assertEquals(HttpActionResponse.Status.FAIL, taken.getStatus());
        assertEquals("409", taken.getObj());
    }

    /** Feeds a profile.ashx reply to the download task; returns whether the listener heard of success. */
    private Boolean download(String reply) {
        // The one-element array lets the anonymous listener store the result. It stays null if
        // neither callback runs, which is why the method returns Boolean.
        final Boolean[] result = {null};
        new UserProfileProvider.MyProfileDownloadTask(mContext, new UserProfileProvider.OnProfileListener() {
            @Override
            public void onProfileDownloaded(IUserProfile user) {
                result[0] = true;
            }

            @Override
            public void onProfileError() {
                result[0] = false;
            }
        }).onResponseResult(new UserProfileHttpAction("48600300500", "secret").getActionResponse(reply, null));
        return result[0];
    }

    @Test
    public void downloadedProfileIsStored() throws Exception {
        // A full reply: tz arrives as the string 1 and sp as the number 1, and both are read into
        // the profile as the time zone 1 and sharing on.
        assertTrue(download("{\"un\":\"adalove\",\"fn\":\"Ada\",\"ln\":\"Lovelace\",\"em\":\"ada@example.org\","
                + "\"co\":\"GB\",\"cc\":\"44\",\"ci\":\"London\",\"bd\":\"1990-05-17\",\"sp\":1,"
                + "\"pn\":\"447700900457\",\"tz\":\"1\",\"sx\":\"f\"}"));
        IUserProfile profile = UserProfileProvider.getMyProfile();
        assertEquals("adalove", profile.getUserName());
        assertEquals("Lovelace", profile.getLastName());
        assertEquals("447700900457", profile.getPhone());
        assertEquals(UserProfileOld.parseBirthday("1990-05-17"), profile.getBirthday());
        assertEquals(1, profile.getTimeZone());
        assertTrue(profile.getSharePhone());
        // A successful download also records that a fetch from the server has taken place.
        assertTrue(profile.isAnyFetchFromServerDone());

        // a reply without the birthday is refused as a whole; a short one is a failure
        assertFalse(download("{\"fn\":\"Eve\",\"sp\":0}"));
        // The first name is still Ada, showing that the refused reply changed nothing.
        assertEquals("Ada", profile.getFirstName());
        assertFalse(download("404"));
        // A 404 status gives no results, which the download task above reports as an error.
        assertNull(new UserProfileHttpAction("48600300500", "secret").getActionResponse("404", null).getResults());
    }
}
