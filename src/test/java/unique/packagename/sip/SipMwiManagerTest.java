package unique.packagename.sip;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unique.packagename.events.EventsContract;
import unique.packagename.features.MediaHost;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SipMwiManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SipMwiManager mMwi;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(app, "PL", "48", "600300701");
        String[] bob = WebApiAccounts.signUp(app, "PL", "48", "600300702");
        MediaHost.signedIn(bob[0], bob[1]);
        WebApiServer.recordMessage(ada[0], bob[0], "Call me back", null);
        mMwi = new SipMwiManager();
        mMwi.open(app);
    }

    @After
    public void tearDown() {
        mMwi.close(app);
        WebApiServer.stop();
    }

    @Test
    public void moreWaitingVoicemailsBringTheHistoryUpToDate() throws Exception {
        notify("Messages-Waiting: no\r\nVoice-Message: 0/2\r\n");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertEquals(0, synced());

        notify("Messages-Waiting: yes\r\nVoice-Message: 1/3 (0/0)\r\n");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        MainLooperWait.until("history synced", () -> synced() == 1);
    }

    private void notify(String body) {
        app.sendBroadcast(new Intent("com.dalromex.whizxpress.MWI").putExtra("EXTRA_MESSAGE_BODY", body));
        ShadowLooper.idleMainLooper();
    }

    private static int synced() {
        return MediaHost.rows(EventsContract.Message.CONTENT_URI, "data1=?", "Call me back").size();
    }
}
