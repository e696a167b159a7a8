/*
 * Feeds the app's messaging service push data maps built by the push helper, then checks the side
 * effects: which activity is started and whether a message row appears in the events provider.
 * setUp commits a SIP server to the settings before it builds a fresh service for each test, so a
 * call screen intent has a host to carry. The history test signs up two accounts on a local web
 * API server. tearDown stops that server after every test.
 */
package unique.packagename.service.cloud;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unique.packagename.MainLooperWait;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Also the shadow target: activities started from the service are recorded on the application.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService mService;

    @Before
    public void setUp() {
        // The server must be committed before the service is created, since the incoming-call test
        // expects it back as the call host.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        editor.commit();
        mService = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void incomingCallPushOpensTheCallScreen() {
        // A push with key "ic" carries the caller, display name, call type and an extra header,
        // and each one must land in the call intent.
        mService.handlePushEvent(push("key", "ic", "cl", "bob", "cdn", "Bob", "ct", "v", "ci", "replaced-by-42"));

        Intent call = shadowOf(mContext).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("bob", call.getStringExtra(CallActivity.EXTRA_CALL_USER));
        assertEquals("Bob", call.getStringExtra(CallActivity.EXTRA_CALL_DISPLAYNAME));
        assertEquals("sip.test", call.getStringExtra(CallActivity.EXTRA_CALL_HOST));
        // The "v" value given for "ct" must become call type 2 and switch video on.
        assertEquals(2, call.getIntExtra(CallActivity.EXTRA_CALL_TYPE, 0));
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));
        assertEquals("replaced-by-42", call.getStringExtra(CallActivity.EXTRA_PUSH_EXTRA_HEADER));
        // The service has no activity task of its own, so the activity it starts needs the
        // new-task flag.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void missedCallPushWithoutACallScreenOpensNothing() {
        // The same caller data as the call test, but a push keyed "mc" must start no activity.
        mService.handlePushEvent(push("key", "mc", "cl", "bob", "cdn", "Bob"));

        assertNull(shadowOf(mContext).getNextStartedActivity());
    }

    @Test
    public void otherPushSyncsTheHistory() throws Exception {
        WebApiAccounts.startServer();
        String[] ada = WebApiAccounts.signUp(mContext, "PL", "48", "600300900");
        String[] bob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900460");
        WebApiAccounts.useAccount(bob[0], bob[1]);
        Authenticator.registerAppAccount(mContext, bob[0], bob[1], bob[1]);
        // The message exists only on the server, so it can appear locally only through a history
        // sync.
        WebApiServer.recordMessage(ada[0], bob[0], "Pushed", null);

        mService.handlePushEvent(push("key", "m", "id", "7"));
        // Nothing has arrived right after the push, because the sync runs later rather than inside
        // handlePushEvent.
        assertFalse(messageArrived());
        // Moves the main looper clock on three seconds so delayed work posted by the service can
        // run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        MainLooperWait.until("the history synced", this::messageArrived);
        assertTrue(messageArrived());
        assertNull(shadowOf(mContext).getNextStartedActivity());
    }

    /**
     * The data of a push, as onMessageReceived hands it on (RemoteMessage.getData() itself needs
     * androidx.collection, which the build leaves out).
     */
    private static Map<String, String> push(String... keysAndValues) {
        // Pairs the arguments as key, value, key, value. For example, push("key", "m", "id", "7")
        // gives {key=m, id=7}. A repeated key keeps its last value, and an odd count fails on the
        // last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private boolean messageArrived() {
        // The message counts as arrived only when exactly one row has the pushed text in data1, so
        // zero rows and a duplicate both read as false.
        Cursor c = mContext.getContentResolver().query(EventsContract.Message.CONTENT_URI, null, "data1='Pushed'", null, null);
        boolean arrived = c.getCount() == 1;
        c.close();
        return arrived;
    }
}
