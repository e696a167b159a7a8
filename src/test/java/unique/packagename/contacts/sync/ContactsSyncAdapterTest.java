/*
 * Runs ContactsSyncAdapter.onPerformSync directly against a local web API server and the installed
 * phone-book provider, then checks the resulting contact data rows, account user-data flags and
 * broadcasts. setUp signs up Ada and Bob and makes Ada both the signed-in user and the registered
 * app account, whose Account every sync uses. Each test adds phone-book contacts and may call sync
 * several times, and the state from earlier runs carries over to later ones within that test. Only
 * numbers that belong to a signed-up user are expected to receive the app's rows.
 */
package unique.packagename.contacts.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts sync as Main runs it: the phone book is uploaded to the web API stand-in, and the
 * numbers of its users get the app's rows (free call, video, message; paid call and message)
 * joined to their phone book contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {

    /**
     * Prefix of the app's custom MIME types; appRows keys combine it with suffixes such as "phone"
     * and "message.out".
     */
    private static final String APP_MIME = "vnd.android.cursor.item/vnd.com.voip.whizxpress.";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private Account mAccount;
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(mContext, "PL", "48", "600300500");
        mBob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900457");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        Authenticator.registerAppAccount(mContext, ada[0], ada[1], ada[1]);
        mAccount = Authenticator.getAccount(mContext);
        PhoneBookProvider.install();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void phoneBookUserGetsTheAppRowsOnItsContact() {
        // The returned id is compared later with the CONTACT_ID of the joined Phone row. The
        // number is entered with spaces to show that message.out keeps it as typed, while
        // phone.out stores it as "+447700900457".
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // Carol's number belongs to no signed-up user, so she gets no rows. The total of 6 is five
        // app MIME rows plus one Phone row, all of them Bob's.
        PhoneBookProvider.addContact("Carol", "+48 500 600 700");

        sync();

        Map<String, ContentValues> rows = appRows();
        // The message lists the MIME types found, so a wrong count shows which rows are extra or
        // missing.
        assertEquals(rows.keySet().toString(), 6, rows.size());
        assertEquals(mBob[0], rows.get(APP_MIME + "phone").getAsString(ContactsContract.Data.DATA2));
        assertEquals(mBob[0], rows.get(APP_MIME + "video").getAsString(ContactsContract.Data.DATA2));
        assertEquals(mBob[0], rows.get(APP_MIME + "message").getAsString(ContactsContract.Data.DATA2));
        assertEquals("+447700900457", rows.get(APP_MIME + "phone.out").getAsString(ContactsContract.Data.DATA3));
        assertEquals("+44 7700 900457", rows.get(APP_MIME + "message.out").getAsString(ContactsContract.Data.DATA1));
        ContentValues phone = rows.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        assertEquals("WhizXpress:" + mBob[0], phone.getAsString(ContactsContract.CommonDataKinds.Phone.LABEL));
        // joined to Bob's own contact
        assertEquals(bob, (long) phone.getAsLong(ContactsContract.Data.CONTACT_ID));
        // After the first run the flag is "true" because Bob is new; the second run sets it to
        // "false".
        assertEquals("true", AccountManager.get(mContext).getUserData(mAccount, "has_new_contacts"));
        assertEquals("true", AccountManager.get(mContext).getUserData(mAccount, ContactsSyncAdapter.CONTACTS_FINISHED_SYNC));
        assertEquals(ContactsSyncAdapter.SYNC_RESULT_OK, lastSyncStatus());

        // a second run finds Bob already synced and adds nothing
        sync();
        assertEquals(6, appRows().size());
        assertEquals("false", AccountManager.get(mContext).getUserData(mAccount, "has_new_contacts"));
    }

    @Test
    public void uploadTurnedOffSendsAnEmptyListOnce() {
        PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        sync();
        AccountManager am = AccountManager.get(mContext);
        // With uploads enabled the flag stays "false". Across the next two syncs with uploads
        // disabled it goes to "true" and then to "", so the empty list is sent only once.
        assertEquals("false", am.getUserData(mAccount, "is_uploaded_empty_contact_list"));

        am.setUserData(mAccount, "contacts_sync_upload_contact_enable", "false");
        sync();
        assertEquals("true", am.getUserData(mAccount, "is_uploaded_empty_contact_list"));
        sync();
        assertEquals("", am.getUserData(mAccount, "is_uploaded_empty_contact_list"));
    }

    @Test
    public void withoutWriteContactsNothingIsUploadedButTheSyncEndsOk() {
        // Without WRITE_CONTACTS no rows are written, but the sync still reports SYNC_RESULT_OK.
        shadowOf(mContext).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");

        sync();

        assertEquals(0, appRows().size());
        assertEquals(ContactsSyncAdapter.SYNC_RESULT_OK, lastSyncStatus());
        List<Intent> broadcasts = shadowOf(mContext).getBroadcastIntents();
        // The start broadcast is second to last, so no other broadcast comes between it and the
        // final status.
        assertEquals(ContactsSyncAdapter.SYNC_STARTED,
                broadcasts.get(broadcasts.size() - 2).getStringExtra(ContactsSyncAdapter.CONTACTS_SYNC_ACTION));
    }

    private void sync() {
        // A new adapter and a fresh SyncResult on each call; extras, authority and provider client
        // are passed as null.
        new ContactsSyncAdapter(mContext, true).onPerformSync(mAccount, null, null, null, new SyncResult());
    }

    private String lastSyncStatus() {
        List<Intent> broadcasts = shadowOf(mContext).getBroadcastIntents();
        // The last broadcast must carry the sync action, and its status is stored under an extra
        // keyed by that same constant.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ContactsSyncAdapter.CONTACTS_SYNC_ACTION, last.getAction());
        return last.getStringExtra(ContactsSyncAdapter.CONTACTS_SYNC_ACTION);
    }

    /** The data rows of the app's raw contacts by MIME type. */
    private Map<String, ContentValues> appRows() {
        Map<String, ContentValues> rows = new HashMap<>();
        // Limits the query to the app account's raw contacts and drops StructuredName rows,
        // leaving one row per data kind.
        Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.Data.MIMETYPE + "!=?",
                new String[]{mAccount.type, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        List<String> duplicates = new ArrayList<>();
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, values);
            // put returns the value it replaced, so a non-null result means a second row of the
            // same MIME type. These are collected so the failure names all of them instead of one
            // row silently overwriting another.
            if (rows.put(values.getAsString(ContactsContract.Data.MIMETYPE), values) != null) {
                duplicates.add(values.getAsString(ContactsContract.Data.MIMETYPE));
            }
        }
        // Closed before the assertion so the cursor is released even when the test fails.
        c.close();
        assertTrue("duplicate rows " + duplicates, duplicates.isEmpty());
        return rows;
    }
}
