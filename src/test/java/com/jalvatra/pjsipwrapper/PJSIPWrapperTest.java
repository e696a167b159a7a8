/*
 * JUnit tests of PJSIPWrapper as seen through its listener. Every callback becomes a short text
 * event, such as "state <call> <state> <status>", added to one shared list. setUp installs the
 * listener, starts the stack and creates accounts alice and bob on sip.test; tearDown removes
 * every account and releases the stack. Tests call the wrapper, then wait with await or
 * awaitIncomingCall until the exact expected text appears, failing after about 20 seconds.
 */
package com.jalvatra.pjsipwrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of the SIP stack stand-in: registration, call states on both legs, hold, transfer, DTMF, messages and
 * presence.
 */
public class PJSIPWrapperTest {

    /**
     * Callback events in arrival order; record, seen and awaitIncomingCall lock the list because
     * the test thread reads it while callbacks add to it.
     */
    private final List<String> events = new ArrayList<>();

    private final PJSIPWrapper.PJSIPListener listener = new PJSIPWrapper.PJSIPListener() {
        @Override
        public void onRregState(int accountId, int status, String statusInfo) {
            record("reg " + accountId + " " + status);
        }

        @Override
        public void onIncomingCall(int callId, String from, boolean withVideo) {
            record("incoming " + callId + " " + from + " " + withVideo);
        }

        @Override
        public void onCallState(int callId, int state, int status, String statusInfo) {
            record("state " + callId + " " + state + " " + status);
        }

        @Override
        public void onPager(String from, String to, String body, String info) {
            record("pager " + from + " " + to + " " + body);
        }

        @Override
        public void onPagerStatus(String to, String messageId, int sipCode) {
            record("pagerStatus " + messageId + " " + sipCode);
        }

        @Override
        public void onCallAudioMediaState(int callId, int audioMediaState) {
            record("media " + callId + " " + audioMediaState);
        }

        @Override
        public void onCallVideoMediaState(int callId, int isVideoCallRequested) {
            record("video " + callId + " " + isVideoCallRequested);
        }

        @Override
        public void onCallRemoteVideoOfferCallback(int callId) {
            record("videoOffer " + callId);
        }

        @Override
        public void onMWI(int accountId, String messageBody) {
            record("mwi " + accountId);
        }

        @Override
        public void onPresence(String uri, int status, String statusInfo) {
            record("presence " + uri + " " + status + " " + statusInfo);
        }

        @Override
        public void onPresenceSubscriptionRequest(String uri) {
            record("subscriptionRequest " + uri);
        }

        @Override
        public void onRlmiNotifyCallback(String contentType, String content) {
            record("rlmi " + contentType);
        }

        @Override
        public void onInfoCallback(String from, String body) {
            record("info " + from + " " + body);
        }

        @Override
        public void onAccountSet() {
            record("accountSet");
        }
    };

    private int alice;
    private int bob;

    @Before
    public void setUp() throws Exception {
        PJSIPWrapper.setListener(listener);
        assertEquals(0, PJSIPWrapper.create());
        // Each start-up step is expected to return 0, so a failing step stops the test in setUp.
        assertEquals(0, PJSIPWrapper.init(null, 2, null, true, false, true));
        assertEquals(0, PJSIPWrapper.main());
        alice = account("alice", "secret");
        bob = account("bob", "secret");
    }

    @After
    public void tearDown() {
        for (int id : PJSIPWrapper.getAccounts()) {
            PJSIPWrapper.removeAccount(id);
        }
        PJSIPWrapper.release();
        // With the listener cleared, callbacks that come after release are not recorded into this
        // test's list.
        PJSIPWrapper.setListener(null);
    }

    @Test
    public void accountWithCredentialsRegistersAndOneWithoutIsRefused() throws Exception {
        // carol has no password and dave's URIs carry no host; each still gets an id but is
        // refused on registering.
        int noPassword = account("carol", null);
        int noServer = PJSIPWrapper.createOrModifyAccount("sip:dave", "sip:dave", "*", "dave", "secret", "sip:dave;hide",
                true, true, false, "<urn:uuid:1>", -1);
        PJSIPWrapper.registerAccount(alice);
        PJSIPWrapper.registerAccount(noPassword);
        PJSIPWrapper.registerAccount(noServer);
        // Events are matched by exact text, so both the account id and the status must agree: 200,
        // 401 and 502 here.
        await("reg " + alice + " 200");
        await("reg " + noPassword + " 401");
        await("reg " + noServer + " 502");
        // An id with no account returns 70006 directly instead of producing an event.
        assertEquals(70006, PJSIPWrapper.registerAccount(12345));
    }

