/*
 * Robolectric tests of CallActivity driving real call flows through PJSIPManager and PJSIPWrapper.
 * setUp writes the app's SIP credentials into the default preferences, drops the cached settings
 * so they are reread, starts and registers the app's account, and registers a second account on
 * the same server as the far end. Each test places or receives a call, finds the started call
 * intent with awaitIncomingCall, drives the screen with tap, and checks state through SipRTCClient
 * and getCallInfo. tearDown removes the second account and releases the stack.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalvatra.calling.SipRTCClient;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.MediaSdp;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.MainLooperWait;

import static unique.packagename.calling.CallHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls through the call screen on the SIP stack stand-in: the app's account "alice" and a second account "bob"
 * registered on the same stand-in. The call is answered and ended with the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private Application app;
    /**
     * PJSIPWrapper account id of the far end, kept so tearDown can remove it.
     */
    private int bob;

    @Before
    public void setUp() throws Exception {
        // Gives every data source a media info of 1000 ms, so any sound the call screen plays can
        // be prepared without per-file setup.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_key_user_name", "alice")
                .putString("settings_key_password", "secret")
                .putString("settings_key_sip_server", "sip.test")
                .putBoolean("settings_key_push_notifications", false)
                .commit();
        // Drops the cached settings so the app rereads the preferences just committed.
        VippieApplication.releaseSettings();
        // Grants audio and camera up front, so the screen never stops to ask for them.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");

        // The order matters: context, then create, init, account setup and register, each building
        // on the step before.
        PJSIPManager.setContext(app);
        PJSIPManager.create();
        PJSIPManager.init(app);
        PJSIPManager.createOrModifyAccount();
        PJSIPManager.register();
        bob = PJSIPWrapper.createOrModifyAccount("\"Bob\" <sip:bob@sip.test>", "sip:bob@sip.test", "*", "bob", "secret",
                "sip:bob@sip.test;hide", true, true, false, "<urn:uuid:2>", -1);
        PJSIPWrapper.registerAccount(bob);
        // Waits until the app's account reports a 200 registration, the SIP success code, before
        // any call is made.
        MainLooperWait.until("registration", () -> PJSIPManager.getRegistrationStatus() == 200);
    }

    @After
    public void tearDown() throws Exception {
        PJSIPWrapper.removeAccount(bob);
        PJSIPManager.release();
    }

    @Test
    public void callPlacedFromCallActivityIsConfirmedAndEndsOnHangUp() throws Exception {
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, callToBob()).setup();
        final CallActivity activity = controller.get();

        // Both accounts share one stack, so the call reaching the far account also starts an
        // activity; its intent carries the far leg's call id.
        Intent atBob = awaitIncomingCall();
        assertEquals("alice", atBob.getStringExtra(CallActivity.EXTRA_CALL_USER));
        final int bobLeg = atBob.getIntExtra("EXTRA_CALL_ID", -1);
        // Answers the far leg with 200; a 0 return means the stack accepted the answer.
        assertEquals(0, PJSIPWrapper.answerCall(bobLeg, 200, false));

        MainLooperWait.until("confirmed call", () -> activity.callFragment.getActiveCall().getState() == ISipCall.State.CONFIRMED);
        // iceConnected is a private field read through CallHost.field; the call counts as set up
        // only once media is connected.
        MainLooperWait.until("media connected", () -> (Boolean) field(activity, "iceConnected"));
        final int call = activity.callFragment.getActiveCallId();
        assertTrue(PJSIPWrapper.getCallInfo(call).contains("state 5"));

        final SipRTCClient client = (SipRTCClient) field(activity, "appRtcClient");
        // onCallInitHold toggles the hold: this first call holds, and the second call below
        // resumes.
        activity.onCallInitHold();
        MainLooperWait.until("held call", () -> client.isOnHold(call));
        assertTrue(PJSIPWrapper.getCallInfo(call).contains("hold 1"));
        // While held, the local audio description only sends.
        assertEquals(MediaSdp.MediaState.SENDONLY, client.getLocalSdpp().getAudioSdp().getMediaState());
        activity.onCallInitHold();
        MainLooperWait.until("resumed call", () -> !client.isOnHold(call));

        activity.sendDTMF("5");
        MainLooperWait.until("DTMF", () -> PJSIPWrapper.getCallInfo(call).contains("DTMF 5"));

        // An outgoing call's screen hides the accept control.
        assertEquals(View.GONE, activity.findViewById(R.id.active_main_accept_call).getVisibility());
        tap(activity, R.id.active_main_call_end);
        // Both legs must disappear, shown by getCallInfo returning empty text for each.
        MainLooperWait.until("ended call", () -> PJSIPWrapper.getCallInfo(call).isEmpty() && PJSIPWrapper.getCallInfo(bobLeg).isEmpty());
        assertTrue(activity.isFinishing());
        // Takes the activity through the rest of its lifecycle so nothing is left running for the
        // next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void incomingCallOpensCallActivityAndIsAnswered() throws Exception {
        // The far end calls the app's account with video enabled, which the screen later accepts
        // as a video call.
        final int bobCall = PJSIPWrapper.makeCall(bob, "sip:alice@sip.test", true, false);
        Intent incoming = awaitIncomingCall();
        // The started component may be CallActivity or a subclass of it.
        assertTrue(CallActivity.class.isAssignableFrom(Class.forName(incoming.getComponent().getClassName())));
        assertEquals("bob", incoming.getStringExtra(CallActivity.EXTRA_CALL_USER));
        final int call = incoming.getIntExtra("EXTRA_CALL_ID", -1);

        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, incoming).setup();
        final CallActivity activity = controller.get();
        final SipRTCClient client = (SipRTCClient) field(activity, "appRtcClient");
        // EARLY is the ringing state before an answer.
        MainLooperWait.until("ringing call", () -> client.getCallState(call) == ISipCall.State.EARLY);

        assertShown(activity.findViewById(R.id.active_main_accept_call));
        assertShown(activity.findViewById(R.id.active_main_call_end));
        tap(activity, R.id.active_main_accept_video);
        MainLooperWait.until("confirmed call", () -> client.getCallState(call) == ISipCall.State.CONFIRMED);
        MainLooperWait.until("media connected", () -> (Boolean) field(activity, "iceConnected"));
        assertTrue(PJSIPWrapper.getCallInfo(bobCall).contains("state 5"));
        // The accepted call carries video from the far end as well.
        assertTrue(client.getmCallHolder().get(call).isVideoRemoteEnable());

        // the connected video call hides its controls: a tap on the picture shows them, the next hides them
        View end = activity.findViewById(R.id.active_main_call_end);
        assertFalse(end.isShown());
        tap(activity, R.id.fullscreen_video_view);
        ShadowLooper.idleMainLooper();
        assertShown(end);
        tap(activity, R.id.fullscreen_video_view);
        ShadowLooper.idleMainLooper();
        assertFalse(end.isShown());

        // the far end holds: its offer is answered receive-only
        PJSIPWrapper.setCallHold(bobCall, true);
        // When the far end holds, the app answers its offer receive-only.
        MainLooperWait.until("answer to the far end's hold",
                () -> client.getLocalSdpp().getAudioSdp().getMediaState() == MediaSdp.MediaState.RECVONLY);

        PJSIPWrapper.hangupCall(bobCall);
        MainLooperWait.until("closed call screen", activity::isFinishing);
        // After the far end hangs up, the app's leg is gone as well.
        assertEquals("", PJSIPWrapper.getCallInfo(call));
        controller.pause().stop().destroy();
    }

    @Test
    public void unpluggedHeadsetGivesTheVoiceCallBackToTheEarpiece() throws Exception {
        // Declares telephony before the screen starts; the first check then expects the earpiece
        // as the voice call's device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, callToBob()).setup();
        final CallActivity activity = controller.get();
        awaitIncomingCall();
        AppRTCAudioManager audio = (AppRTCAudioManager) field(activity, "audioManager");
        assertEquals(AppRTCAudioManager.AudioDevice.EARPIECE, audio.getSelectedAudioDevice());

        // The Android headset broadcast's state extra is 1 when plugged and 0 when unplugged.
        // Idling delivers each broadcast before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(AppRTCAudioManager.AudioDevice.WIRED_HEADSET, audio.getSelectedAudioDevice());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(AppRTCAudioManager.AudioDevice.EARPIECE, audio.getSelectedAudioDevice());
        // Leaving the headset must not switch to the speaker.
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        tap(activity, R.id.active_main_call_end);
        MainLooperWait.until("closed call screen", activity::isFinishing);
        controller.pause().stop().destroy();
    }

    // ------------------------------------------------------------------

    /** The call screen's intent for a voice call to bob. */
    private Intent callToBob() {
        Intent intent = new Intent(app, CallActivity.class);
        intent.putExtra(CallActivity.EXTRA_CALL_HOST, "sip.test");
        intent.putExtra(CallActivity.EXTRA_CALL_USER, "bob");
        intent.putExtra(CallActivity.EXTRA_CALL_DISPLAYNAME, "Bob");
        intent.putExtra(CallActivity.EXTRA_CALL_TYPE, 1);
        return intent;
    }

    /** A user can only tap a control that is shown with a size. */
    private static void assertShown(View control) {
        assertTrue(control.isShown());
        // isShown alone is true even for a view of zero size, which a user could not tap.
        assertTrue(control.getWidth() > 0 && control.getHeight() > 0);
    }

    private static void tap(Activity activity, int id) {
        assertShown(activity.findViewById(id));
        // performClick returns true only when a click listener ran, so a control without a handler
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    private Intent awaitIncomingCall() throws Exception {
        final Intent[] found = new Intent[1];
        MainLooperWait.until("incoming call", () -> {
            // getNextStartedActivity removes each intent it returns, so intents without a call id
            // are skipped and gone. The one-element array lets the lambda hand the match back.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.hasExtra("EXTRA_CALL_ID")) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
