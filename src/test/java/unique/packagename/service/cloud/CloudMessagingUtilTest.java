/*
 * setUp starts WebApiServer and signs a fresh account up for each test. Each test asks
 * CloudMessagingUtil to send the push token with push turned off and reads the listener's outcome
 * from mOutcomes. pushToken reads back the stored push registration id. The second test first
 * fails with a wrong password, then restores the right one and lets the retry run once the main
 * looper is advanced thirty seconds.
 */
package unique.packagename.service.cloud;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.MainLooperWait;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.SettingsManagerImpl;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/**
 * The push registration on pn.ashx of the web API stand-in as push notifications are turned off: the
 * token sent is "NULL" (turned on, the app sends Firebase's token, and Firebase, set up with local
 * values of no real project, gives none).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingUtilTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * The listener fills this from whichever thread reports. A poll that times out returns null,
     * which then fails the assertEquals.
     */
    private final BlockingQueue<String> mOutcomes = new LinkedBlockingQueue<>();
    private final CloudMessagingRegistrationListener mListener = new CloudMessagingRegistrationListener() {
        @Override
        public void onFailed() {
            mOutcomes.add("failed");
        }

        @Override
        public void onRegistered() {
            mOutcomes.add("registered");
        }

        @Override
        public void onUnRegistered() {
            mOutcomes.add("unregistered");
        }
    };
    private String[] mAda;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAda = WebApiAccounts.signUp(mContext, "PL", "48", "600301000");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void unregisteringSendsTheNullToken() throws Exception {
        WebApiAccounts.useAccount(mAda[0], mAda[1]);

        CloudMessagingUtil.sendCloudTokenToAPIServer(false, mListener);

        assertEquals("unregistered", mOutcomes.poll(20, TimeUnit.SECONDS));
        assertEquals("NULL", pushToken());
    }

    @Test
    public void refusedRegistrationIsSentAgainThirtySecondsLater() throws Exception {
        WebApiAccounts.useAccount(mAda[0], "wrong");
        CloudMessagingUtil.sendCloudTokenToAPIServer(false, mListener);
        assertEquals("failed", mOutcomes.poll(20, TimeUnit.SECONDS));
        // A refused registration stores no token, so the id stays at its unset value.
        assertEquals("", pushToken());

        // The right password is in place before the retry runs, so the retry can succeed.
        WebApiAccounts.useAccount(mAda[0], mAda[1]);
        // the worker thread posts the retry after it has told the listener
        MainLooperWait.until("retry posted", () -> SettingsManagerImpl.getInstance().getPushLooper() != null
                && SettingsManagerImpl.getInstance().getPushLooper().hasMessages(0));
        // Advancing the main looper 30 seconds runs the pending retry message found on the push
        // looper.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        MainLooperWait.until("token sent again", () -> "NULL".equals(pushToken()));
    }

    private static String pushToken() {
        // Reads KEY_PUSH_REGISTRATION_ID, where the token last sent successfully ends up.
        return VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_PUSH_REGISTRATION_ID).getValue();
    }
}
