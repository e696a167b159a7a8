/*
 * Robolectric test of the blocked-users settings screen against the local web API server. setUp
 * installs the phone-book provider, signs up two accounts, and signs the app in as the second one,
 * registering its Android account. The test blocks the first account both on the server and in the
 * contact's data. It then opens BlockListActivity, waits for the row, unblocks it from the row's
 * dialog, and checks both the server's answer and the contact data afterwards.
 */
package unique.packagename.block;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/** The settings' list of blocked users, kept by the web API. */
@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Credentials of the account that gets blocked: login at index 0, password at index 1.
     */
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        mBob = WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // Links the phone-book contact to the blocked login as a buddy; the data labels checked
        // later are built from that login.
        PhoneBookProvider.addBuddy(bob, mBob[0], "+44 7700 900457");
        // blocked as the block switch of the contact's details does it
        assertEquals(HttpActionResponse.Status.OK,
                HttpRequestTask.execute(mApp, new BlockHttpAction(true, mBob[0])).getStatus());
        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(bob);
        BatchOperation batch = new BatchOperation(mApp, mApp.getContentResolver());
        // updateBlockPhone only adds operations to the batch; nothing reaches the provider until
        // execute runs.
        ContactOperations.updateExistingContact(mApp, contact.getBuddyRawId(), batch)
                .updateBlockPhone(contact.getFirstBuddyPhone(), true, contact);
        batch.execute();
        // A blocked buddy's data3 is the login followed by a suffix, and the unblocked form
        // checked at the end lacks that suffix.
        String blockedLabel = "WhizXpress:" + mBob[0] + ":A";
        assertEquals(1, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", blockedLabel));

        BlockListActivity activity = Robolectric.buildActivity(BlockListActivity.class,
                new Intent(mApp, BlockListActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.block_list);
        // The list fills asynchronously from the server, so the test waits before counting rows.
        MainLooperWait.until("blocked row", () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(mBob[0], list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("unblocked", () -> list.getAdapter().getCount() == 0);
        // A further unblock request without a login is answered with 200 by the server once the
        // list is empty.
        assertEquals("200", HttpRequestTask.execute(mApp, new BlockHttpAction(false, null)).getObj());
        // The blocked label is gone and the plain one is back, so unblocking also rewrote the
        // contact's data, not only the server's list.
        assertEquals(0, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", blockedLabel));
        assertEquals(1, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", "WhizXpress:" + mBob[0]));
    }
}
