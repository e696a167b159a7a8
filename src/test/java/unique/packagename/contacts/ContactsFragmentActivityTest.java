/*
 * Drives the contact picker through Robolectric in two modes. The multi-choice mode returns a list
 * of app users, and the single-pick mode returns a contact id and lookup key. Before each test,
 * setup installs the in-memory contacts provider, starts a local web API server, signs up an
 * account, and hands that account both to the web API client and to the app's account. The server
 * is stopped after each test. Contacts are added before the activity is built, because the list is
 * filled when the activity is set up.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.contacts.view.ContactsListFragmentTest.assertRows;

/** The contact picker other screens open for one or many contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        // The two values signUp returns are used both by the web API client and for the app
        // account; the second is passed twice.
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void appUsersArePickedForAGroupChat() throws Exception {
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, "447700900457", "+44 7700 900457");
        long dan = PhoneBookProvider.addContact("Dan Green", "+48 500 100 100");
        PhoneBookProvider.addBuddy(dan, "48500100100", "+48 500 100 100");
        long eve = PhoneBookProvider.addContact("Eve Black", "+48 500 200 200");
        PhoneBookProvider.addBuddy(eve, "48500200200", "+48 500 200 200");
        // This contact has no buddy, so the BUDDY filter keeps it out of the list.
        PhoneBookProvider.addContact("Carol White", "+48 500 600 700");

        // as the group chat's "add members" asks, with its current member left out
        Intent intent = ContactsFragmentActivity.newMutliChooserContacts(mApp, ContactsFilter.BUDDY);
        // The third app user's contact id, passed as a string, marks it to be left out, so only
        // two of the three app users are listed.
        intent.putExtra(ContactsMultipleChoiceFragment.INTENT_EXTRA_CONTACTS, new String[]{String.valueOf(eve)});
        ActivityController<ContactsFragmentActivity> controller = Robolectric.buildActivity(ContactsFragmentActivity.class, intent)
                .setup();
        ContactsFragmentActivity picker = controller.get();
        ListView list = picker.findViewById(android.R.id.list);
        assertRows(list, "Bob Brown", "Dan Green");
        // a search keeps the left-out contact out
        ContactsMultipleChoiceFragment fragment = (ContactsMultipleChoiceFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Of the three app users, two names contain an "e", and one of them is the left-out
        // contact. A search must still exclude it, leaving a single row.
        fragment.filter("e");
        assertRows(list, "Dan Green");
        // An empty filter must bring back the full list, still without the left-out contact.
        fragment.filter("");
        assertRows(list, "Bob Brown", "Dan Green");

        // A ListView has no child views until it is measured and laid out. Without this pass,
        // getChildAt would return null for the clicks below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Clicking this container ends the choice. The activity must then set RESULT_OK with the
        // chosen contacts and finish, as checked below.
        picker.findViewById(R.id.contacts_invite_container).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<Contact> chosen = shadow.getResultIntent()
                .getParcelableArrayListExtra(ContactsMultipleChoiceFragment.KEY_MULTIPLE_CONTACTS_EXTRA);
        List<String> names = new ArrayList<>();
        for (Contact contact : chosen) {
            names.add(contact.getDisplayName());
            assertTrue(contact.getFirstBuddyPhone() != null);
        }
        // The names are compared as sets, so the order of the returned list is not part of the
        // expectation.
        assertEquals(new HashSet<>(Arrays.asList("Bob Brown", "Dan Green")), new HashSet<>(names));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void contactIsPickedForAVCard() throws Exception {
        PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        long carol = PhoneBookProvider.addContact("Carol White", "+48 500 600 700");
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class,
                ContactsFragmentActivity.newInstance(mApp, ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL))
                .setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertRows(list, "Bob Brown", "Carol White");

        // The clicked view comes from the adapter instead of a laid-out child, since this test
        // runs no layout pass.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(carol, result.getLongExtra(ContactsFragmentActivity.EXTRA_FOR_RESULT_CONTACT_ID, -1));
        // The contact is read back to compare its lookup key with the returned extra. The provider
        // gives each new contact the key "lookup-" followed by its id.
        Contact picked = ContactsDAOProvider.getProvider().fetchByContactId(carol);
        assertEquals(picked.getLookupKey(), result.getStringExtra(ContactsFragmentActivity.EXTRA_FOR_RESULT_LOOKUP_KEY));
    }
}
