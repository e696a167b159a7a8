/*
 * Tests UserSearch against a local web API server that holds three signed-up accounts: two with
 * uploaded profiles, one of them with an email, and a third that runs the searches. Each search
 * builds a UserSearch whose callback records only which result callback fired and the users it
 * received, by putting them on a blocking queue. The test thread then waits up to 20 seconds for
 * that entry. Tests check how the typed text was classified and which logins came back, and that a
 * user found without a shared number shows only the free-call row on the contact screen.
 */
package unique.packagename.features.search;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.add.AddContactActivityTest;
import unique.packagename.features.profile.MyProfileManager;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** How a typed search is sent to search.ashx and its reply read. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by the search callbacks and drained by search(); each entry pairs the callback kind
     * with its user list.
     */
    private final BlockingQueue<Object[]> mReplies = new LinkedBlockingQueue<>();
    /**
     * Credentials from signUp; index 0 is the login the search results are compared with.
     */
    private String[] mBob;
    private String[] mCarol;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mBob = WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        mCarol = WebApiAccounts.signUp(mApp, "PL", "48", "600700800");
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        // Uploaded while this account is in use; the last argument is true here and false for the
        // other profile, which the second test then finds with no phone number.
        AddContactActivityTest.uploadProfile("Bob", "Brown", true);
        // setEmail returns the HTTP status; 200 means the server stored the email that is searched
        // for later.
        assertEquals(200, new MyProfileManager().setEmail("bob@example.org"));
        WebApiAccounts.useAccount(mCarol[0], mCarol[1]);
        AddContactActivityTest.uploadProfile("Carol", "Brooks", false);
        WebApiAccounts.useAccount(ada[0], ada[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // Numbers typed without a leading + get this country code, so 600 700 800 matches the
        // account signed up with 48.
        editor.setSetting(SettingsEditor.KEY_COUNTRY_CODE, "48");
        // Committed before any search reads the setting.
        editor.commit();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    /** Searches as the add-contact screen does and returns the callback that answered with its users. */
    private Object[] search(String text) throws InterruptedException {
        // The progress callbacks do nothing. onError queues an empty list, so a failure is
        // reported as an error entry instead of the wait timing out.
        new UserSearch(new IUserSearch() {
            public void onFoundUserAdd(FoundUser fu) { }
            public void onStart() { }
            public void onError() { mReplies.add(new Object[]{"error", new ArrayList<FoundUser>()}); }
            public void onEnd() { }
            public void onUpdateView() { }
            public void onEmail(ArrayList<FoundUser> users) { mReplies.add(new Object[]{"email", users}); }
            public void onAllQueryUsersFound(ArrayList<FoundUser> users) { mReplies.add(new Object[]{"all", users}); }
            public void onVippieId(ArrayList<FoundUser> users) { mReplies.add(new Object[]{"id", users}); }
            public void onNumber(ArrayList<FoundUser> users) { mReplies.add(new Object[]{"number", users}); }
        }).search(text);
        // poll returns null if nothing is queued within 20 seconds, and the next line turns that
        // into a failure naming the text.
        Object[] reply = mReplies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer to " + text, reply);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static List<String> logins(Object[] reply) {
        List<String> logins = new ArrayList<>();
        // reply[1] is always the user list queued by the callbacks above.
        for (FoundUser user : (List<FoundUser>) reply[1]) {
            logins.add(user.getLogin());
        }
        return logins;
    }

    @Test
    public void textIsSentAsNumberEmailOrName() throws Exception {
        // a number as dialled at home gets the user's country code
        Object[] byNumber = search("600 700 800");
        assertEquals("number", byNumber[0]);
        assertEquals(mCarol[0], logins(byNumber).get(0));
        // Spaces and a dash in a number with a leading + still match the account.
        Object[] byForeignNumber = search("+44 7700-900457");
        assertEquals(mBob[0], logins(byForeignNumber).get(0));

        Object[] byEmail = search("bob@example.org");
        assertEquals("email", byEmail[0]);
        assertEquals(mBob[0], logins(byEmail).get(0));

        Object[] byName = search("bro");
        assertEquals("all", byName[0]);
        // The partial text matches both uploaded surnames, so both users come back.
        assertEquals(2, logins(byName).size());
    }

    @Test
    public void userWithoutSharedNumberHasNoNumberToCall() throws Exception {
        Object[] byName = search("carol");
        @SuppressWarnings("unchecked")
        FoundUser carol = ((List<FoundUser>) byName[1]).get(0);
        // A user who did not share a number has an empty string here, not null.
        assertEquals("", carol.getPhoneNumber());

        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
                ContactInfoActivity.newInstance(mApp, carol)).setup().get();
        // Runs posted work so the name and number rows are filled before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Carol Brooks", ((TextView) info.findViewById(R.id.name)).getText().toString());
        View row = ((LinearListView) info.findViewById(R.id.contact_numbers_list)).getChildAt(0);
        // free call and chat go by login; there is no number for a paid call or an SMS
        assertEquals(View.VISIBLE, row.findViewById(R.id.vippie_free_row).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.contact_int_row).getVisibility());
    }
}
