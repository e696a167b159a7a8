/*
 * Robolectric tests of how CallActivity reacts when the SIP side refuses, drops or repeats a call.
 * Each test starts a CallHost for alice before it runs and stops it afterwards. Bob is driven
 * directly through PJSIPWrapper, either answering alice's calls with a chosen status or calling
 * alice. Screens are opened from the intents CallHost sees started, and each is taken through
 * pause, stop and destroy before its test ends.
 */
package com.jalvatra.calling;

import android.content.Intent;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.events.EventsContract;
import unique.packagename.features.MediaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the call screen follows the SIP side's ends of a call: refusals, no answer, a second call from the same caller. */
@RunWith(RobolectricTestRunner.class)
public class SipRTCClientTest {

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
    public void busyCalleeClosesTheScreenButPaymentRequiredLeavesTheFailedCallShown() throws Exception {
        ActivityController<CallActivity> busy = callBob();
        // Bob answers with 486, busy, and the screen is expected to finish on its own.
        PJSIPWrapper.answerCall(mHost.awaitCallAtBob("alice"), 486, false);
        MainLooperWait.until("screen closed on busy", busy.get()::isFinishing);
        // The first screen is destroyed before the second call is made.
        busy.pause().stop().destroy();

        ActivityController<CallActivity> unpaid = callBob();
        // A 402 answer instead leaves the screen open, with the status view showing Failed.
        PJSIPWrapper.answerCall(mHost.awaitCallAtBob("alice"), 402, false);
        final TextView status = unpaid.get().findViewById(R.id.active_call_time);
        MainLooperWait.until("failed call shown", () -> "Failed".equals(status.getText().toString()));
        assertFalse(unpaid.get().isFinishing());
        unpaid.pause().stop().destroy();
    }

    @Test
    public void unansweredIncomingCallIsDroppedAfterAMinute() throws Exception {
        // a ring tone that lasts, so that the minute of the main looper's clock is not spent on its loops
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        final int bobCall = PJSIPWrapper.makeCall(mHost.bob, "sip:alice@sip.test", false, false);
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));
        // Waits until bob's call info reports state 3, which the label calls ringing, before the
        // clock is moved.
        MainLooperWait.until("ringing", () -> PJSIPWrapper.getCallInfo(bobCall).contains("state 3"));

        // The clock moves 59 seconds and then 2 more: the call must survive the first step and be
        // dropped once the minute has passed.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(controller.get().isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainLooperWait.until("call dropped", () -> controller.get().isFinishing() && PJSIPWrapper.getCallInfo(bobCall).isEmpty());
        controller.pause().stop().destroy();
        // The dropped call must end up as exactly one calls-log row for number bob with direction
        // MISSED.
        MainLooperWait.until("missed call in the calls log", () -> MediaHost.rows(EventsContract.Call.CONTENT_URI,
                "number=? AND direction=?", "bob", Integer.toString(EventsContract.Call.Direction.MISSED)).size() == 1);
    }

    @Test
    public void secondCallFromTheSameCallerIsTurnedAwayWhileTheFirstRings() throws Exception {
        final int first = PJSIPWrapper.makeCall(mHost.bob, "sip:alice@sip.test", false, false);
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));
        MainLooperWait.until("ringing", () -> PJSIPWrapper.getCallInfo(first).contains("state 3"));

        final int second = PJSIPWrapper.makeCall(mHost.bob, "sip:alice@sip.test", false, false);
        Intent again = mHost.awaitStarted(CallActivity.class);
        // The second call's intent is delivered to the screen already showing, as a new intent
        // rather than as a second activity.
        controller.newIntent(again);
        MainLooperWait.until("second call turned away", () -> PJSIPWrapper.getCallInfo(second).isEmpty());
        assertTrue(PJSIPWrapper.getCallInfo(first).contains("state 3"));
        // Reads the activity's appRtcClient field by name and checks that it still holds one call.
        assertEquals(1, ((SipRTCClient) CallHost.field(controller.get(), "appRtcClient")).getCallsUri().size());
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private ActivityController<CallActivity> callBob() throws Exception {
        // Starts an outgoing call from the CallHost caller to bob at sip.test and returns the call
        // screen it opens.
        CallActivity.makeOutgoingCall(CallHost.caller(), new SipUri("bob", "sip.test", "Bob", null).buildFormattedUri(),
                false);
        return CallHost.open(mHost.awaitStarted(CallActivity.class));
    }
}
