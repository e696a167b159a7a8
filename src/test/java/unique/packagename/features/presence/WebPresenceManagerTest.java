/*
 * Publishes presence and privacy settings from one account through WebPresenceManager and checks
 * what a second account's app learns when a presence notify for the first arrives. setUp signs up
 * both accounts, opens a manager as mBob and routes its privacy callbacks into mResults, which the
 * tests poll with a timeout. statusOfBobSeenByAda must come last in a test: it switches the active
 * account to mAda, opens a second manager, closes mBob's manager and only then sends the notify
 * broadcast.
 */
package unique.packagename.features.presence;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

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

import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.preference.PreferencePrivacy;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Presence through the web API stand-in: what Bob publishes, Ada's app shows as his presence. */
@RunWith(RobolectricTestRunner.class)
public class WebPresenceManagerTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Collects the callbacks in arrival order: a Privacy for a read, the string sent for a
     * successful send, or error followed by the HTTP response.
     */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
    private String[] mAda;
    private String[] mBob;
    private WebPresenceManager mBobs;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAda = WebApiAccounts.signUp(mContext, "PL", "48", "600301100");
        mBob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900461");
        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        mBobs = new WebPresenceManager(mContext);
        mBobs.open();
        mBobs.setSettingsPrivacyListener(new WebPresenceManager.SettingsPrivacyListener() {
            @Override
            public void handleGetResponse(Privacy privacy) {
                mResults.add(privacy);
            }

            @Override
            public void handleSendResponseSuccessful() {
                mResults.add("sent");
            }

            @Override
            public void onError(FastPostHttp.FullResponse fullResponse) {
                mResults.add("error " + fullResponse.httpResponse);
            }
        });
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void statusPublishedByBobReachesAdasApp() throws Exception {
        // as the status dialog does it
        UserProfileProvider.getMyProfile().edit().setPresenceStatus(4).setPresenceText("At lunch").commit();
        // Publishes the profile's status 4 and its text, just set above.
        mBobs.publishMyPresence(true, true);
        mBobs.getSettingsPrivacy(); // answered after the requests before it
        // The privacy answer arriving within 20 s shows that the publish queued before it has gone
        // through; a timeout leaves null and fails here.
        assertNotNull(mResults.poll(20, TimeUnit.SECONDS));

        // The other account then sees status 4, the value published.
        assertEquals(4, statusOfBobSeenByAda());
    }

    @Test
    public void privacySettingsGoUpAndComeBack() throws Exception {
        // Status 2 is published first, so hiding the status afterwards is what changes what the
        // other account sees.
        UserProfileProvider.getMyProfile().edit().setPresenceStatus(2).commit();
        mBobs.publishMyPresence(true, false);
        Privacy privacy = new Privacy();
        privacy.setShowStatus(PreferencePrivacy.Type.TYPE_NOBODY);
        // Only showStatus is set; the read-back still shows last seen as TYPE_EVERYONE.
        mBobs.sendSettingsPrivacy(privacy);
        // The send must succeed before the read-back is requested.
        assertEquals("sent", mResults.poll(20, TimeUnit.SECONDS));
        mBobs.getSettingsPrivacy();
        Privacy back = (Privacy) mResults.poll(20, TimeUnit.SECONDS);
        assertEquals(PreferencePrivacy.Type.TYPE_NOBODY, back.getShowStatus());
        assertEquals(PreferencePrivacy.Type.TYPE_EVERYONE, back.getShowLastSeen());

        // hidden from everyone: offline for Ada
        assertEquals(3, statusOfBobSeenByAda());
    }

    /** Ada's app told that Bob's presence changed (a SIP presence notify), as its contact screen hears it. */
    private int statusOfBobSeenByAda() throws Exception {
        // Switches the active account, so requests from here on run as mAda.
        WebApiAccounts.useAccount(mAda[0], mAda[1]);
        WebPresenceManager adas = new WebPresenceManager(mContext);
        adas.open();
        final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        // Listens for the presence-change broadcast named after mBob's number; -1 is recorded if
        // the status extra is missing.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("onPresenceChangedStatusExtra", -1));
            }
        }, new android.content.IntentFilter("onPresenceChanged:" + mBob[0]));
        // mBob's manager is closed so only the one opened for mAda is open when the notify goes
        // out.
        mBobs.close();

        Intent notify = new Intent("com.dalromex.whizxpress.SIP_PRESENCE");
        // The notify names mBob's SIP URI under EXTRA_URI, as a SIP presence notify does.
        notify.putExtra("EXTRA_URI", new SipUri(mBob[0], "sip.test", null, "").toString());
        mContext.sendBroadcast(notify);
        Integer status = null;
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper one second at a time and polls the queue for 200 ms each round,
        // giving up after 20 s; a null status then fails the assert.
        while (status == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            status = statuses.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull(status);
        return status;
    }
}
