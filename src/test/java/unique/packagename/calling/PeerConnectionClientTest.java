/*
 * Checks that PeerConnectionClient runs one offer or answer at a time for call 7: while its own
 * offer waits for an answer, a far-end UPDATE is refused and a local hold is queued. setUp builds
 * the client with a dynamic proxy for PeerConnectionEvents that records each callback's name and
 * arguments in mEvents. It then creates the factory and a peer connection for CALL. The test plays
 * the far end by turning each local SDP into an answer with answerTo, and next and awaitLocal read
 * the recorded events in order within a time limit.
 */
package unique.packagename.calling;

import com.jalvatra.calling.AppRTCClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.EglBase;
import org.webrtc.MediaSdp;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.VideoSink;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The negotiation states of one call's peer connection: one offer or answer at a time. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {

    /**
     * The call id given in the signaling parameters; setCallState and setRemoteDescription must
     * name the same id.
     */
    private static final int CALL = 7;

    /**
     * Filled from the client's own threads and read by the test; the blocking queue lets next wait
     * for events across threads.
     */
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private PeerConnectionClient mClient;

    @Before
    public void setUp() {
        PeerConnectionClient.PeerConnectionEvents events = (PeerConnectionClient.PeerConnectionEvents) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PeerConnectionClient.PeerConnectionEvents.class},
                (proxy, method, args) -> {
                    // ICE and stats callbacks are not recorded, so next and awaitLocal see only
                    // the negotiation events.
                    if (!method.getName().startsWith("onIce") && !method.getName().equals("onPeerConnectionStatsReady")) {
                        mEvents.add(new Object[]{method.getName(), args});
                    }
                    // Callbacks returning boolean get false, because a null return for a primitive
                    // return type makes the proxy call throw a NullPointerException; all others
                    // get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        PeerConnectionClient.PeerConnectionParameters parameters = new PeerConnectionClient.PeerConnectionParameters(
                false, false, false, 640, 480, 30, 0, null, true, false, 0, null, false, false, false, false, false,
                false, false, false, false, false, null);
        mClient = new PeerConnectionClient(RuntimeEnvironment.getApplication(), EglBase.create(), parameters, events);
        mClient.createPeerConnectionFactory(parameters);
        mClient.createPeerConnection(null, new ArrayList<VideoSink>(), new AppRTCClient.SignalingParameters(
                        new ArrayList<PeerConnection.IceServer>(), true, 1, CALL, false, null, false), 1,
                null, false, null, false);
    }

    @After
    public void tearDown() {
        mClient.close();
    }

    @Test
    public void farEndOfferAndOurHoldWaitUntilOurOfferIsAnswered() throws Exception {
        // The offer is sent but not yet answered, so an UPDATE from the far end is refused.
        mClient.createOffer(true);
        SessionDescription offer = awaitLocal(PeerConnection.CallState.SENDING_OFFER);
        assertFalse("far end offer while ours waits", mClient.setCallState(CALL, PeerConnection.CallState.UPDATE));

        final boolean[] afterHold = new boolean[1];
        // The hold's action is posted under the LOCAL_HOLD name; no local description within 300
        // ms shows the hold waits behind the open offer.
        mClient.initCallHold(true);
        mClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), () -> afterHold[0] = true);
        assertNull("hold waits for the answer", next("onLocalDescription", 300));

        // Answering our offer lets the queued hold go out as a new local description whose audio
        // is sendonly; idling the main looper must not run the posted action while the hold itself
        // is unanswered.
        mClient.setRemoteDescription(CALL, answerTo(offer), false);
        SessionDescription hold = awaitLocal(PeerConnection.CallState.LOCAL_HOLD);
        assertEquals(MediaSdp.MediaState.SENDONLY,
                SessionDescriptionParser.parseSdp(hold.description).getAudioSdp().getMediaState());
        ShadowLooper.idleMainLooper();
        assertFalse("hold not answered yet", afterHold[0]);

        // Once the hold is answered, the session events are read until one whose third argument is
        // true; its arguments must be (true, CALL, true, false). Then the posted action runs and a
        // far-end UPDATE is accepted again.
        mClient.setRemoteDescription(CALL, answerTo(hold), false);
        Object[] session = next("onSessionStateChanged", 20000);
        while (session != null && !(Boolean) ((Object[]) session[1])[2]) {
            session = next("onSessionStateChanged", 20000);
        }
        assertNotNull("held session", session);
        assertEquals(Arrays.asList(true, CALL, true, false), Arrays.asList((Object[]) session[1]));
        MainLooperWait.until("action posted under LOCAL_HOLD", () -> afterHold[0]);
        assertTrue(mClient.setCallState(CALL, PeerConnection.CallState.UPDATE));
    }

    // ------------------------------------------------------------------

    /** The far end's answer: it receives what we send and sends what we receive. */
    private static SessionDescriptionParser answerTo(SessionDescription local) {
        // A temporary token keeps the two replacements from undoing each other: "a=sendonly"
        // becomes "a=recvonly" and "a=recvonly" becomes "a=sendonly", while other directions stay
        // as they are.
        String sdp = local.description.replace("a=sendonly", "a=RECVONLY_").replace("a=recvonly", "a=sendonly")
                .replace("a=RECVONLY_", "a=recvonly");
        return SessionDescriptionParser.parseSdp(new SessionDescription(CALL, SessionDescription.Type.ANSWER, sdp));
    }

    private SessionDescription awaitLocal(PeerConnection.CallState state) throws InterruptedException {
        Object[] event;
        // Each event holds the callback name and its argument array, where argument 1 is the call
        // state and argument 2 the description; local descriptions for other states are skipped,
        // and the error is thrown when none comes within 20 s of the last one.
        while ((event = next("onLocalDescription", 20000)) != null) {
            Object[] args = (Object[]) event[1];
            if (args[1] == state) {
                return (SessionDescription) args[2];
            }
        }
        throw new AssertionError("no local description " + state);
    }

    private Object[] next(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Object[] event;
        // Polls for the time still left, but at least 1 ms; events with other names are dropped,
        // so a later call cannot see them.
        while ((event = mEvents.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (name.equals(event[0])) {
                return event;
            }
        }
        return null;
    }
}
