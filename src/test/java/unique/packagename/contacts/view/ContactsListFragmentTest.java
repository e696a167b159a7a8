/*
 * Opens the home screen's contacts tab over a phone-book provider and a local web API server, then
 * checks which names its list shows. setUp installs the provider, starts the server, signs up an
 * account and registers it as the app account, in that order; tearDown stops the server. The tests
 * switch filters, search through the toolbar's SearchView and click rows. assertRows polls the
 * list until it shows exactly the given names in order. rows and assertRows are public static, so
 * other tests can reuse them.
 */
package unique.packagename.contacts.view;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.tabs.TabsFragmentActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab of the home screen over the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListFragmentTest {

    /**
     * Robolectric's application, used as the context for sign-up, the account and content resolver
     * calls.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        // signUp returns the login at index 0 and the password at index 1; the password is passed
        // twice to registerAppAccount.
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600900900");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void filtersSearchAndOpensContact() throws Exception {
        // addContact returns the contact id, which is later compared with the extra of the opened
        // info screen.
        long anna = PhoneBookProvider.addContact("Anna Smith", "+48 600 100 200");
        long bob = PhoneBookProvider.addContact("Bob Brown", "+48 600 300 400");
        PhoneBookProvider.addContact("Carl Anders", "+48 600 500 600");
        // Sets starred to 1 on Bob's contact row, which makes him the only row on the favorites
        // filter.
        mApp.getContentResolver().update(android.content.ContentUris.withAppendedId(
                android.provider.ContactsContract.Contacts.CONTENT_URI, bob),
                contentValues("starred", 1), null, null);

        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(mApp)).setup().get();
        ListView list = tabs.findViewById(android.R.id.list);
        // the tab opens on the app's users, none of whom is in the phone book yet
        assertRows(list);

        tabs.findViewById(R.id.contacts_filter_all).performClick();
        assertRows(list, "Anna Smith", "Bob Brown", "Carl Anders");
        assertTrue(tabs.findViewById(R.id.contacts_filter_all).isSelected());

        // Only the starred contact remains.
        tabs.findViewById(R.id.contacts_filter_favorites).performClick();
        assertRows(list, "Bob Brown");

        // The filter is set back to all first, so the search runs over every contact and not just
        // the favorites.
        tabs.findViewById(R.id.contacts_filter_all).performClick();
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "ann" matches "Anna Smith" regardless of case, but not "Carl Anders", whose letters run
        // "And".
        search.setQuery("ann", false);
        assertRows(list, "Anna Smith");

        // Passes row 0's view and item id, so the click opens the info screen with Anna's id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(anna, started.getLongExtra(ContactInfoActivity.EXTRA_CONTACT_ID, -1));
    }

    @Test
    public void appUserIsListedWithItsBadge() throws Exception {
        // Signs up a second account whose login becomes Bob's buddy entry below.
        String[] bob = WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        long bobId = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // Linking the contact to that login makes Bob an app user; Carol gets no link, so the
        // default page leaves her out.
        PhoneBookProvider.addBuddy(bobId, bob[0], "+44 7700 900457");
        PhoneBookProvider.addContact("Carol White", "+48 500 600 700");

        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(mApp)).setup().get();
        ListView list = tabs.findViewById(android.R.id.list);
        assertRows(list, "Bob Brown");
        View row = list.getAdapter().getView(0, null, list);
        // Only app users show the status icon on their avatar.
        assertEquals(View.VISIBLE, row.findViewById(R.id.avatar_status_icon).getVisibility());

        // A click on the avatar, not on the row, opens the badge dialog.
        row.findViewById(R.id.avatar_image).performClick();
        Intent badgeIntent = shadowOf(tabs).getNextStartedActivity();
        ContactBadgeFragmentActivity badge = Robolectric.buildActivity(ContactBadgeFragmentActivity.class, badgeIntent)
                .setup().get();
        assertEquals("Bob Brown", ((TextView) badge.findViewById(R.id.details_dialog_name)).getText().toString());
        ViewGroup actions = badge.findViewById(R.id.details_dialog_actions);
        // chat, call and video with an app user, then the contact's details
        assertEquals(4, actions.getChildCount());
        // Child 0 is the chat action and child 3 the details action; the call and video actions in
        // between are not clicked.
        actions.getChildAt(0).performClick();
        Intent chat = shadowOf(badge).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        actions.getChildAt(3).performClick();
        Intent info = shadowOf(badge).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(bobId, info.getLongExtra(ContactInfoActivity.EXTRA_CONTACT_ID, -1));

        // on this page a search matches the users' numbers as well as their names
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query has a space where the stored number has none, yet Bob's row still matches.
        search.setQuery("900 457", false);
        assertRows(list, "Bob Brown");
        // Carol is in the phone book but is not an app user, so this page finds no row for her.
        search.setQuery("carol", false);
        assertRows(list);
    }

    /**
     * Builds a one-entry ContentValues for the starred update; it is package-private.
     */
    static android.content.ContentValues contentValues(String key, int value) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(key, value);
        return values;
    }

    /** Waits for the list's loader and checks the names its rows show. */
    public static void assertRows(ListView list, String... names) throws InterruptedException {
        // Holds the last rows seen, so a timeout reports them instead of an empty list.
        List<String> shown = null;
        // Tries up to 700 times with a 30 ms sleep between tries, roughly 21 seconds, idling the
        // main looper each time so loader results get delivered.
        for (int i = 0; i < 700; i++) {
            ShadowLooper.idleMainLooper();
            shown = rows(list);
            if (shown.equals(Arrays.asList(names))) {
                return;
            }
            Thread.sleep(30);
        }
        // Reached only on timeout, so the failure message shows the expected and the last seen
        // names.
        assertEquals(Arrays.asList(names), shown);
    }

    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list, which equals a call with no names.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows with a negative view type, such as Adapter.IGNORE_ITEM_VIEW_TYPE, carry no name
            // and are skipped.
            if (adapter.getItemViewType(i) < 0) {
                continue;
            }
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.contacts_row_name)).getText().toString());
        }
        return names;
    }
}