    @Test
    public void modifyingAnAccountKeepsItsId() {
        // Passing alice's id as the last argument modifies her account; the -1 that account passes
        // creates a new one.
        int same = PJSIPWrapper.createOrModifyAccount("sip:alice@sip.test", "sip:alice@sip.test", "*", "alice", "other",
                "sip:alice@sip.test;hide", true, true, false, "<urn:uuid:1>", alice);
        assertEquals(alice, same);
        assertEquals(2, PJSIPWrapper.getAccounts().length);
    }

    @Test
    public void callToRegisteredUserIsConfirmedAndEndsWhenCalleeHangsUp() throws Exception {
        registerBoth();
        // A port and URI parameters in the target do not stop the call from reaching bob.
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test:5061;lr;transport=tls", false, false);
        assertTrue(call >= 0);
        // Bob's side of the call has its own id, read from the incoming event.
        int leg = awaitIncomingCall();
        // Alice's call first reports state 1 with status 0, then both sides report state 3 with
        // 180 while bob rings.
        await("state " + call + " 1 0");
        await("state " + call + " 3 180");
        await("state " + leg + " 3 180");

        assertEquals(0, PJSIPWrapper.answerCall(leg, 200, false));
        // Answering with 200 brings both sides to state 5 and alice's audio media state to 1.
        await("state " + leg + " 5 200");
        await("state " + call + " 5 200");
        await("media " + call + " 1");

        assertEquals(0, PJSIPWrapper.hangupCall(leg));
        // Hanging up on bob's side ends both sides with state 6; after that, alice's call has no
        // info and a second hangup returns non-zero.
        await("state " + leg + " 6 200");
        await("state " + call + " 6 200");
        assertEquals("", PJSIPWrapper.getCallInfo(call));
        assertNotEquals(0, PJSIPWrapper.hangupCall(call));
    }

    @Test
    public void rejectedCallEndsOnBothLegs() throws Exception {
        registerBoth();
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test", true, false);
        int leg = awaitIncomingCall();
        // Answering with 486 ends the call on both sides with that status.
        assertEquals(0, PJSIPWrapper.answerCall(leg, 486, false));
        await("state " + leg + " 6 486");
        await("state " + call + " 6 486");
    }

    @Test
    public void cancelledCallEndsWithRequestTerminated() throws Exception {
        registerBoth();
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test", false, false);
        int leg = awaitIncomingCall();
        // Alice hanging up before bob answers ends both sides with 487.
        assertEquals(0, PJSIPWrapper.hangupCall(call));
        await("state " + call + " 6 487");
        await("state " + leg + " 6 487");
    }

    @Test
    public void callToUnknownUserIsAnsweredByTheFarEnd() throws Exception {
        PJSIPWrapper.registerAccount(alice);
        await("reg " + alice + " 200");
        // echo has no account here, yet the call is answered; because video was requested, alice
        // also gets a video event with 1.
        int call = PJSIPWrapper.makeCall(alice, "sip:echo@sip.test", true, false);
        await("state " + call + " 3 180");
        await("video " + call + " 1");
        await("state " + call + " 5 200");
        assertEquals(0, PJSIPWrapper.hangupCall(call));
        await("state " + call + " 6 200");
    }

    @Test
    public void callFromUnregisteredAccountIsForbidden() throws Exception {
        // alice was never registered in this test, so the call ends with 403.
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test", false, false);
        await("state " + call + " 6 403");
    }

    @Test
    public void holdReinviteTransferDtmfAndConferenceAreKeptOnTheCall() throws Exception {
        registerBoth();
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test", false, false);
        int leg = awaitIncomingCall();
        // DTMF is refused with a non-zero result until bob answers.
        assertNotEquals("DTMF needs a confirmed call", 0, PJSIPWrapper.dialDTMF(call, "1", 1));
        PJSIPWrapper.answerCall(leg, 200, false);
        await("state " + call + " 5 200");

        // Holding gives alice's side media state 2 and bob's side 3; unholding returns bob's side
        // to 1.
        assertEquals(0, PJSIPWrapper.setCallHold(call, true));
        await("media " + call + " 2");
        await("media " + leg + " 3");
        assertEquals(0, PJSIPWrapper.setCallHold(call, false));
        await("media " + leg + " 1");
        assertEquals(0, PJSIPWrapper.setCallReInvite(call));
        assertEquals(0, PJSIPWrapper.dialDTMF(call, "12#", 1));
        PJSIPWrapper.addToConference(call);
        assertEquals(0, PJSIPWrapper.transferCall(call, "sip:carol@sip.test"));

        String info = PJSIPWrapper.getCallInfo(call);
        assertTrue(info, info.contains("state 5"));
        // Three re-INVITEs: the hold, the unhold and the explicit setCallReInvite.
        assertTrue(info, info.contains("re-INVITEs 3"));
        assertTrue(info, info.contains("DTMF 12#"));
        assertTrue(info, info.contains("conference 1"));
        assertTrue(info, info.contains("transferred to sip:carol@sip.test"));
        // Transferring a call to itself returns non-zero.
        assertNotEquals(0, PJSIPWrapper.transferCalls(call, call));
    }

