// Stand-in for WebRTC's PeerConnection as patched for this app (no registry serves that WebRTC; its native media engine
// cannot run here). It negotiates for real on SDP text: offers and answers are written from the local tracks, the
// constraints and the remote description (parsed with the project's SessionDescriptionParser), local candidates are
// the host candidates of the active media sections, and ICE reports CHECKING then CONNECTED through the Observer once
// both sides have an active media section. No audio or video flows.
package org.webrtc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PeerConnection {

    /** The SIP-side state of the call a connection serves (the patched WebRTC's addition). */
    public enum CallState {
        NOTIHNG, SENDING_OFFER, SENDING_ANSWER, SENDING_REINVITE, LOCAL_HOLD, UPDATE, PUSH
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    private enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    /**
     * Holds only a URI, while WebRTC's IceServer also carries a username and password.
     */
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    /** payload, rtpmap, fmtp */
    private static final String[][] AUDIO_CODECS = {
            {"111", "opus/48000/2", "minptime=10;useinbandfec=1"}, {"9", "G722/8000", null},
            {"0", "PCMU/8000", null}, {"8", "PCMA/8000", null}, {"126", "telephone-event/8000", null}};
    private static final String[][] VIDEO_CODECS = {
            {"96", "VP8/90000", null}, {"98", "VP9/90000", null},
            {"100", "H264/90000", "profile-level-id=42e01f;packetization-mode=1"}};
    private static final Random RANDOM = new Random();

    private static class Section {
        String kind;
        boolean active;
        boolean send;
        boolean recv;
        String proto;
        String setup;
        List<String[]> codecs = new ArrayList<>();
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration rtcConfig;
    private final Observer observer;
    private final boolean dtls;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private long sessionVersion = 1;
    private final String ufrag = randomToken(4);
    private final String pwd = randomToken(24);
    private final String fingerprint;
    private final String cname = randomToken(16);
    private final int basePort = 30000 + RANDOM.nextInt(20000);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Map<String, IceCandidate> localCandidates = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration rtcConfig, MediaConstraints constraints, Observer observer) {
        this.factory = factory;
        this.rtcConfig = rtcConfig;
        this.observer = observer;
        this.dtls = !factory.options.disableEncryption
                && (constraints == null || !"false".equals(constraints.find("DtlsSrtpKeyAgreement")));
        // The fingerprint is a SHA-256 of the ICE credentials and session id, not of a generated
        // DTLS certificate as in WebRTC, and no handshake ever uses it.
        this.fingerprint = makeFingerprint(ufrag + pwd + sessionId);
    }

    // ------------------------------------------------------------------ SDP

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp;
                synchronized (PeerConnection.this) {
                    sdp = closed ? null : render(offerSections(constraints));
                }
                if (sdp == null) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                }
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp = null;
                String error = null;
                synchronized (PeerConnection.this) {
                    if (closed) {
                        error = "PeerConnection is closed";
                    } else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                        error = "CreateAnswer called without a remote offer";
                    } else {
                        sdp = render(answerSections());
                    }
                }
                if (sdp == null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error;
                synchronized (PeerConnection.this) {
                    error = apply(sdp, true);
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                // Local candidates are read back from the applied SDP text rather than gathered
                // from network interfaces as in WebRTC.
                gatherCandidates();
                sdpObserver.onSetSuccess();
                checkIceConnection();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error;
                synchronized (PeerConnection.this) {
                    error = apply(sdp, false);
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                sdpObserver.onSetSuccess();
                updateRemoteStream();
                checkIceConnection();
            }
        });
    }

    // ------------------------------------------------------------------ ICE

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is stored without being parsed or checked, while WebRTC returns false for
        // one it cannot parse. Stored candidates only supply the remote address in getStats.
        if (closed || remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        boolean removed = false;
        for (IceCandidate candidate : candidates) {
            for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                if (remoteCandidates.get(i).sdp.equals(candidate.sdp)) {
                    remoteCandidates.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    // ------------------------------------------------------------------ media

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    /**
     * No m=application section is ever written, so the channel needs no SCTP negotiation as in
     * WebRTC. It opens when ICE reports CONNECTED, or at once if it already has.
     */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, init);
        dataChannels.add(channel);
        if (iceConnectionState == IceConnectionState.CONNECTED) {
            channel.open();
        }
        return channel;
    }

    /**
     * The track argument is ignored and every report is returned. Reports hold ids, addresses and
     * media kinds, with no byte or packet counts.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        synchronized (this) {
            if (closed) {
                return false;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(makeStats());
            }
        });
        return true;
    }

    /** Closes the connection and drops its streams and channels; no callback follows. */
    public synchronized void dispose() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
        // Streams are only dropped from the list, not disposed as WebRTC's dispose does, so their
        // tracks still report live.
        localStreams.clear();
        dataChannels.clear();
        remoteStream = null;
    }

    // ------------------------------------------------------------------ internals

    private void post(Runnable runnable) {
        PeerConnectionFactory.signalingThread().execute(runnable);
    }

    /**
     * Only the signaling state is checked. The SDP is stored unparsed, so a malformed description
     * is accepted where WebRTC rejects it, and any type other than OFFER is treated as a final
     * answer.
     */
    private String apply(SessionDescription sdp, boolean local) {
        if (closed) {
            return "PeerConnection is closed";
        }
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        if (offer) {
            SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState == other) {
                return "Called in wrong state: " + signalingState;
            }
            signalingState = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else {
            SignalingState expected = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState != expected) {
                return "Called in wrong state: " + signalingState;
            }
            signalingState = SignalingState.STABLE;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        return null;
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = AUDIO.equals(kind) ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) {
                if (track.live()) {
                    return true;
                }
            }
        }
        return false;
    }

    private String localTrackId(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = AUDIO.equals(kind) ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) {
                if (track.live()) {
                    return stream.getId() + " " + track.id();
                }
            }
        }
        return null;
    }

    private boolean negotiated(String kind) {
        String m = "m=" + kind + " ";
        return (localDescription != null && localDescription.description.contains(m))
                || (remoteDescription != null && remoteDescription.description.contains(m));
    }

    private List<Section> offerSections(MediaConstraints constraints) {
        List<Section> sections = new ArrayList<>();
        for (String kind : new String[] {AUDIO, VIDEO}) {
            boolean send = hasLocalTrack(kind);
            String want = constraints == null ? null
                    : constraints.find(AUDIO.equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            boolean recv = want != null ? "true".equals(want) : (AUDIO.equals(kind) || send);
            if (!send && !recv && !negotiated(kind)) {
                continue;
            }
            Section section = new Section();
            section.kind = kind;
            section.active = send || recv;
            section.send = send;
            section.recv = recv;
            section.proto = dtls ? "UDP/TLS/RTP/SAVPF" : "RTP/AVP";
            section.setup = "actpass";
            for (String[] codec : AUDIO.equals(kind) ? AUDIO_CODECS : VIDEO_CODECS) {
                section.codecs.add(codec);
            }
            sections.add(section);
        }
        return sections;
    }

    private List<Section> answerSections() {
        String remote = remoteDescription.description;
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(remote);
        List<Section> sections = new ArrayList<>();
        int audioAt = remote.indexOf("m=" + AUDIO);
        int videoAt = remote.indexOf("m=" + VIDEO);
        String[] order = videoAt >= 0 && (audioAt < 0 || videoAt < audioAt)
                ? new String[] {VIDEO, AUDIO} : new String[] {AUDIO, VIDEO};
        for (String kind : order) {
            MediaSdp media = AUDIO.equals(kind) ? parser.getAudioSdp() : parser.getVideoSdp();
            if (media == null) {
                continue;
            }
            MediaSdp.MediaState remoteState = media.getMediaState() != null ? media.getMediaState() : MediaSdp.MediaState.SENDRECV;
            boolean remoteSends = remoteState == MediaSdp.MediaState.SENDRECV || remoteState == MediaSdp.MediaState.SENDONLY;
            boolean remoteReceives = remoteState == MediaSdp.MediaState.SENDRECV || remoteState == MediaSdp.MediaState.RECVONLY;
            Section section = new Section();
            section.kind = kind;
            section.send = hasLocalTrack(kind) && remoteReceives;
            section.recv = remoteSends;
            section.proto = media.getTransport();
            section.setup = "active";
            for (String payload : media.getFmts()) {
                String[] codec = remoteCodec(media, payload);
                if (codec != null && isKnownCodec(kind, codec[1])) {
                    section.codecs.add(codec);
                }
            }
            section.active = media.getPort() != 0 && !section.codecs.isEmpty();
            sections.add(section);
        }
        return sections;
    }

    private static String[] remoteCodec(MediaSdp media, String payload) {
        List<MediaSdpAttr> attrs = media.getCodecMap().getAttrByPayload(payload);
        if (attrs == null) {
            return null;
        }
        String rtpmap = null;
        String fmtp = null;
        for (MediaSdpAttr attr : attrs) {
            String value = attr.getValue();
            int space = value.indexOf(' ');
            if (space < 0) {
                continue;
            }
            if ("rtpmap".equals(attr.getName())) {
                rtpmap = value.substring(space + 1);
            } else if ("fmtp".equals(attr.getName())) {
                fmtp = value.substring(space + 1);
            }
        }
        return rtpmap == null ? null : new String[] {payload, rtpmap, fmtp};
    }

    private static boolean isKnownCodec(String kind, String rtpmap) {
        String name = rtpmap.split("/")[0];
        for (String[] codec : AUDIO.equals(kind) ? AUDIO_CODECS : VIDEO_CODECS) {
            if (codec[1].split("/")[0].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String render(List<Section> sections) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        int index = 0;
        for (Section section : sections) {
            List<String[]> codecs = section.codecs;
            if (codecs.isEmpty()) {
                codecs = new ArrayList<>();
                codecs.add((AUDIO.equals(section.kind) ? AUDIO_CODECS : VIDEO_CODECS)[0]);
            }
            sb.append("m=").append(section.kind).append(' ').append(section.active ? 9 : 0).append(' ').append(section.proto);
            for (String[] codec : codecs) {
                sb.append(' ').append(codec[0]);
            }
            sb.append("\r\n");
            sb.append("c=IN IP4 ").append(section.active ? "127.0.0.1" : "0.0.0.0").append("\r\n");
            if (section.active) {
                sb.append("a=ice-ufrag:").append(ufrag).append("\r\n");
                sb.append("a=ice-pwd:").append(pwd).append("\r\n");
                if (section.proto.contains("TLS")) {
                    sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
                    sb.append("a=setup:").append(section.setup).append("\r\n");
                }
            }
            sb.append("a=mid:").append(section.kind).append("\r\n");
            sb.append("a=").append(direction(section.send, section.recv)).append("\r\n");
            sb.append("a=rtcp-mux\r\n");
            for (String[] codec : codecs) {
                sb.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
                if (codec[2] != null) {
                    sb.append("a=fmtp:").append(codec[0]).append(' ').append(codec[2]).append("\r\n");
                }
                if (VIDEO.equals(section.kind)) {
                    sb.append("a=rtcp-fb:").append(codec[0]).append(" nack\r\n");
                    sb.append("a=rtcp-fb:").append(codec[0]).append(" nack pli\r\n");
                }
            }
            String trackId = localTrackId(section.kind);
            if (section.active && section.send && trackId != null) {
                long ssrc = ssrc(section.kind);
                sb.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n");
                sb.append("a=ssrc:").append(ssrc).append(" msid:").append(trackId).append("\r\n");
            }
            if (section.active) {
                sb.append("a=").append(candidate(section.kind, index)).append("\r\n");
            }
            index++;
        }
        return sb.toString();
    }

    private static String direction(boolean send, boolean recv) {
        if (send && recv) {
            return "sendrecv";
        }
        if (send) {
            return "sendonly";
        }
        return recv ? "recvonly" : "inactive";
    }

    private long ssrc(String kind) {
        // SSRCs are derived from the session id instead of drawn at random as in WebRTC. A
        // connection's SSRCs therefore stay the same in every offer and answer it writes, and
        // always fall in 1 to 2^31.
        return ((sessionId >> (AUDIO.equals(kind) ? 3 : 7)) & 0x7fffffffL) + 1;
    }

    private String candidate(String kind, int index) {
        // The priority is a fixed value rather than computed per interface as in WebRTC. Ports
        // follow the render order: with basePort 31000, the first section gets 31000 and the
        // second 31001.
        return "candidate:" + (AUDIO.equals(kind) ? 1 : 2) + " 1 udp 2122260223 127.0.0.1 " + (basePort + index)
                + " typ host generation 0 ufrag " + ufrag;
    }

    private void gatherCandidates() {
        List<IceCandidate> added = new ArrayList<>();
        List<IceCandidate> removed = new ArrayList<>();
        synchronized (this) {
            SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(localDescription.description);
            for (MediaSdp media : new MediaSdp[] {parser.getAudioSdp(), parser.getVideoSdp()}) {
                if (media == null) {
                    continue;
                }
                IceCandidate known = localCandidates.get(media.getMediaType());
                if (media.getPort() != 0 && known == null && !media.getIceCandidates().isEmpty()) {
                    IceCandidate candidate = media.getIceCandidates().get(0);
                    localCandidates.put(media.getMediaType(), candidate);
                    added.add(candidate);
                } else if (media.getPort() == 0 && known != null) {
                    localCandidates.remove(media.getMediaType());
                    removed.add(known);
                }
            }
        }
        for (IceCandidate candidate : added) {
            observer.onIceCandidate(candidate);
        }
        if (!removed.isEmpty()) {
            observer.onIceCandidatesRemoved(removed.toArray(new IceCandidate[removed.size()]));
        }
    }

    private static boolean hasActiveMedia(SessionDescription sdp) {
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp.description);
        return (parser.getAudioSdp() != null && parser.getAudioSdp().getPort() != 0)
                || (parser.getVideoSdp() != null && parser.getVideoSdp().getPort() != 0);
    }

    private static boolean sends(MediaSdp media) {
        if (media == null || media.getPort() == 0) {
            return false;
        }
        MediaSdp.MediaState state = media.getMediaState();
        return state == null || state == MediaSdp.MediaState.SENDRECV || state == MediaSdp.MediaState.SENDONLY;
    }

    private void checkIceConnection() {
        List<IceConnectionState> changes = new ArrayList<>();
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null
                    || signalingState != SignalingState.STABLE) {
                return;
            }
            // CONNECTED is reported from the SDP alone, with no connectivity checks and regardless
            // of remote candidates, and CHECKING comes just before it. DISCONNECTED follows only
            // when a later negotiation leaves either side without an active section.
            boolean active = hasActiveMedia(localDescription) && hasActiveMedia(remoteDescription);
            if (active && iceConnectionState != IceConnectionState.CONNECTED) {
                if (iceConnectionState != IceConnectionState.CHECKING) {
                    changes.add(IceConnectionState.CHECKING);
                }
                changes.add(IceConnectionState.CONNECTED);
                iceConnectionState = IceConnectionState.CONNECTED;
                for (DataChannel channel : dataChannels) {
                    channel.open();
                }
            } else if (!active && iceConnectionState == IceConnectionState.CONNECTED) {
                changes.add(IceConnectionState.DISCONNECTED);
                iceConnectionState = IceConnectionState.DISCONNECTED;
            }
        }
        for (IceConnectionState state : changes) {
            observer.onIceConnectionChange(state);
        }
    }

    private void updateRemoteStream() {
        MediaStream added = null;
        MediaStream removed = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(remoteDescription.description);
            boolean audio = sends(parser.getAudioSdp());
            boolean video = sends(parser.getVideoSdp());
            boolean hadAudio = remoteStream != null && !remoteStream.audioTracks.isEmpty();
            boolean hadVideo = remoteStream != null && !remoteStream.videoTracks.isEmpty();
            if (audio == hadAudio && video == hadVideo) {
                return;
            }
            removed = remoteStream;
            remoteStream = null;
            if (audio || video) {
                // The remote stream gets fixed track ids and a label built from this side's own
                // session id, not the msid or ssrc ids of the remote SDP as in WebRTC.
                remoteStream = new MediaStream("remote" + sessionId);
                if (audio) {
                    remoteStream.addTrack(new AudioTrack("remote-audio"));
                }
                if (video) {
                    remoteStream.addTrack(new VideoTrack("remote-video"));
                }
                added = remoteStream;
            }
        }
        if (removed != null) {
            observer.onRemoveStream(removed);
        }
        if (added != null) {
            observer.onAddStream(added);
        }
    }

    private StatsReport[] makeStats() {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        synchronized (this) {
            boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
            for (IceCandidate local : localCandidates.values()) {
                String remoteAddress = "";
                for (IceCandidate remote : remoteCandidates) {
                    // Each local candidate is paired with the first remote candidate of the same
                    // sdpMid. The pair is reported active whenever ICE is CONNECTED, with no pair
                    // selection.
                    if (remote.sdpMid.equals(local.sdpMid)) {
                        remoteAddress = address(remote.sdp);
                        break;
                    }
                }
                reports.add(new StatsReport("Conn-" + local.sdpMid + "-1-0", "googCandidatePair", now, new StatsReport.Value[] {
                        new StatsReport.Value("googActiveConnection", String.valueOf(connected)),
                        new StatsReport.Value("googLocalAddress", address(local.sdp)),
                        new StatsReport.Value("googRemoteAddress", remoteAddress),
                        new StatsReport.Value("googTransportType", "udp")}));
            }
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : stream.audioTracks) {
                    reports.add(trackReport(track, "send", now));
                }
                for (MediaStreamTrack track : stream.videoTracks) {
                    reports.add(trackReport(track, "send", now));
                }
            }
            if (remoteStream != null) {
                for (MediaStreamTrack track : remoteStream.audioTracks) {
                    reports.add(trackReport(track, "recv", now));
                }
                for (MediaStreamTrack track : remoteStream.videoTracks) {
                    reports.add(trackReport(track, "recv", now));
                }
            }
        }
        return reports.toArray(new StatsReport[reports.size()]);
    }

    private static StatsReport trackReport(MediaStreamTrack track, String direction, double now) {
        return new StatsReport("ssrc_" + track.id() + "_" + direction, "ssrc", now, new StatsReport.Value[] {
                new StatsReport.Value("googTrackId", track.id()),
                new StatsReport.Value("mediaType", track.kind())});
    }

    private static String address(String candidateSdp) {
        String[] parts = candidateSdp.split(" ");
        return parts.length > 5 ? parts[4] + ":" + parts[5] : "";
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String makeFingerprint(String seed) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }
}
