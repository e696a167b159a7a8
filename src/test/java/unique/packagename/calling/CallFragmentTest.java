/*
 * Drives the call screen through its buttons during a confirmed call between the app's account
 * alice and the account bob, and checks the outcome in the PJSIPWrapper call dumps and in the
 * views. setUp registers both accounts through CallHost and places the outgoing call from a plain
 * activity. It then opens the CallActivity the app starts, answers at bob's end with 200 and waits
 * until the call is confirmed and ICE is connected. Each test works from mCall, the app's id of
 * the call, and mBobLeg, bob's id of it. Tests that need a number open the phone picker, type the
 * number and click the picker's footer. tearDown destroys the screen unless it is already gone and
 * releases the SIP stack.
 */
package unique.packagename.calling;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.R;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.calling.CallHost.field;

/**
 * The controls of the call screen during a confirmed call with bob: add a call and switch between the two, transfer,
 * video on and off, DTMF from the in-call dialpad, chat.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFragmentTest {

    /**
     * A new CallHost for each test instance, so every test registers its accounts afresh in setUp
     * and drops them in tearDown.
     */
    private final CallHost mHost = new CallHost();
    private ActivityController<CallActivity> mController;
    private CallActivity mActivity;
    private SipRTCClient mClient;
    /**
     * mCall and mBobLeg are two ids for the same call: mCall is the app's id as CallFragment
     * reports it, and mBobLeg is bob's id of it. Each must be passed only to PJSIPWrapper calls
     * meant for that side.
     */
    private int mCall;
    private int mBobLeg;

    @Before
    public void setUp() throws Exception {
        mHost.start("alice", "secret");
        CallActivity.makeOutgoingCall(CallHost.caller(), new SipUri("bob", "sip.test", "Bob", null).buildFormattedUri(),
                false);
        mController = CallHost.open(mHost.awaitStarted(CallActivity.class));
        mActivity = mController.get();
        mClient = (SipRTCClient) field(mActivity, "appRtcClient");
        // The call is answered only once it rings at bob's account; answerCall returning 0 is
        // asserted so that a refused answer fails here rather than as a timeout later.
        mBobLeg = mHost.awaitCallAtBob("alice");
        assertEquals(0, PJSIPWrapper.answerCall(mBobLeg, 200, false));
        // Every test starts only after both the confirmed call and the activity's iceConnected
        // flag hold, so button presses never race the setup of the call.
        MainLooperWait.until("confirmed call", () -> mActivity.callFragment.getActiveCall().isConfirmed()
                && (Boolean) field(mActivity, "iceConnected"));
        mCall = mActivity.callFragment.getActiveCallId();
    }

    @After
    public void tearDown() throws Exception {
        // A test that ends the call, such as the transfer, can leave the activity already
        // destroyed; the check keeps its lifecycle from being driven a second time.
        if (!mActivity.isDestroyed()) {
            mController.pause().stop().destroy();
        }
        // Removes bob's account and releases PJSIPManager, so the next test's start builds the
        // stack again from nothing.
        mHost.stop();
    }

    @Test
    public void addedCallHoldsTheFirstAndTheSecondPanelSwitchesBack() throws Exception {
        // With one call up, "add call" opens the phone picker; the typed number then becomes the
        // footer entry that places the second call.
        click(R.id.calling_more_add_call);
        ContactsListFragment picker = picker();
        picker.filter("+442071234567");
        footerOf(picker).performClick();

        // The wait needs two calls in the map and a confirmed active call whose id is not mCall,
        // so it ends only when the new call has taken over.
        MainLooperWait.until("second call confirmed", () -> mActivity.callFragment.getCallsMap().size() == 2
                && mActivity.callFragment.getActiveCall().isConfirmed()
                && mActivity.callFragment.getActiveCallId() != mCall);
        final int second = mActivity.callFragment.getActiveCallId();
        // The typed "+442071234567" reaches the callee as the user int442071234567, and the first
        // call's dump must show it held ("hold 1").
        assertTrue(PJSIPWrapper.getCallInfo(second).contains("<sip:int442071234567@sip.test"));
        assertTrue(PJSIPWrapper.getCallInfo(mCall).contains("hold 1"));
        View secondPanel = mActivity.findViewById(R.id.second_call_info_panel);
        assertEquals(View.VISIBLE, secondPanel.getVisibility());
        assertEquals("Bob", text(R.id.second_call_uri));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.second_switch_btn).getVisibility());

        // The second panel shows the held call (Bob); tapping it makes that call active, so the
        // hold flags swap: bob's call reads "hold 0" and the number's call "hold 1".
        secondPanel.performClick();
        MainLooperWait.until("switched back to bob", () -> mActivity.callFragment.getActiveCallId() == mCall
                && PJSIPWrapper.getCallInfo(mCall).contains("hold 0")
                && PJSIPWrapper.getCallInfo(second).contains("hold 1"));
        assertEquals("Bob", text(R.id.active_call_uri));

        // bob hangs up: the other call is taken off hold and the screen stays
        PJSIPWrapper.hangupCall(mBobLeg);
        MainLooperWait.until("back to the second call", () -> mActivity.callFragment.getActiveCallId() == second
                && PJSIPWrapper.getCallInfo(second).contains("hold 0"));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void transferHoldsTheCallReferencesTheChosenNumberAndEndsIt() throws Exception {
        // CallFragment keeps this button hidden (GONE); its listener is the transfer of the call screen
        click(R.id.calling_more_transfer);
        // The transfer goes through the same picker as "add call"; only the footer's action
        // differs.
        ContactsListFragment picker = picker();
        picker.filter("+442071234567");
        footerOf(picker).performClick();

        // The call is first held and then referred to the chosen number; once the transfer is done
        // the stack drops the call, so its dump becomes empty and the screen finishes.
        MainLooperWait.until("transfer", () -> PJSIPWrapper.getCallInfo(mCall).contains("transferred to \"+442071234567\" <sip:int442071234567@sip.test"));
        assertTrue(PJSIPWrapper.getCallInfo(mCall).contains("hold 1"));
        MainLooperWait.until("transferred call ended", () -> PJSIPWrapper.getCallInfo(mCall).isEmpty() && mActivity.isFinishing());
    }

    @Test
    public void videoButtonTurnsVideoOnAndOffByReInvite() throws Exception {
        // The button must be enabled during a confirmed audio call; each click toggles local video
        // with one re-INVITE, counted in the dump.
        View video = mActivity.findViewById(R.id.active_call_toggle_video);
        assertTrue(video.isEnabled());
        video.performClick();
        MainLooperWait.until("video on", () -> mClient.getmCallHolder().get(mCall).isVideoLocalEnable()
                && PJSIPWrapper.getCallInfo(mCall).contains("re-INVITEs 1"));
        assertTrue(video.isSelected());
        // A nonzero video port in the local SDP means the first re-INVITE offered video.
        assertTrue("video offered", mClient.getLocalSdpp().getVideoSdp().getPort() != 0);

        video.performClick();
        // The second click turns local video off with another re-INVITE (count 2), and the button
        // loses its selected state.
        MainLooperWait.until("video off", () -> !mClient.getmCallHolder().get(mCall).isVideoLocalEnable()
                && PJSIPWrapper.getCallInfo(mCall).contains("re-INVITEs 2"));
        assertFalse(video.isSelected());
    }

    @Test
    public void inCallDialpadSendsEachKeyAsDtmf() throws Exception {
        View dialpad = mActivity.findViewById(R.id.calling_dialpad);
        // The in-call dialpad stays hidden until the dialpad button is pressed, and the same
        // button hides it again.
        assertEquals(View.GONE, dialpad.getVisibility());
        click(R.id.active_call_dialpad);
        assertEquals(View.VISIBLE, dialpad.getVisibility());

        // Keys are pressed by touch (down, then up) as a finger would press them; the dump keeps
        // the DTMF digits in the order they were sent, here "1#0".
        key(dialpad, R.id.dialpad_btn_1);
        key(dialpad, R.id.dialpad_btn_hash);
        key(dialpad, R.id.dialpad_btn_0);
        MainLooperWait.until("DTMF", () -> PJSIPWrapper.getCallInfo(mCall).contains("DTMF 1#0"));

        click(R.id.active_call_dialpad);
        assertEquals(View.GONE, dialpad.getVisibility());
    }

    @Test
    public void chatButtonOpensTheConversationWithTheCalledUser() throws Exception {
        // The chat button starts MessagesFragmentActivity for the called user, bob, passed as a
        // SipUri in EXTRA_URI, while the call screen stays open.
        assertTrue(mActivity.findViewById(R.id.active_call_chat).isEnabled());
        click(R.id.active_call_chat);
        Intent chat = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", ((SipUri) chat.getParcelableExtra("EXTRA_URI")).getUser());
        assertFalse(mActivity.isFinishing());
    }

    // ------------------------------------------------------------------

    private ContactsListFragment picker() throws Exception {
        // A one-element array lets the lambda hand out the fragment it found; the wait ends only
        // when the fragment under the EXTRA_CONTENT_FRAGMENT tag is resumed, before the test types
        // into it.
        final ContactsListFragment[] picker = new ContactsListFragment[1];
        MainLooperWait.until("phone picker", () -> {
            picker[0] = (ContactsListFragment) mActivity.getSupportFragmentManager()
                    .findFragmentByTag(CallActivity.EXTRA_CONTENT_FRAGMENT);
            return picker[0] != null && picker[0].isResumed();
        });
        return picker[0];
    }

    private static View footerOf(ContactsListFragment picker) throws Exception {
        // The footer is read from the private field mFooterView; a null footer means the picker
        // shows no entry for the typed number, and the test fails with that message.
        View footer = (View) field(picker, "mFooterView");
        assertTrue("footer with the typed number", footer != null);
        return footer;
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so a button with
        // no listener fails the test at once.
        assertTrue(mActivity.findViewById(id).performClick());
    }

    private static void key(View dialpad, int id) {
        View key = dialpad.findViewById(id);
        // Arguments are downTime 0, eventTime 0, the action, x 0, y 0 and no meta state; the down
        // and up together make one press of the key.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
