/*
 * Checks that the events sync service waits until three seconds pass with no new start request,
 * then copies a message waiting on the local web API server into the events provider exactly once.
 * Setup signs up two accounts, makes the second one the phone's account and records a message to
 * it. Teardown stops the server.
 */
package unique.packagename.events.sync;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unique.packagename.MainLooperWait;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventsSyncServiceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(mContext, "PL", "48", "600300800");
        String[] bob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900459");
        // signUp's array holds the login at 0 and the password at 1. bob becomes both the web API
        // caller and the phone's account, so the sync fetches bob's messages.
        WebApiAccounts.useAccount(bob[0], bob[1]);
        Authenticator.registerAppAccount(mContext, bob[0], bob[1], bob[1]);
        // This message from ada must end up as a single row with the text "Hello".
        WebApiServer.recordMessage(ada[0], bob[0], "Hello", null);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    /** Each request restarts the 3 s wait, so a burst of them ends in one sync. */
    @Test
    public void syncRunsThreeSecondsAfterTheLastRequest() throws Exception {
        EventsSyncService.startService(mContext);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        EventsSyncService.startService(mContext);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds after the second request, the three-second wait has not run out. The pause
        // gives background work time to write, so the assertion below can fail if a sync ran too
        // early.
        Thread.sleep(500);
        assertEquals(0, messages());

        // One more second reaches three seconds after the second request, so the delayed sync
        // fires.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainLooperWait.until("the sync", () -> messages() > 0);
        // Exactly one row shows that the two requests did not each run a sync.
        assertEquals(1, messages());
    }

    private int messages() {
        // Counts the message rows whose data1 column holds the recorded text.
        Cursor c = mContext.getContentResolver().query(EventsContract.Message.CONTENT_URI, null, "data1='Hello'", null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
