/*
 * Tests CallGroupChatActivity, the conference screen of a group chat, against a local web API
 * server and the SIP stack behind PJSIPWrapper. setUp starts the server, signs up two GB numbers
 * as alice and bob, makes alice the account in use and on the device, and registers both on
 * sip.test through CallHost. The first test builds a conference by merging a call with bob and a
 * phone call, then joins it when the calls end. The other tests use conferenceCallsIn, which saves
 * group 42 locally and calls alice from the conference account "8888142", and then work the taken
 * call. tearDown removes that conference account if one was made, releases the SIP stack and stops
 * the server.
 */
package unique.packagename.calling;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.widget.CollapseActionBarView;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unique.packagename.calling.CallHost.field;

/** The conference call of a group chat, in the call bar: joined after merging calls, and called in by the conference. */
@RunWith(RobolectricTestRunner.class)
public class CallGroupChatActivityTest {

    private final CallHost mHost = new CallHost();
    /**
     * Arrays from WebApiAccounts.signUp: element 0 serves as the login and SIP user, element 1 as
     * the password.
     */
    private String[] mAlice;
    private String[] mBob;
    /**
     * Stays -1 unless conferenceCallsIn created the conference account; tearDown removes that
     * account only when it is 0 or more.
     */
    private int mConference = -1;
    /**
     * The conference account's id of its call to alice; hanging this leg up ends the conference
     * from the far side.
     */
    private int mConferenceLeg;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAlice = WebApiAccounts.signUp(mHost.app, "GB", "44", "7700900311");
        mBob = WebApiAccounts.signUp(mHost.app, "GB", "44", "7700900312");
        WebApiAccounts.useAccount(mAlice[0], mAlice[1]);
        Authenticator.registerAppAccount(mHost.app, mAlice[0], mAlice[1], mAlice[1]);
        mHost.start(mAlice[0], mAlice[1], mBob[0]);
    }

    @After
    public void tearDown() throws Exception {
        if (mConference >= 0) {
            PJSIPWrapper.removeAccount(mConference);
        }
        mHost.stop();
        WebApiServer.stop();
    }

    @Test
    public void mergedCallsMakeAGroupChatWhoseConferenceIsJoinedAfterTheCall() throws Exception {
        // as sign-up sets it; the web API keeps it as the group owner's name
        VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_DISPLAY_NAME, "Alice");
        // The first call goes to bob's signed-up login as the SIP user, so the web API knows both
        // members of the group it is going to make.
        CallActivity.makeOutgoingCall(CallHost.caller(), new SipUri(mBob[0], "sip.test", "Bob", null).buildFormattedUri(),
                false);
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));
        final CallActivity activity = controller.get();
        int bobLeg = mHost.awaitCallAtBob(mAlice[0]);
        PJSIPWrapper.answerCall(bobLeg, 200, false);
        MainLooperWait.until("call with bob", () -> activity.callFragment.getActiveCall().isConfirmed()
                && (Boolean) field(activity, "iceConnected"));
        final int bobCall = activity.callFragment.getActiveCallId();

        // Same picker flow as CallFragmentTest: "add call" opens the phone picker and the footer
        // dials the typed number as the second call.
        activity.findViewById(R.id.calling_more_add_call).performClick();
        MainLooperWait.until("phone picker", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(CallActivity.EXTRA_CONTENT_FRAGMENT) != null);
        ContactsListFragment picker = (ContactsListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CallActivity.EXTRA_CONTENT_FRAGMENT);
        picker.filter("+442071234567");
        ((View) field(picker, "mFooterView")).performClick();
        MainLooperWait.until("second call", () -> activity.callFragment.getActiveCallId() != bobCall
                && activity.callFragment.getActiveCall().isConfirmed());
        final int phoneCall = activity.callFragment.getActiveCallId();

        // Pressing "add call" again while two calls are up merges them: the phone call is
        // transferred to the conference user, which the wait below looks for in its dump.
        activity.findViewById(R.id.calling_more_add_call).performClick();
        MainLooperWait.until("phone call transferred into the conference",
                () -> PJSIPWrapper.getCallInfo(phoneCall).contains("transferred to sip:88881"));
        // The conference user is "88881" followed by the group chat id, so the digits captured up
        // to "@" are the id; for example "transferred to sip:8888142@" yields "42".
        Matcher target = Pattern.compile("transferred to sip:88881(\\d+)@").matcher(PJSIPWrapper.getCallInfo(phoneCall));
        assertTrue(target.find());
        String gcId = target.group(1);
        // The merge must have created the group on the web API with a subject beginning
        // "Conference (", and that subject is later the conference's display name.
        GroupChatThreadData groupChat = GroupEntityImpl.getInstance().fetchGroup(mHost.app, gcId);
        assertNotNull(groupChat);
        String subject = groupChat.getSubject();
        assertTrue(subject, subject.startsWith("Conference ("));
        // The info screen names the creator from the group's owner, so the test waits until the
        // owner login is stored; the subtitle ending " by Alice" comes from the display name set
        // at the start, and the list holds the two members.
        MainLooperWait.until("the group's info kept", () -> GroupEntityImpl.getInstance().fetchGroup(mHost.app, gcId).getOwnerLogin() != null);
        ActivityController<GroupChatInfoActivity> infoScreen = Robolectric.buildActivity(GroupChatInfoActivity.class,
                GroupChatInfoActivity.newInstance(mHost.app, gcId)).setup();
        GroupChatInfoActivity info = infoScreen.get();
        assertEquals(2, ((RecyclerView) info.findViewById(R.id.gc_drawer_list)).getAdapter().getItemCount());
        String created = ((CollapseActionBarView) info.findViewById(R.id.float_header_view)).getSubTittleView().getText().toString();
        assertTrue(created, created.endsWith(" by Alice"));
        infoScreen.pause().stop().destroy();

        // Ending both calls makes the app start CallGroupChatActivity for the conference user and
        // subject; the old call screen is destroyed before the conference screen is opened.
        PJSIPWrapper.hangupCall(bobLeg);
        PJSIPWrapper.hangupCall(phoneCall);
        Intent conference = mHost.awaitStarted(CallGroupChatActivity.class);
        assertEquals("88881" + gcId, conference.getStringExtra(CallActivity.EXTRA_CALL_USER));
        assertEquals(subject, conference.getStringExtra(CallActivity.EXTRA_CALL_DISPLAYNAME));
        controller.pause().stop().destroy();

        ActivityController<CallGroupChatActivity> bar = CallHost.open(conference);
        final CallGroupChatActivity screen = bar.get();
        // The screen dials the conference on opening; the wait is for "state 5" in that call's
        // dump, and the remote URI must be the conference user.
        MainLooperWait.until("conference call", () -> PJSIPWrapper.getCallInfo(screen.callFragment.getActiveCallId()).contains("state 5"));
        assertTrue(PJSIPWrapper.getCallInfo(screen.callFragment.getActiveCallId()).contains("<sip:88881" + gcId + "@sip.test"));
        // With one call the call panel shows and the second-call container stays hidden; the
        // toolbar name is the group's subject.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_second_container).getVisibility());
        assertEquals(subject, ((TextView) screen.findViewById(R.id.toolbar_header_view).findViewById(R.id.name)).getText());
        // The end button leaves the conference and finishes the screen.
        screen.findViewById(R.id.call_end_btn).performClick();
        MainLooperWait.until("left the conference", screen::isFinishing);
        bar.pause().stop().destroy();
    }

    @Test
    public void conferenceCallingInIsTakenAndShowsWhoIsSpeaking() throws Exception {
        ActivityController<CallGroupChatActivity> bar = conferenceCallsIn();
        final CallGroupChatActivity screen = bar.get();
        // "Team" is the subject saved for group 42 by conferenceCallsIn.
        assertEquals("Team", ((TextView) screen.findViewById(R.id.toolbar_header_view).findViewById(R.id.name)).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_second_container).getVisibility());

        // A SIP INFO with a JSON body of action "conference-speaking-info" goes from the
        // conference account to alice on the conference leg; the screen shows the speaker's
        // display_name, Bob, in the toolbar subtitle.
        PJSIPWrapper.sendInfo(mConference, "{\"gid\":\"42\",\"action\":\"conference-speaking-info\",\"speaking\":1,"
                        + "\"display_name\":\"Bob\",\"login\":\"" + mBob[0] + "\"}", "sip:" + mAlice[0] + "@sip.test",
                "sip:8888142@sip.test", "application/json", Integer.toString(mConferenceLeg));
        final TextView subtitle = screen.findViewById(R.id.toolbar_header_view).findViewById(R.id.subtitle);
        MainLooperWait.until("speaker shown", () -> "Bob".equals(subtitle.getText().toString()));

        // Hanging up from the conference side ends the call and finishes the screen.
        PJSIPWrapper.hangupCall(mConferenceLeg);
        MainLooperWait.until("conference ended", screen::isFinishing);
        bar.pause().stop().destroy();
    }

    @Test
    public void callDuringTheConferenceShowsInTheSecondPanelAndTheBarSwitchesBetweenThem() throws Exception {
        ActivityController<CallGroupChatActivity> bar = conferenceCallsIn();
        final CallGroupChatActivity screen = bar.get();
        final int conferenceCall = screen.callFragment.getActiveCallId();

        // Bob calls alice while the conference is up; the app starts another
        // CallGroupChatActivity, and that intent is delivered to the open screen with newIntent
        // instead of opening a second screen.
        int bobCall = PJSIPWrapper.makeCall(mHost.bob, "sip:" + mAlice[0] + "@sip.test", false, false);
        Intent incoming = mHost.awaitStarted(CallGroupChatActivity.class);
        bar.newIntent(incoming);
        View second = screen.findViewById(R.id.call_second_container);
        // The incoming call shows in the second-call container with its audio answer button, while
        // the conference call stays at "state 5".
        MainLooperWait.until("second call ringing", () -> second.getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.call_second_audio_btn).getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.call_second_uri)).getText().toString());
        assertTrue(PJSIPWrapper.getCallInfo(conferenceCall).contains("state 5"));

        // The audio button answers bob; once taken the button hides and merge becomes possible
        // with two calls.
        screen.findViewById(R.id.call_second_audio_btn).performClick();
        MainLooperWait.until("second call taken", () -> PJSIPWrapper.getCallInfo(bobCall).contains("state 5")
                && screen.findViewById(R.id.call_second_audio_btn).getVisibility() == View.GONE);
        assertTrue(screen.findViewById(R.id.merge_btn).isEnabled());

        // Tapping the second container makes the answered call active (its app id comes from
        // EXTRA_CALL_ID of the incoming intent) and puts the conference on hold.
        second.performClick();
        final int secondCall = incoming.getIntExtra("EXTRA_CALL_ID", -1);
        MainLooperWait.until("switched to the second call", () -> screen.callFragment.getActiveCallId() == secondCall
                && PJSIPWrapper.getCallInfo(conferenceCall).contains("hold 1"));

        // When bob hangs up, the screen returns to the conference and takes it off hold; the
        // second panel keeps "Disconnected" and the screen does not finish.
        PJSIPWrapper.hangupCall(bobCall);
        final TextView secondState = screen.findViewById(R.id.call_second_time);
        MainLooperWait.until("back in the conference", () -> screen.callFragment.getActiveCallId() == conferenceCall
                && PJSIPWrapper.getCallInfo(conferenceCall).contains("hold 0"));
        assertEquals("Disconnected", secondState.getText().toString());
        assertTrue(!screen.isFinishing());
        bar.pause().stop().destroy();
    }

    /** The conference of group chat 42 ("Team", alice a member) calls alice in; returns its screen once taken. */
    private ActivityController<CallGroupChatActivity> conferenceCallsIn() throws Exception {
        // Saving a create notification for group 42 with alice as member lets the app know the
        // group before its conference calls in.
        List<GroupChatMemberData> members = new ArrayList<>();
        members.add(GroupChatMemberData.newInstance(mAlice[0], "Alice", ""));
        GroupChatNotificationEventData.newCreateGroupChat("42", "Team", members).saveAndFinishProcessing(mHost.app);
        // The account user is "88881" plus the group id 42, the form the app uses for a group's
        // conference user, with "Team" as the display name.
        mConference = CallHost.account("Team", "8888142");
        mConferenceLeg = PJSIPWrapper.makeCall(mConference, "sip:" + mAlice[0] + "@sip.test", false, false);

        // The incoming conference call starts CallGroupChatActivity for user 8888142; the screen
        // is returned once both ends see the call taken.
        Intent incoming = mHost.awaitStarted(CallGroupChatActivity.class);
        assertEquals("8888142", incoming.getStringExtra(CallActivity.EXTRA_CALL_USER));
        ActivityController<CallGroupChatActivity> bar = CallHost.open(incoming);
        final CallGroupChatActivity screen = bar.get();
        MainLooperWait.until("conference taken", () -> PJSIPWrapper.getCallInfo(mConferenceLeg).contains("state 5")
                && screen.callFragment.getActiveCall().isConfirmed());
        return bar;
    }
}
