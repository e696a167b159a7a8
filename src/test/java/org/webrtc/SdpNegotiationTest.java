/*
 * Robolectric tests that negotiate offers and answers with PeerConnectionFactory, then read or
 * rewrite them with SessionDescriptionParser, MediaSdp and CodecMap. Helpers build a connection
 * with the chosen audio and video tracks, and create and set descriptions through Sdp, an observer
 * that queues each result for the test thread to wait on. Events collects connection callbacks as
 * text for await. Every create or set step waits for its own result, so the steps happen in the
 * order the test writes them.
 */
package org.webrtc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SDP handling of the project's org.webrtc helpers (SessionDescriptionParser, MediaSdp, CodecMap) on descriptions the
 * peer connection stand-in negotiates.
 */
@RunWith(RobolectricTestRunner.class)
public class SdpNegotiationTest {

    private PeerConnectionFactory factory;
    private MediaStream lastStream;

    @Before
    public void setUp() {
        // The factory is initialized and rebuilt before every test, so no connection or stream
        // carries over.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
        factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
    }

    @Test
    public void offerRoundTripsThroughTheParser() throws Exception {
        SessionDescription offer = offer(connection(true, true, new Events()));
        // The copy built with 7 makes the parser's description carry that call id, which the test
        // then reads back.
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(new SessionDescription(7, offer.type, offer.description));

        assertEquals(SessionDescription.Type.OFFER, parser.getType());
        assertEquals(7, parser.getDescription().callId);
        assertEquals(9, parser.getAudioSdp().getPort());
        assertEquals(MediaSdp.MediaState.SENDRECV, parser.getAudioSdp().getMediaState());
        assertEquals(Arrays.asList("96", "98", "100"), parser.getVideoSdp().getFmts());
        assertTrue(parser.getAudioSdp().getFingerprint().startsWith("sha-256 "));
        assertEquals(1, parser.getAudioSdp().getIceCandidates().size());
        // With no filter applied, the modified SDP equals the offer text.
        assertEquals(offer.description, parser.getModifiedSdp());
    }

    @Test
    public void codecFilterKeepsTheChosenCodecAndItsHelpers() throws Exception {
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(offer(connection(true, false, new Events())));
        SessionDescriptionParser.FilterBuilder filter = parser.getFilterBuilder();
        List<String> codecs = new ArrayList<>();
        codecs.add("pcmu");
        // Keeping only pcmu drops the other audio codecs; the rebuilt offer lists payloads 0 and
        // 126, so 126 is kept alongside it.
        filter.getAudioFilter().setFilterCodecOrder(codecs);
        filter.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, "pcmu", "ptime=20");
        filter.build();