    @Test
    public void messageToRegisteredUserArrivesAndIsConfirmed() throws Exception {
        registerBoth();
        assertEquals(0, PJSIPWrapper.sendSMS(alice, "hello", "sip:bob@sip.test", "sip:alice@sip.test", "text/plain", null,
                "conf-1"));
        await("pager sip:alice@sip.test sip:bob@sip.test hello");
        // pagerStatus carries the caller's message id, so conf-1 ties the 200 to this message.
        await("pagerStatus conf-1 200");
    }

    @Test
    public void messageToOfflineUserIsKeptUntilItRegisters() throws Exception {
        PJSIPWrapper.registerAccount(alice);
        await("reg " + alice + " 200");
        PJSIPWrapper.sendSMS(alice, "later", "sip:bob@sip.test", "sip:alice@sip.test", "text/plain", null, "conf-2");
        // With bob offline, the message is accepted with 202 and held; bob's later registration
        // delivers it.
        await("pagerStatus conf-2 202");
        assertFalse(seen("pager sip:alice@sip.test sip:bob@sip.test later"));
        PJSIPWrapper.registerAccount(bob);
        await("pager sip:alice@sip.test sip:bob@sip.test later");
    }

    @Test
    public void publishedPresenceReachesAuthorizedSubscribers() throws Exception {
        registerBoth();
        PJSIPWrapper.subscribeForPresence("sip:bob@sip.test", true);
        await("subscriptionRequest sip:alice@sip.test");
        PJSIPWrapper.sendPresenceSubscribeRequestResponse(bob, "<sip:alice@sip.test>", true);
        // Once bob accepts alice's subscription, alice gets bob's presence with status 2 and no
        // info text, so the awaited event ends with a space.
        await("presence sip:bob@sip.test 2 ");
        PJSIPWrapper.publishMyPresence(bob, 4, "away");
        await("presence sip:bob@sip.test 4 away");
        PJSIPWrapper.subscribeForPresence("sip:bob@sip.test", false);
        // Unsubscribing yields one more presence event, with status 3.
        await("presence sip:bob@sip.test 3 ");
    }

    @Test
    public void infoInACallReachesTheOtherLeg() throws Exception {
        registerBoth();
        int call = PJSIPWrapper.makeCall(alice, "sip:bob@sip.test", false, false);
        int leg = awaitIncomingCall();
        PJSIPWrapper.answerCall(leg, 200, false);
        await("state " + call + " 5 200");
        // The last argument passes alice's call id as text; bob's listener gets the body with
        // alice as the sender.
        assertEquals(0, PJSIPWrapper.sendInfo(alice, "{\"a\":1}", "sip:bob@sip.test", "sip:alice@sip.test",
                "application/json", Integer.toString(call)));
        await("info sip:alice@sip.test {\"a\":1}");
    }

    // ------------------------------------------------------------------

    private int account(String user, String password) {
        String uri = "sip:" + user + "@sip.test";
        // Passing -1 as the last argument creates a new account and returns its id.
        return PJSIPWrapper.createOrModifyAccount(uri, uri, "*", user, password, uri + ";hide", true, true, false,
                "<urn:uuid:1>", -1);
    }

    private void registerBoth() throws Exception {
        PJSIPWrapper.registerAccount(alice);
        PJSIPWrapper.registerAccount(bob);
        await("reg " + alice + " 200");
        await("reg " + bob + " 200");
    }

    private int awaitIncomingCall() throws Exception {
        for (int i = 0; i < 1000; i++) {
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith("incoming ")) {
                        return Integer.parseInt(event.split(" ")[1]);
                    }
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the -1 after it is never returned.
        fail("no incoming call in " + events);
        return -1;
    }

    private void record(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    private boolean seen(String event) {
        synchronized (events) {
            return events.contains(event);
        }
    }

    private void await(String event) throws Exception {
        // Same bound as awaitIncomingCall; the failure message lists every event seen, to show
        // what came instead.
        for (int i = 0; i < 1000; i++) {
            if (seen(event)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("missing \"" + event + "\" in " + events);
    }
}
