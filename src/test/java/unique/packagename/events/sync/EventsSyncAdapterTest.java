/*
 * Each test signs up two accounts, makes the second the app's own account and runs
 * EventsSyncAdapter.onPerformSync directly through sync(), which fails on any error the sync
 * records. The server records calls and messages from the first account to the second, and the
 * tests count rows in the events and threads providers and read the flags the adapter writes to
 * the account's user data. syncThread runs the per-thread adapter for the conversation with the
 * first account, and downloadRequestAndReplyRules checks the download action's headers and reply
 * parsing without any server call.
 */
package unique.packagename.events.sync;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.util.VersionManager;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history sync against the web API stand-in: Bob's calls and messages reach his events
 * provider, first the newest of each thread, then what changed since (If-Modified-Since, 304 when
 * nothing did), in pages of 500 (Content-Range) when there is more, and a thread's older events
 * when the conversation asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncAdapterTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * The first account, the sender; "447700900458" below is the second account's number with its
     * country code, 44 followed by 7700900458.
     */
    private String[] mAda;
    private Account mAccount;
    private AccountManager mAm;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAda = WebApiAccounts.signUp(mContext, "PL", "48", "600300600");
        String[] bob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900458");
        WebApiAccounts.useAccount(bob[0], bob[1]);
        // The second account becomes the app's account, so every sync downloads its history.
        Authenticator.registerAppAccount(mContext, bob[0], bob[1], bob[1]);
        mAccount = Authenticator.getAccount(mContext);
        mAm = AccountManager.get(mContext);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void callsAndMessagesReachTheEventsProvider() {
        // Makes the sync afterwards an incremental one.
        sync(); // the first sync, with nothing to fetch
        // The recorded call is stored as type 1 with direction 2, under the caller's login as
        // number.
        WebApiServer.recordCall(mAda[0], "447700900458", 0);
        WebApiServer.recordMessage(mAda[0], "447700900458", "Hello Bob", null);

        sync();

        assertEquals(1, count("type=1 AND direction=2 AND number=?", mAda[0]));
        assertEquals(1, count("type=3 AND data1='Hello Bob' AND number=?", mAda[0]));
        assertEquals(1, count(ThreadsContract.DataColumns.CONTENT_URI, "th_number=? AND th_type=3", mAda[0]));
        // Both flags are kept as strings in the account's user data.
        assertEquals("true", mAm.getUserData(mAccount, EventsSyncAdapter.EVENTS_FIRST_TIME_SYNC_FINISHED));
        assertEquals("false", mAm.getUserData(mAccount, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        // Only the last broadcast is checked, and it must carry the finished action.
        List<Intent> broadcasts = shadowOf(mContext).getBroadcastIntents();
        assertEquals(EventsSyncAdapter.EVENTS_SYNC_FINISHED,
                broadcasts.get(broadcasts.size() - 1).getStringExtra(EventsSyncAdapter.EVENTS_SYNC_ACTION));
    }

    @Test
    public void laterSyncsFetchOnlyWhatChanged() throws Exception {
        WebApiServer.recordMessage(mAda[0], "447700900458", "One", null);
        sync();
        // marking it read changed it on the server; dates go by the second
        Thread.sleep(1100);
        sync();
        // The second sync stores the date later syncs send as If-Modified-Since.
        String since = mAm.getUserData(mAccount, EventsSyncAdapter.SYNC_LAST_DATE);
        assertNotNull(since);

        // nothing new: 304, which is no failure and keeps the date
        sync();
        assertEquals("false", mAm.getUserData(mAccount, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        assertEquals(since, mAm.getUserData(mAccount, EventsSyncAdapter.SYNC_LAST_DATE));

        WebApiServer.recordMessage(mAda[0], "447700900458", "Two", null);
        sync();
        // Two rows, not three: "One" is not fetched again alongside "Two".
        assertEquals(2, count("type=3 AND number=?", mAda[0]));
        assertEquals(1, count("data1='One'"));
        assertEquals(1, count("data1='Two'"));
    }

    @Test
    public void moreThanOnePageIsFetchedInRanges() {
        sync(); // the first sync, with nothing to fetch
        // 520 messages are more than one page of 500, so the sync needs a second range; m0 and
        // m519 come from either end.
        for (int i = 0; i < 520; i++) {
            WebApiServer.recordMessage(mAda[0], "447700900458", "m" + i, null);
        }

        sync();

        assertEquals(520, count("type=3 AND number=?", mAda[0]));
        assertEquals(1, count("data1='m0'"));
        assertEquals(1, count("data1='m519'"));
    }

    @Test
    public void olderEventsOfAThreadAreFetchedForTheConversation() {
        // The first sync brings only the newest of the three, hence one row.
        for (int i = 0; i < 3; i++) {
            WebApiServer.recordMessage(mAda[0], "447700900458", "m" + i, null);
        }
        sync(); // the first sync brings the newest of the thread
        assertEquals(1, count("type=3 AND number=?", mAda[0]));

        // Fetches the two older messages and marks the thread finished.
        syncThread();

        assertEquals(3, count("type=3 AND number=?", mAda[0]));
        assertEquals(1, count(ThreadsContract.DataColumns.CONTENT_URI, "th_number=? AND th_sync_finished=1", mAda[0]));
    }

    @Test
    public void aPageOfOlderEventsIsAppliedWhenTheThreadHasManyMore() {
        // 600 messages: the thread sync gets m500 to m599, and m599, already there from the first
        // sync, is not counted twice.
        for (int i = 0; i < 600; i++) {
            WebApiServer.recordMessage(mAda[0], "447700900458", "m" + i, null);
        }
        sync(); // the first sync brings the newest of the thread

        syncThread();

        // the server answers the newest 100 of the 600
        assertEquals(100, count("type=3 AND number=?", mAda[0]));
        assertEquals(1, count("data1='m599'"));
        assertEquals(1, count("data1='m500'"));
    }

    @Test
    public void aThreadWithNoHistoryIsMarkedSyncedForAPeerNotInContacts() {
        // Even with no history to fetch, the thread ends up marked finished.
        sync(); // the first sync, with nothing to fetch

        syncThread();

        assertEquals(1, count(ThreadsContract.DataColumns.CONTENT_URI, "th_number=? AND th_sync_finished=1", mAda[0]));
    }

    @Test
    public void localStarsAndDeletionsAreSentBeforeTheDownload() {
        sync(); // the first sync, with nothing to fetch
        WebApiServer.recordMessage(mAda[0], "447700900458", "Keep", null);
        WebApiServer.recordMessage(mAda[0], "447700900458", "Drop", null);
        sync();

        // starred as the conversation's menu does it
        Cursor c = mContext.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, "data1='Keep'", null, null);
        assertTrue(c.moveToFirst());
        // The factory is chosen by the values at positions 6 and 7 of PROJECTION, and rebuilds the
        // event from the cursor.
        EventData keep = EventFactoryProvider.getFactoryByType(c.getInt(6), c.getInt(7)).newData(c);
        c.close();
        keep.setStar(true);
        keep.saveAndFinishProcessing(mContext);
        // deleted as the conversation's delete does it
        ContentValues deleted = new ContentValues();
        // Both flags are set, deleted and still to be synced, so only the next sync removes it.
        deleted.put("deleted", 1);
        deleted.put("sync", 1);
        mContext.getContentResolver().update(EventsContract.Message.CONTENT_URI, deleted, "data1='Drop'", null);

        // This sync must upload the star and the deletion before downloading; otherwise the
        // download would bring "Drop" back.
        sync();

        assertEquals(0, count("data1='Drop'"));
        // After the upload the starred row's sync flag is back to 0.
        assertEquals(1, count("data1='Keep' AND star=1 AND sync=0"));
        // the server keeps both: a fresh download has the star and no longer the deleted message
        HttpActionResponse history = HttpRequestTask.execute(mContext, new EventsDownloadHttpAction(mContext, true));
        Map<Integer, EventData> events = ((EventDataMap) history.getObj()).getSourceIdMap();
        assertEquals(1, events.size());
        EventData fromServer = events.values().iterator().next();
        assertEquals("Keep", fromServer.getData("data1"));
        assertTrue(fromServer.isStar());
    }

    @Test
    public void userJoiningLaterReachesThePhoneBookAsACommand() throws Exception {
        // Cid is in the phone book, and contacts and events are synced, before Cid has an account.
        PhoneBookProvider.install();
        long cidContact = PhoneBookProvider.addContact("Cid", "+48 600 300 700");
        new ContactsSyncAdapter(mContext, true).onPerformSync(mAccount, null, null, null, new SyncResult());
        sync();
        // Bob's credentials are read from settings so he can be selected again after Cid's
        // sign-up.
        String bobLogin = VippieApplication.getSettings().getUserName();
        String bobPassword = VippieApplication.getSettings().getPassword();

        String[] cid = WebApiAccounts.signUp(mContext, "PL", "48", "600300700");
        WebApiAccounts.useAccount(bobLogin, bobPassword);
        sync();

        // The phone book gains one data row of the app's mime type whose DATA2 is Cid's login, on
        // Cid's contact.
        assertEquals(1, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.MIMETYPE
                + "=? AND " + ContactsContract.Data.DATA2 + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?",
                VersionManager.APP_PHONE_URI_ITEM_TYPE, cid[0], Long.toString(cidContact)));
        // the command is no event of the calls log or a conversation
        assertEquals(0, count(null));
    }

    /** The rules of the download request and reply: Range and If-Modified-Since, the Content-Range total, bad bodies. */
    @Test
    public void downloadRequestAndReplyRules() {
        EventsDownloadHttpAction first = new EventsDownloadHttpAction(mContext, true);
        first.setRange(0, 500);
        // In first-sync mode no Range header is sent even with a range set.
        assertEquals(null, first.getHeaders(mContext).get("Range"));
        EventsDownloadHttpAction later = new EventsDownloadHttpAction(mContext, false);
        later.setRange(700, 1200);
        later.setLastModDate("Mon, 14 Dec 2026 10:00:00 GMT");
        // setRange(700, 1200) becomes "records=700-1200".
        assertEquals("records=700-1200", later.getHeaders(mContext).get("Range"));
        assertEquals("Mon, 14 Dec 2026 10:00:00 GMT", later.getHeaders(mContext).get("If-Modified-Since"));

        String body = "[{\"id\":9,\"s\":\"m\",\"sb\":\"in\",\"rs\":\"48600300600\",\"sn\":\"on\","
                + "\"sdt\":\"2026-12-14T10:00:00\",\"mid\":\"x1\",\"mb\":\"Hi\",\"new\":1}]";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Range", "records 0-0/1201");
        // The total after the slash, 1201, is result 0; without a slash result 0 is empty.
        assertEquals("1201", later.getActionResponse(body, headers).getResults()[0]);
        headers.put("Content-Range", "records 0-0");
        assertEquals("", later.getActionResponse(body, headers).getResults()[0]);
        // An empty array is OK with a null object, while an object instead of an array, or a
        // record lacking its fields, fails.
        HttpActionResponse empty = later.getActionResponse("[]", headers);
        assertEquals(HttpActionResponse.Status.OK, empty.getStatus());
        assertEquals(null, empty.getObj());
        assertEquals(HttpActionResponse.Status.FAIL, later.getActionResponse("{}", headers).getStatus());
        assertEquals(HttpActionResponse.Status.FAIL, later.getActionResponse("[{\"id\":1}]", headers).getStatus());
    }

    private void sync() {
        SyncResult result = new SyncResult();
        new EventsSyncAdapter(mContext, true).onPerformSync(mAccount, null, null, null, result);
        // Any error counted in the SyncResult fails the test.
        assertTrue("sync failed", !result.hasError());
    }

    /** Runs the per-thread sync of the thread with mAda[0], as opening that conversation does. */
    private void syncThread() {
        // "3" is the thread type, matching th_type=3 in the counts; the sync runs as opening the
        // conversation does.
        ThreadsEventsSyncAdapter.getInstance(mContext, true, mAda[0], "3", false)
                .onPerformSync(mAccount, null, null, null, new SyncResult());
    }

    private int count(String selection, String... args) {
        return count(EventsContract.DataColumns.CONTENT_URI, selection, args);
    }

    private int count(android.net.Uri uri, String selection, String... args) {
        // The cursor is closed as soon as its count is read.
        Cursor c = mContext.getContentResolver().query(uri, null, selection, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