        SessionDescriptionParser rebuilt = SessionDescriptionParser.parseSdp(parser.getModifiedSdp());
        assertEquals(Arrays.asList("0", "126"), rebuilt.getAudioSdp().getFmts());
        // The added fmtp becomes pcmu's second attribute, prefixed with its payload, 0.
        assertEquals("0 ptime=20", rebuilt.getAudioSdp().getCodecMap().getAttrByCodecName("pcmu").get(1).getValue());
        assertNull(rebuilt.getAudioSdp().getCodecMap().getPayloadsByCodecName("opus"));
    }

    @Test
    public void opusBitrateIsAddedToItsFmtp() throws Exception {
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(offer(connection(true, false, new Events())));
        SessionDescriptionParser.FilterBuilder filter = parser.getFilterBuilder();
        // The parameter is appended with a semicolon to opus's existing fmtp line for payload 111;
        // the codec order stays as offered because none is set.
        filter.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, "opus", "maxaveragebitrate=32000");
        filter.build();

        String sdp = parser.getModifiedSdp();
        assertTrue(sdp, sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=32000\r\n"));
        assertEquals(Arrays.asList("111", "9", "0", "8", "126"), SessionDescriptionParser.parseSdp(sdp).getAudioSdp().getFmts());
    }

    @Test
    public void answerFollowsTheOfferAndIceConnects() throws Exception {
        Events callerEvents = new Events();
        Events calleeEvents = new Events();
        PeerConnection caller = connection(true, true, callerEvents);
        PeerConnection callee = connection(true, false, calleeEvents);

        // A full exchange: the caller's offer is set locally and then on the callee, and the
        // callee's answer is set locally and then on the caller.
        SessionDescription offer = offer(caller);
        set(caller, offer, true);
        set(callee, offer, false);
        SessionDescription answer = answer(callee);
        set(callee, answer, true);
        set(caller, answer, false);

        SessionDescriptionParser parsed = SessionDescriptionParser.parseSdp(answer.description);
        assertEquals(MediaSdp.MediaState.SENDRECV, parsed.getAudioSdp().getMediaState());
        // The callee has no video track, so it answers the caller's video as receive-only.
        assertEquals(MediaSdp.MediaState.RECVONLY, parsed.getVideoSdp().getMediaState());
        assertEquals("CONNECTED", callerEvents.await("CONNECTED"));
        assertEquals("CONNECTED", calleeEvents.await("CONNECTED"));
        // Each side sees the other's stream: the callee gets 1 audio and 1 video track, and the
        // caller gets 1 audio track and none for video.
        assertEquals("stream 1/1", calleeEvents.await("stream 1/1"));
        assertEquals("stream 1/0", callerEvents.await("stream 1/0"));
    }

    @Test
    public void heldOfferIsAnsweredReceiveOnly() throws Exception {
        PeerConnection caller = connection(true, false, new Events());
        PeerConnection callee = connection(true, false, new Events());
        SessionDescriptionParser held = SessionDescriptionParser.parseSdp(offer(caller));
        for (MediaSdpAttr attr : held.getAudioSdp().getAttributes()) {
            if ("sendrecv".equals(attr.getName())) {
                // Rewriting sendrecv to sendonly on the audio attributes puts the offer on hold;
                // getModifiedSdp carries the change.
                attr.setName("sendonly");
            }
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, held.getModifiedSdp());
        set(caller, offer, true);
        set(callee, offer, false);

        SessionDescriptionParser answer = SessionDescriptionParser.parseSdp(answer(callee).description);
        assertEquals(MediaSdp.MediaState.RECVONLY, answer.getAudioSdp().getMediaState());
        // Neither side has video, so the answer has no video section.
        assertNull(answer.getVideoSdp());
    }

    @Test
    public void disabledVideoKeepsItsMediaLineWithPortZero() throws Exception {
        Events events = new Events();
        PeerConnection pc = connection(true, true, events);
        MediaStream stream = lastStream;
        // The offer is set locally and then as its own remote answer, which completes one
        // negotiation on a single connection.
        SessionDescription offer = offer(pc);
        set(pc, offer, true);
        set(pc, new SessionDescription(SessionDescription.Type.ANSWER, offer.description), false);
        // Once the video track is gone, a re-offer that does not ask to receive video keeps the
        // video line, but with port 0 instead of 9.
        stream.removeTrack(stream.videoTracks.getFirst());

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        SessionDescriptionParser reoffer = SessionDescriptionParser.parseSdp(offer(pc, constraints));
        assertNotNull(reoffer.getVideoSdp());
        assertEquals(0, reoffer.getVideoSdp().getPort());
        assertFalse(reoffer.getModifiedSdp().contains("m=video 9"));
    }

    // ------------------------------------------------------------------

    private PeerConnection connection(boolean audio, boolean video, Events events) {
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>()),
                new MediaConstraints(), events);
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        if (audio) {
            stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        }
        if (video) {
            stream.addTrack(factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(new Camera1Enumerator(false).createCapturer(Camera1Enumerator.FRONT, null))));
        }
        pc.addStream(stream);
        // Kept so a test can reach the stream of the connection just built.
        lastStream = stream;
        return pc;
    }

    private SessionDescription offer(PeerConnection pc) throws Exception {
        return offer(pc, new MediaConstraints());
    }

    private SessionDescription offer(PeerConnection pc, MediaConstraints constraints) throws Exception {
        Sdp sdp = new Sdp();
        pc.createOffer(sdp, constraints);
        return sdp.created();
    }

    private SessionDescription answer(PeerConnection pc) throws Exception {
        Sdp sdp = new Sdp();
        pc.createAnswer(sdp, new MediaConstraints());
        return sdp.created();
    }

    private void set(PeerConnection pc, SessionDescription description, boolean local) throws Exception {
        Sdp sdp = new Sdp();
        if (local) {
            pc.setLocalDescription(sdp, description);
        } else {
            pc.setRemoteDescription(sdp, description);
        }
        // Waits for the set result; a failure is thrown here as an AssertionError.
        sdp.set();
    }

    private static class Sdp implements SdpObserver {
        /**
         * Results come in through the observer callbacks; queueing them, failures included, lets
         * the waiting test thread take them and throw the failures itself.
         */
        private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            results.add(sdp);
        }

        @Override
        public void onSetSuccess() {
            results.add("set");
        }

        @Override
        public void onCreateFailure(String error) {
            results.add(new AssertionError(error));
        }

        @Override
        public void onSetFailure(String error) {
            results.add(new AssertionError(error));
        }

        SessionDescription created() throws Exception {
            // The cast assumes the next result is a created description.
            return (SessionDescription) next();
        }

        void set() throws Exception {
            // Expects the "set" marker that onSetSuccess queues.
            assertEquals("set", next());
        }

        private Object next() throws Exception {
            // Waits up to 20 seconds; getting nothing in that time gives null, which fails the
            // assertNotNull.
            Object result = results.poll(20, TimeUnit.SECONDS);
            if (result instanceof AssertionError) {
                throw (AssertionError) result;
            }
            assertNotNull("no SDP result", result);
            return result;
        }
    }

    private static class Events implements PeerConnection.Observer {
        private final List<String> events = new ArrayList<>();

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            add(newState.name());
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            add("candidate " + candidate.sdpMid);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            add("removed " + candidates.length);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            add("stream " + stream.audioTracks.size() + "/" + stream.videoTracks.size());
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            add("stream removed");
        }

        private synchronized void add(String event) {
            events.add(event);
            // notifyAll wakes an await waiting on this object, so it rechecks the list at once
            // instead of after its 100 ms slice.
            notifyAll();
        }

        synchronized String await(String expected) throws Exception {
            // Waits in slices of at most 100 ms until the event appears or 20 seconds pass, then
            // returns the expected text or null, so assertEquals reports a missing event as null.
            long end = System.currentTimeMillis() + 20000;
            while (!events.contains(expected) && System.currentTimeMillis() < end) {
                wait(100);
            }
            return events.contains(expected) ? expected : null;
        }
    }
}
