/*
 * Tests the add-contact flow end to end against a local web API server and an installed phone-book
 * provider. setUp signs up two users, publishes a named profile for Bob, then makes Ada the
 * signed-in app account, so the search runs as a different user than the one it finds. The test
 * searches by a name fragment, opens the single result, checks the details screen, and follows the
 * add-new action to the system contact editor. Robolectric records the activities that would start
 * instead of launching them, so each next screen is built by hand from the captured intent.
 */
package unique.packagename.contacts.add;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.search.FoundUser;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Adding a contact: an app user found on the web API is shown and offered to the phone book. */
@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Values returned by signUp for Bob; index 0 is later compared with the found user's login.
     */
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        mBob = WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        // uploadProfile runs under the account chosen just before it, so Bob is selected first and
        // Ada only afterwards.
        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        uploadProfile("Bob", "Brown");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's setUp starts a fresh one.
        WebApiServer.stop();
    }

    /** The signed-in user saves a name and shares the phone number, as the profile screen does. */
    public static void uploadProfile(String first, String last) throws Exception {
        uploadProfile(first, last, true);
    }

    /**
     * commitAndUpload reports back through the listener; onProfileDownloaded sets done, and
     * onProfileError throws an AssertionError from inside the callback, which fails the test.
     */
    public static void uploadProfile(String first, String last, boolean sharePhone) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        UserProfileProvider.getMyProfile().edit().setFirstName(first).setLastName(last).setSharePhone(sharePhone)
                .commitAndUpload(RuntimeEnvironment.getApplication(), new UserProfileProvider.OnProfileListener() {
                    @Override
                    public void onProfileDownloaded(IUserProfile user) {
                        done.set(true);
                    }

                    @Override
                    public void onProfileError() {
                        throw new AssertionError("profile upload failed");
                    }
                });
        // Keeps the test here until the callback has set done, so setUp cannot move on to Ada
        // before Bob's profile is stored.
        MainLooperWait.until("profile uploaded", done::get);
    }

    @Test
    public void foundUserIsShownAndOfferedToThePhoneBook() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                new Intent(mApp, AddContactActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.add_contact_search_box)).setText("bro");
        add.findViewById(R.id.add_contact_search_button).performClick();
        ListView results = add.findViewById(R.id.search_results_list);
        // The search completes asynchronously, so the count is read only after the adapter holds
        // rows; otherwise it would still be 0.
        MainLooperWait.until("search results", () -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row to inspect.
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Bob Brown", ((TextView) row.findViewById(R.id.search_second_row)).getText().toString());

        results.performItemClick(row, 0, 0);
        // getNextStartedActivity returns the intent the click recorded, and it must carry the
        // FoundUser extra rather than an existing contact.
        Intent details = shadowOf(add).getNextStartedActivity();
        FoundUser found = details.getParcelableExtra(ContactInfoActivity.EXTRA_FOUND_USER);
        assertNotNull("not opened as a found user", found);
        assertEquals(mBob[0], found.getLogin());

        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, details).setup().get();
        // Runs tasks posted to the main looper so the details screen has filled in its views
        // before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Bob Brown", ((TextView) info.findViewById(R.id.name)).getText().toString());
        LinearListView numbers = info.findViewById(R.id.contact_numbers_list);
        // The number is shown in international form, joining country code 44 and 7700900457 from
        // Bob's sign-up.
        assertEquals("+447700900457", ((TextView) numbers.getChildAt(0)
                .findViewById(R.id.contacts_info_numbers_number)).getText().toString());

        info.findViewById(R.id.panel_found_user_add_new).performClick();
        // Picks the first entry of the dialog's list; the assertions that follow show it leads to
        // inserting a new phone-book contact.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent editor = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
        assertEquals("Bob Brown", editor.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+447700900457", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
