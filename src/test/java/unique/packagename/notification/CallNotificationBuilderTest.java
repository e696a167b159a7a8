package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing-call notification of the call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationBuilderTest {

    private final CallHost mHost = new CallHost();

    @Before
    public void setUp() throws Exception {
        mHost.start("alice", "secret");
    }

    @After
    public void tearDown() throws Exception {
        mHost.stop();
    }

    @Test
    public void callShowsWhoAndItsStateUntilItEnds() throws Exception {
        CallActivity.makeOutgoingCall(CallHost.caller(), new SipUri("bob", "sip.test", "Bob", null).buildFormattedUri(),
                false);
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));
        NotificationManager manager = (NotificationManager) mHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainLooperWait.until("notification", () -> shadowOf(manager).size() == 1);
        Notification ringing = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(ringing).getContentTitle().toString());
        assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent back = shadowOf(ringing.contentIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra(CallActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false));

        int bobLeg = mHost.awaitCallAtBob("alice");
        PJSIPWrapper.answerCall(bobLeg, 200, false);
        MainLooperWait.until("ongoing call with its timer", () -> {
            Notification n = shadowOf(manager).getAllNotifications().get(0);
            return "Ongoing call".equals(shadowOf(n).getContentText().toString()) && shadowOf(n).isWhenShown()
                    && shadowOf(n).usesChronometer();
        });

        PJSIPWrapper.hangupCall(bobLeg);
        MainLooperWait.until("notification removed", () -> controller.get().isFinishing() && shadowOf(manager).size() == 0);
        controller.pause().stop().destroy();
    }
}
