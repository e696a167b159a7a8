/*
 * Keeps one WebRTC peer connection per SIP call in a map keyed by call id and runs every
 * negotiation step on a single executor thread. Public methods post work there; the factory must
 * exist first, then createPeerConnection adds a call, and offers, answers, hold and video changes
 * pass through offer, the SDP observer and the applied-description handlers back to the events
 * interface. The connections map is also the lock for call states and the active id, which getters
 * read from other threads. runningOperations counts hold and disconnect work so postExecutor can
 * defer main-thread actions until it ends.
 */
package unique.packagename.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvatra.calling.AppRTCClient;
import com.jalvatra.calling.SipCall;
import com.jalvatra.sip.ISipCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSdp;
import org.webrtc.MediaSdpAttr;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;

/**
 * Media side of the call screen: one WebRTC peer connection per SIP call, fed by the local microphone and camera.
 * Offers and answers go to the SIP signalling through {@link PeerConnectionEvents#onLocalDescription} together with
 * the call state that tells what the SIP side has to do with them (invite, answer, re-invite, hold). Calls are keyed
 * by their SIP id; an outgoing call starts with {@link SipCall#ID_UNKNOWN} and takes its SIP id the first time it is
 * addressed by it. All work runs on one executor thread, from which the events are reported.
 */
public class PeerConnectionClient {

    private static final String TAG = "PCRTCClient";

    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";
    private static final String DATA_CHANNEL_LABEL = "ApprtcDemo data";
    /**
     * Operation key counted from close until closeCall has run.
     */
    private static final String CALL_DISCONNECT = "CALL_DISCONNECT";
    /**
     * Operation key for hold work, taken from the LOCAL_HOLD state's name.
     */
    private static final String LOCAL_HOLD = PeerConnection.CallState.LOCAL_HOLD.name();
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    /**
     * Polling period used when enableStatsEvents is called without one.
     */
    private static final int DEFAULT_STATS_PERIOD_MS = 1000;

    /**
     * Settings of the WebRTC data channel opened with each call.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                                     boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Media settings of the call screen, taken from the intent that started it.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                                        int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean enableLevelControl, boolean disableWebRtcAGCAndHPF,
                                        boolean enableRtcEventLog, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Reports of the client to the call screen; they arrive on the client's executor thread.
     */
    public interface PeerConnectionEvents {
        /**
         * A local description is ready; callState tells what the SIP side does with it.
         */
        void onLocalDescription(int callId, PeerConnection.CallState callState, SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected(boolean videoCall);

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        /**
         * The media session of a call changed: isActive when it is the call in session, and who holds it.
         */
        void onSessionStateChanged(boolean isActive, int callId, boolean localHold, boolean remoteHold);

        /**
         * The far end answered an offer that turned local video on; accept tells whether it took the video.
         */
        void onRemoteVideoAnswer(int callId, boolean accept);

        /**
         * Local video of the call was started or stopped by the negotiation.
         */
        void onVideoStateChanged(int callId, boolean videoEnable);

        VideoCapturer createVideoCapturer(boolean frontFacing);

        /**
         * The peer connection of the call was closed; the SIP call has to end too.
         */
        void endCall(int callId);

        void acceptPushCall(int callId, boolean isAccept);

        void noActivePeerConnections();

        /**
         * An offer came for a call without a peer connection; one has to be made for it.
         */
        void delegateToNewPeerConnection(int toCallId, SessionDescriptionParser sdp);

        /**
         * An offer came from another media endpoint (its DTLS fingerprint changed); the call needs a new peer
         * connection.
         */
        void delegateToNewPeerConnectionBecauseFingerrpintChaned(int toCallId, SessionDescriptionParser sdp);
    }

    /**
     * One SIP call's peer connection and its negotiation state.
     */
    private class CallConnection {
        /**
         * Not final: resolveLocked moves an outgoing call from ID_UNKNOWN to its SIP id.
         */
        int callId;
        final int callType;
        boolean isExternal;
        PeerConnection peerConnection;
        MediaStream localStream;
        DataChannel dataChannel;
        /**
         * Negotiation state; read and written under the connections lock because setCallState
         * changes it from other threads.
         */
        PeerConnection.CallState state = PeerConnection.CallState.NOTIHNG;
        SessionDescription localSdp;
        SessionDescriptionParser remoteSdp;
        /**
         * Whether a remote offer should be answered as soon as it is set; otherwise it waits for
         * onCallAccept.
         */
        boolean answerRemoteOffer;
        /**
         * Tells onSetSuccess whether the description just set was our local one or the remote one,
         * since both use the same observer.
         */
        boolean settingLocal;
        /**
         * Hold state in force; changes only when the far end's answer to a hold offer is applied.
         */
        boolean localHold;
        /**
         * The hold state asked for by the hold offer under way; prepareLocal uses it while the
         * state is LOCAL_HOLD.
         */
        boolean holdRequested;
        /**
         * Holds waiting in queuedChanges; closeCall ends one LOCAL_HOLD operation for each so
         * actions deferred on them still run.
         */
        int queuedHolds;
        /**
         * Whether the far end stopped receiving from us, taken from the direction in its
         * description.
         */
        boolean remoteHold;
        /**
         * Null when no video change is being offered; otherwise the direction of the pending
         * change, read back in onAnswerApplied.
         */
        Boolean videoRequestPending;
        /**
         * Whether our camera track is in this call's stream; also decides whether offers ask to
         * receive video.
         */
        boolean videoSending;
        MediaStream remoteStream;
        /**
         * Remote candidates that came before a remote description; flushed in
         * onRemoteDescriptionSet.
         */
        final List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
        /** Media changes of ours waiting for the negotiation under way to end. */
        final List<Runnable> queuedChanges = new ArrayList<>();
        PCObserver pcObserver;
        SDPObserver sdpObserver;

        CallConnection(int callId, int callType, boolean isExternal) {
            this.callId = callId;
            this.callType = callType;
            this.isExternal = isExternal;
        }

        /**
         * Remote video counts only once the far end's stream has been added and holds at least one
         * video track.
         */
        boolean hasRemoteVideo() {
            return remoteStream != null && !remoteStream.videoTracks.isEmpty();
        }
    }

    /**
     * The one thread that orders all work; it also runs stats polling and delayed closes.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * postExecutor actions are posted here, to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;

    /**
     * Insertion-ordered, so the first remaining call is picked when the active one goes; also the
     * lock for states and activeCallId.
     */
    private final Map<Integer, CallConnection> connections = new LinkedHashMap<>();
    /**
     * ID_UNKNOWN when no call is active.
     */
    private int activeCallId = SipCall.ID_UNKNOWN;

    /**
     * Per key, how many begun operations have not yet ended.
     */
    private final Map<String, Integer> runningOperations = new HashMap<>();
    /**
     * Actions handed to postExecutor while their key was running; all are released together when
     * the count drops to zero.
     */
    private final Map<String, List<Runnable>> waitingActions = new HashMap<>();

    private PeerConnectionFactory factory;
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private VideoSink localRender;
    private List<VideoSink> remoteSinks = new ArrayList<>();
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoCapturer videoCapturer;
    /**
     * Capture is shared by all calls, so stopLocalVideo stops it only when no call still sends
     * video.
     */
    private boolean videoCapturing;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private ScheduledFuture<?> statsFuture;
    /**
     * Set by close so no stats timer is started afterwards.
     */
    private boolean closed;

    public PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.appContext = context.getApplicationContext();
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
    }

    public EglBase.Context getRenderContext() {
        return rootEglBase.getEglBaseContext();
    }

    public void createPeerConnectionFactory(final PeerConnectionParameters parameters) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Created once; later calls do nothing, so the options of the first call stay.
                if (factory != null) {
                    return;
                }
                PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                if (parameters.loopback) {
                    // loopback calls may use every network, the loopback one included
                    options.networkIgnoreMask = 0;
                }
                factory = new PeerConnectionFactory(options);
                Log.d(TAG, "Peer connection factory created.");
            }
        });
    }

    /**
     * Makes the peer connection of the call the signalling parameters describe. An outgoing call, or the first call,
     * becomes the active one.
     */
    public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
                                     final AppRTCClient.SignalingParameters signalingParameters,
                                     final int callType, final List<PeerConnection.IceServer> iceServers,
                                     final boolean videoRequested, final VideoCapturer videoCapturer,
                                     final boolean isExternal) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null) {
                    reportError("Peer connection factory is not created.");
                    return;
                }
                PeerConnectionClient.this.localRender = localRender;
                PeerConnectionClient.this.remoteSinks = remoteSinks;
                if (iceServers != null) {
                    PeerConnectionClient.this.iceServers = iceServers;
                }
                // Only one capturer is kept: the first one given is shared, and a different later
                // one is disposed at once because the existing video source uses the first.
                if (videoCapturer != null) {
                    if (PeerConnectionClient.this.videoCapturer == null) {
                        PeerConnectionClient.this.videoCapturer = videoCapturer;
                    } else if (PeerConnectionClient.this.videoCapturer != videoCapturer) {
                        videoCapturer.dispose();
                    }
                }
                CallConnection previous;
                synchronized (connections) {
                    previous = connections.get(signalingParameters.callId);
                }
                if (previous != null) {
                    // the call is set up again (a new offer for it); its old connection goes
                    disposeConnection(previous);
                }
                CallConnection conn = new CallConnection(signalingParameters.callId, callType, isExternal);
                createMediaConnection(conn);
                // Only the caller starts video here; the answering side starts it in onCallAccept.
                if (signalingParameters.initiator && videoRequested) {
                    startLocalVideo(conn);
                }
                if (callType == ISipCall.Type.PUSH) {
                    // awaitsAnswer treats PUSH as busy, so changes asked for a push call are
                    // queued.
                    conn.state = PeerConnection.CallState.PUSH;
                }
                synchronized (connections) {
                    connections.put(conn.callId, conn);
                    // The first call, or any call we place, becomes active: with call 5 active, an
                    // incoming call 7 leaves 5 active, while an outgoing call 7 takes over.
                    if (connections.size() == 1 || signalingParameters.initiator) {
                        activeCallId = conn.callId;
                    }
                }
                Log.d(TAG, "Peer connection created for call " + conn.callId);
            }
        });
    }

    /**
     * Replaces the call's peer connection with a fresh one and answers the given offer on it.
     */
    public void createNewPeerConnection(final int callId, final SessionDescriptionParser sdp, final boolean isExternal) {
        execute(new Runnable() {
            @Override
            public void run() {
                // resolve can also give a waiting outgoing call its SIP id here.
                CallConnection conn = resolve(callId);
                if (conn == null || factory == null) {
                    Log.w(TAG, "No peer connection to renew for call " + callId);
                    return;
                }
                conn.isExternal = isExternal;
                // renewMediaConnection drops the old descriptions and queued candidates, so the
                // offer is applied to a clean connection.
                renewMediaConnection(conn);
                // Set before applying so answer keeps UPDATE instead of switching to
                // SENDING_ANSWER, and the answer reaches the signalling with UPDATE.
                setState(conn, PeerConnection.CallState.UPDATE);
                // true: the offer is answered as soon as it has been applied.
                applyRemote(conn, sdp, true);
            }
        });
    }

    /**
     * Offers the active call's media: a new call when isNewCall, a re-INVITE otherwise.
     */
    public void createOffer(final boolean isNewCall) {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = active();
                if (conn == null) {
                    reportError("No call to make an offer for.");
                    return;
                }
                // Unlike video and hold changes, this offer is not deferred by whenIdle.
                offer(conn, isNewCall ? PeerConnection.CallState.SENDING_OFFER : PeerConnection.CallState.SENDING_REINVITE);
            }
        });
    }

    /**
     * Applies the far end's description. An offer is answered at once when answerOffer is set; otherwise it waits
     * until the call is accepted.
     */
    public void setRemoteDescription(final int callId, final SessionDescriptionParser sdp, final boolean answerOffer) {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = resolve(callId);
                if (conn == null) {
                    // A remote offer for an unknown call is handed to the screen so it can make a
                    // connection; a remote answer without a connection is only logged.
                    if (SessionDescription.Type.OFFER.equals(sdp.getType())) {
                        events.delegateToNewPeerConnection(callId, sdp);
                    } else {
                        Log.e(TAG, "Remote " + sdp.getType() + " for call " + callId + " without peer connection.");
                    }
                    return;
                }
                // With a changed DTLS fingerprint the offer is handed to the screen for a new
                // connection instead of being applied to this one.
                if (fingerprintChanged(conn.remoteSdp, sdp)) {
                    events.delegateToNewPeerConnectionBecauseFingerrpintChaned(conn.callId, sdp);
                    return;
                }
                applyRemote(conn, sdp, answerOffer);
            }
        });
    }

    /**
     * Sets the call's state as the signalling sees it. An UPDATE (a re-offer of the far end) is refused while an
     * offer of ours is still unanswered.
     */
    public boolean setCallState(int callId, PeerConnection.CallState callState) {
        // Runs on the caller's thread under the connections lock, not on the executor, so the
        // signalling gets its answer at once.
        synchronized (connections) {
            CallConnection conn = resolveLocked(callId);
            if (conn == null) {
                // Unknown calls are accepted, as there is no state here to refuse them with.
                return true;
            }
            // e.g. while the state is LOCAL_HOLD and our hold offer awaits its answer, a remote
            // re-offer (UPDATE) gets false and the state stays LOCAL_HOLD.
            if (callState == PeerConnection.CallState.UPDATE && awaitsAnswer(conn)) {
                Log.w(TAG, "Remote offer for call " + callId + " refused in state " + conn.state);
                return false;
            }
            conn.state = callState;
            return true;
        }
    }

    /**
     * Accepts an incoming call: the offer is answered, or, when the INVITE came without one, our offer goes in the
     * answer. A push call is accepted by the signalling first.
     */
    public void onCallAccept(final int callId, final boolean withVideo) {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = resolve(callId);
                if (conn == null) {
                    reportError("No peer connection for accepted call " + callId);
                    return;
                }
                // Video starts before the offer or answer is made so that the stream and
                // sdpConstraints already include it.
                if (withVideo) {
                    startLocalVideo(conn);
                }
                if (conn.callType == ISipCall.Type.PUSH) {
                    // the push call is accepted once the offer for the parked call is ready
                    offer(conn, PeerConnection.CallState.PUSH);
                    return;
                }
                // Answers only a remote offer not yet answered; with no offer, or one already
                // answered, our offer is sent in the answer instead.
                if (conn.remoteSdp != null && SessionDescription.Type.OFFER.equals(conn.remoteSdp.getType())
                        && conn.localSdp == null) {
                    setState(conn, PeerConnection.CallState.SENDING_ANSWER);
                    conn.peerConnection.createAnswer(conn.sdpObserver, sdpConstraints(conn));
                } else {
                    offer(conn, PeerConnection.CallState.SENDING_ANSWER);
                }
            }
        });
    }

    /**
     * Holds or resumes the active call. Actions posted under LOCAL_HOLD run once the far end has answered.
     */
    public void initCallHold(final boolean hold) {
        // Counted before posting, so an action given to postExecutor right after this call already
        // waits for the hold.
        beginOperation(LOCAL_HOLD);
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = active();
                if (conn == null) {
                    // With no active call the counted operation ends at once so waiting actions
                    // are not held back.
                    endOperation(LOCAL_HOLD);
                    return;
                }
                hold(conn, hold);
            }
        });
    }

    /**
     * Rebuilds the active call's peer connection; with sendOffer the media is offered again by re-INVITE.
     */
    public void initCallReConnect(final boolean sendOffer) {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = active();
                if (conn == null || factory == null) {
                    return;
                }
                // The call keeps its id and state; only its media connection and descriptions are
                // replaced.
                renewMediaConnection(conn);
                if (sendOffer) {
                    offer(conn, PeerConnection.CallState.SENDING_REINVITE);
                }
            }
        });
    }

    /**
     * Turns local video of the active call on or off and offers the change; returns that call's id.
     */
    public int initEnableVideo(final boolean enable) {
        // The id is read now on the caller's thread; the posted work looks up the active call
        // again when it runs.
        final int callId = getActiveCallId();
        execute(new Runnable() {
            @Override
            public void run() {
                final CallConnection conn = active();
                if (conn == null) {
                    return;
                }
                // Deferred while an offer or answer is pending, since one negotiation runs at a
                // time.
                whenIdle(conn, new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            // No camera could be opened: the screen is told the video request
                            // failed and nothing is offered.
                            if (!startLocalVideo(conn)) {
                                events.onRemoteVideoAnswer(conn.callId, false);
                                return;
                            }
                        } else {
                            stopLocalVideo(conn);
                        }
                        // Recorded so onAnswerApplied can report the far end's answer; only an
                        // enable gets that report.
                        conn.videoRequestPending = enable;
                        offer(conn, PeerConnection.CallState.SENDING_REINVITE);
                    }
                });
            }
        });
        return callId;
    }

    /**
     * Offers the active call's media again, for a far end that answered without media.
     */
    public void initIOSCall() {
        execute(new Runnable() {
            @Override
            public void run() {
                final CallConnection conn = active();
                if (conn != null) {
                    whenIdle(conn, new Runnable() {
                        @Override
                        public void run() {
                            offer(conn, PeerConnection.CallState.SENDING_REINVITE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes the other call the active one: the current one is held and the other one resumed.
     */
    public void switchCall() {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection current;
                CallConnection next = null;
                synchronized (connections) {
                    // current is null when no call is active; the first call then becomes active
                    // with nothing to hold.
                    current = connections.get(activeCallId);
                    // Picks the first other call in insertion order; with more than two calls the
                    // rest are not considered.
                    for (CallConnection conn : connections.values()) {
                        if (conn != current) {
                            next = conn;
                            break;
                        }
                    }
                    // With a single call there is nothing to switch to and the active id stays.
                    if (next == null) {
                        return;
                    }
                    activeCallId = next.callId;
                }
                // Each hold begins one LOCAL_HOLD operation, ended when its answer is applied, so
                // postExecutor actions wait for both the hold and the resume.
                if (current != null && !current.localHold) {
                    beginOperation(LOCAL_HOLD);
                    hold(current, true);
                }
                if (next.localHold) {
                    beginOperation(LOCAL_HOLD);
                    hold(next, false);
                }
                // Reports the new active call with the hold state it has before the queued resume
                // is answered.
                events.onSessionStateChanged(true, next.callId, next.localHold, next.remoteHold);
            }
        });
    }

    public boolean isInMultiCall() {
        synchronized (connections) {
            return connections.size() > 1;
        }
    }

    public int getActiveCallId() {
        synchronized (connections) {
            return activeCallId;
        }
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Only the active call receives remote candidates.
                CallConnection conn = active();
                if (conn == null) {
                    return;
                }
                // Candidates are queued until a remote description exists, since WebRTC needs one
                // before candidates can be added.
                if (conn.remoteSdp == null) {
                    conn.queuedRemoteCandidates.add(candidate);
                } else {
                    conn.peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        execute(new Runnable() {
            @Override
            public void run() {
                CallConnection conn = active();
                if (conn == null) {
                    return;
                }
                for (IceCandidate candidate : candidates) {
                    // Also dropped from the queue, in case the remote description has not arrived
                    // yet.
                    conn.queuedRemoteCandidates.remove(candidate);
                }
                conn.peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    /**
     * DTMF of the active call goes by SIP, in the mode the settings choose.
     */
    public void sendDtmf(final String digits) {
        // Captured on the caller's thread, so the digits go to the call active when sendDtmf was
        // called.
        final int callId = getActiveCallId();
        execute(new Runnable() {
            @Override
            public void run() {
                SipService.sendDTMF(callId, digits, VippieApplication.getSettings().getDtmfMode());
            }
        });
    }

    public void stopVideoSource() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Stops the camera only; tracks stay in place so startVideoSource can resume it.
                stopCapture();
            }
        });
    }

    public void startVideoSource() {
        execute(new Runnable() {
            @Override
            public void run() {
                synchronized (connections) {
                    for (CallConnection conn : connections.values()) {
                        // Restarts capture once, on behalf of the first call still marked as
                        // sending; startLocalVideo reuses the shared track.
                        if (conn.videoSending) {
                            startLocalVideo(conn);
                            return;
                        }
                    }
                }
            }
        });
    }

    public void enableStatsEvents(boolean enable) {
        enableStatsEvents(enable, DEFAULT_STATS_PERIOD_MS);
    }

    public void enableStatsEvents(final boolean enable, final int periodMs) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A running timer is always cancelled first, so repeated calls replace the period
                // instead of stacking timers.
                if (statsFuture != null) {
                    statsFuture.cancel(false);
                    statsFuture = null;
                }
                if (enable && !closed) {
                    statsFuture = executor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            getStats();
                        }
                    }, 0, periodMs, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Runs the action on the main thread once the operation named key (LOCAL_HOLD, CALL_DISCONNECT) that is under way
     * has finished, or at once when none is.
     */
    public void postExecutor(String key, Runnable action) {
        // Checked and queued under the same lock endOperation uses, so an action cannot be added
        // after its list was released.
        synchronized (runningOperations) {
            if (runningOperations.containsKey(key)) {
                List<Runnable> actions = waitingActions.get(key);
                if (actions == null) {
                    actions = new ArrayList<>();
                    waitingActions.put(key, actions);
                }
                actions.add(action);
                return;
            }
        }
        // No such operation running: posted to the main thread straight away.
        mainHandler.post(action);
    }

    /**
     * Closes the call's peer connection and ends the call; another call, if any, becomes the active one.
     */
    public void close(final int callId) {
        // Counted before posting so actions waiting on CALL_DISCONNECT wait for this close.
        beginOperation(CALL_DISCONNECT);
        execute(new Runnable() {
            @Override
            public void run() {
                closeCall(callId);
            }
        });
    }

    public void close(final int callId, long delayMillis) {
        beginOperation(CALL_DISCONNECT);
        try {
            // The close runs on the executor after the delay, counted as a running disconnect from
            // now.
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    closeCall(callId);
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The executor is shut down, so the counted operation is ended here to let waiting
            // actions run.
            endOperation(CALL_DISCONNECT);
        }
    }

    /**
     * Closes every peer connection and releases the camera, the tracks and the factory.
     */
    public void close() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Set first so enableStatsEvents cannot start polling again.
                closed = true;
                if (statsFuture != null) {
                    statsFuture.cancel(false);
                    statsFuture = null;
                }
                List<CallConnection> all;
                synchronized (connections) {
                    // Copied and cleared under the lock, then disposed outside it.
                    all = new ArrayList<>(connections.values());
                    connections.clear();
                    activeCallId = SipCall.ID_UNKNOWN;
                }
                for (CallConnection conn : all) {
                    disposeConnection(conn);
                }
                stopCapture();
                if (videoCapturer != null) {
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }
                if (localVideoTrack != null) {
                    localVideoTrack.dispose();
                    localVideoTrack = null;
                }
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
                localAudioTrack = null;
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                // Pending operations are dropped with their waiting actions, which then never run.
                synchronized (runningOperations) {
                    runningOperations.clear();
                    waitingActions.clear();
                }
                Log.d(TAG, "Peer connections closed.");
                events.onPeerConnectionClosed();
                // shutdown lets tasks already queued finish but rejects new ones, which execute
                // logs and drops.
                executor.shutdown();
            }
        });
    }

    // ------------------------------------------------------------------ negotiation

    private void offer(CallConnection conn, PeerConnection.CallState state) {
        // The state is set before creating the offer so prepareLocal and onLocalDescriptionSet
        // know what this offer is for.
        setState(conn, state);
        conn.peerConnection.createOffer(conn.sdpObserver, sdpConstraints(conn));
    }

    private void hold(final CallConnection conn, final boolean hold) {
        // Counted at once so closeCall can end the LOCAL_HOLD operations of holds still queued.
        conn.queuedHolds++;
        whenIdle(conn, new Runnable() {
            @Override
            public void run() {
                conn.queuedHolds--;
                // Only the request is recorded; localHold changes when the answer comes back in
                // onAnswerApplied.
                conn.holdRequested = hold;
                offer(conn, PeerConnection.CallState.LOCAL_HOLD);
            }
        });
    }

    /**
     * Makes the change now, or once the offer or answer under way is settled: one negotiation at a time.
     */
    private void whenIdle(CallConnection conn, Runnable change) {
        // e.g. a hold asked for while a re-INVITE waits for its answer is queued and runs from
        // negotiationDone after that answer.
        if (awaitsAnswer(conn)) {
            conn.queuedChanges.add(change);
        } else {
            change.run();
        }
    }

    private void negotiationDone(CallConnection conn) {
        setState(conn, PeerConnection.CallState.NOTIHNG);
        // Runs only the oldest queued change; the next waits for that change's own negotiation to
        // end. Skipped once the peer connection is disposed.
        if (!conn.queuedChanges.isEmpty() && conn.peerConnection != null) {
            conn.queuedChanges.remove(0).run();
        }
    }

    private void applyRemote(CallConnection conn, SessionDescriptionParser sdp, boolean answerOffer) {
        conn.remoteSdp = sdp;
        conn.answerRemoteOffer = answerOffer;
        // Cleared so onSetSuccess treats the next success as the remote description's.
        conn.settingLocal = false;
        conn.peerConnection.setRemoteDescription(conn.sdpObserver, sdp.getDescription());
    }

    private void onLocalDescriptionSet(CallConnection conn) {
        PeerConnection.CallState state = stateOf(conn);
        // Each local description goes out with the state that was set when it was created.
        events.onLocalDescription(conn.callId, state, conn.localSdp);
        if (state == PeerConnection.CallState.PUSH) {
            // The push offer is handed out and the push call accepted; this path does not reset
            // the state, so changes stay queued.
            events.acceptPushCall(conn.callId, true);
        } else if (conn.localSdp.type == SessionDescription.Type.ANSWER) {
            // our answer completes the negotiation
            conn.remoteHold = conn.remoteSdp != null && !receives(conn.remoteSdp.getAudioSdp());
            // remoteHold, just derived, is true when the far end's offer does not receive audio,
            // e.g. a=sendonly or port 0; the session report follows.
            events.onSessionStateChanged(conn.callId == getActiveCallId(), conn.callId, conn.localHold, conn.remoteHold);
            negotiationDone(conn);
        }
    }

    private void onRemoteDescriptionSet(CallConnection conn) {
        // Candidates that arrived before this description are added now, in arrival order.
        for (IceCandidate candidate : conn.queuedRemoteCandidates) {
            conn.peerConnection.addIceCandidate(candidate);
        }
        conn.queuedRemoteCandidates.clear();
        if (SessionDescription.Type.OFFER.equals(conn.remoteSdp.getType())) {
            // Without answerRemoteOffer the offer stays set until onCallAccept creates the answer.
            if (conn.answerRemoteOffer) {
                answer(conn);
            }
            return;
        }
        // Otherwise it was the far end's answer to our offer.
        onAnswerApplied(conn);
    }

    /**
     * Answers a re-offer of the far end: video we send stops when the far end turns video off.
     */
    private void answer(CallConnection conn) {
        MediaSdp video = conn.remoteSdp.getVideoSdp();
        // A missing video section, port 0 or a direction that does not receive all mean the far
        // end turned video off, e.g. a=sendonly.
        if (conn.videoSending && (video == null || video.getPort() == 0 || !receives(video))) {
            stopLocalVideo(conn);
            events.onVideoStateChanged(conn.callId, false);
        }
        // UPDATE is kept so the answer on a renewed connection reaches the signalling as UPDATE.
        if (stateOf(conn) != PeerConnection.CallState.UPDATE) {
            setState(conn, PeerConnection.CallState.SENDING_ANSWER);
        }
        conn.peerConnection.createAnswer(conn.sdpObserver, sdpConstraints(conn));
    }

    private void onAnswerApplied(CallConnection conn) {
        // Read before the reset so the rest of the handler knows which offer this answer belongs
        // to.
        PeerConnection.CallState state = stateOf(conn);
        setState(conn, PeerConnection.CallState.NOTIHNG);
        MediaSdp audio = conn.remoteSdp.getAudioSdp();
        if (audio == null || audio.getPort() == 0) {
            // the far end answered without media; the screen asks for the media again
            events.onLocalDescription(conn.callId, PeerConnection.CallState.NOTIHNG, conn.localSdp);
        }
        if (state == PeerConnection.CallState.LOCAL_HOLD) {
            // Only a hold offer changes localHold, to what that offer requested.
            conn.localHold = conn.holdRequested;
        }
        SessionDescriptionParser local = SessionDescriptionParser.parseSdp(conn.localSdp);
        // Remote hold means we send audio but the far end does not receive it: our sendrecv
        // answered with recvonly gives false, answered with inactive gives true.
        conn.remoteHold = audio != null && sends(local.getAudioSdp()) && !receives(audio);
        if (conn.videoRequestPending != null) {
            MediaSdp video = conn.remoteSdp.getVideoSdp();
            // Video counts as accepted when the answer has a video section with a non-zero port.
            boolean accepted = video != null && video.getPort() != 0;
            if (conn.videoRequestPending) {
                if (!accepted) {
                    // A refused enable takes our camera off this call again.
                    stopLocalVideo(conn);
                }
                events.onRemoteVideoAnswer(conn.callId, accepted);
            }
            conn.videoRequestPending = null;
        }
        events.onSessionStateChanged(conn.callId == getActiveCallId(), conn.callId, conn.localHold, conn.remoteHold);
        if (state == PeerConnection.CallState.LOCAL_HOLD) {
            // Ends the hold operation begun by initCallHold, switchCall or closeCall, releasing
            // postExecutor actions once none remain.
            endOperation(LOCAL_HOLD);
        }
        negotiationDone(conn);
    }

    /**
     * True while an offer or answer of ours is being made or waits for the far end.
     */
    private boolean awaitsAnswer(CallConnection conn) {
        // States not listed, NOTIHNG and UPDATE, count as idle, so changes run at once in them.
        switch (conn.state) {
            case SENDING_OFFER:
            case SENDING_REINVITE:
            case SENDING_ANSWER:
            case LOCAL_HOLD:
            case PUSH:
                return true;
            default:
                return false;
        }
    }

    private MediaConstraints sdpConstraints(CallConnection conn) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // Video is requested only when we send video or already receive it, so an audio call does
        // not ask for video.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                Boolean.toString(conn.videoSending || conn.hasRemoteVideo())));
        return constraints;
    }

    /**
     * Our description as it goes to the far end: the codecs the parameters ask for, the audio start bitrate and the
     * hold direction.
     */
    private SessionDescription prepareLocal(CallConnection conn, SessionDescription sdp) {
        SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(sdp);
        parser.setCallId(conn.callId);
        SessionDescriptionParser.FilterBuilder filter = parser.getFilterBuilder();
        boolean filtered = false;
        if (filter.getAudioFilter() != null) {
            // A codec is preferred only when the description has payloads for it; otherwise the
            // order is left alone.
            if (preferCodec(parser.getAudioSdp(), filter.getAudioFilter(), peerConnectionParameters.audioCodec)) {
                filtered = true;
            }
            if (peerConnectionParameters.audioStartBitrate > 0) {
                // Kilobits to bits on the opus fmtp: audioStartBitrate 32 gives
                // maxaveragebitrate=32000.
                filter.getAudioFilter().addOrModifyCodecParam(MediaSdp.Field.FMTP, "opus",
                        "maxaveragebitrate=" + (peerConnectionParameters.audioStartBitrate * 1000));
                filtered = true;
            }
        }
        if (filter.getVideoFilter() != null
                && preferCodec(parser.getVideoSdp(), filter.getVideoFilter(), peerConnectionParameters.videoCodec)) {
            filtered = true;
        }
        // The description is rebuilt only when a filter was changed.
        if (filtered) {
            filter.build();
        }
        // During a hold offer the requested state applies, otherwise the current one, so re-offers
        // of a held call stay on hold.
        boolean hold = stateOf(conn) == PeerConnection.CallState.LOCAL_HOLD ? conn.holdRequested : conn.localHold;
        if (hold) {
            holdDirection(parser.getAudioSdp());
            holdDirection(parser.getVideoSdp());
        }
        return new SessionDescription(conn.callId, sdp.type, parser.getModifiedSdp());
    }

    private static boolean preferCodec(MediaSdp media, MediaSdp.FilterBuilder filter, String codec) {
        if (codec == null || codec.isEmpty()) {
            return false;
        }
        // Only the first word, lower-cased, is taken as the codec name, e.g. "ISAC 16k" gives
        // "isac".
        String name = codec.toLowerCase().split(" ")[0];
        if (media.getCodecMap().getPayloadsByCodecName(name) == null) {
            return false;
        }
        List<String> codecs = new ArrayList<>();
        codecs.add(name);
        // The preferred codec is passed to the filter as its codec order.
        filter.setFilterCodecOrder(codecs);
        return true;
    }

    private static void holdDirection(MediaSdp media) {
        // A missing or disabled section is left unchanged.
        if (media == null || media.getPort() == 0) {
            return;
        }
        for (MediaSdpAttr attr : media.getAttributes()) {
            // sendrecv becomes sendonly and recvonly becomes inactive: we stop receiving and keep
            // sending only what we already sent.
            if ("sendrecv".equals(attr.getName())) {
                attr.setName("sendonly");
            } else if ("recvonly".equals(attr.getName())) {
                attr.setName("inactive");
            }
        }
    }

    private static MediaSdp.MediaState directionOf(MediaSdp media) {
        // A section without a direction attribute counts as sendrecv, the SDP default.
        return media.getMediaState() != null ? media.getMediaState() : MediaSdp.MediaState.SENDRECV;
    }

    private static boolean sends(MediaSdp media) {
        return media != null && media.getPort() != 0 && (directionOf(media) == MediaSdp.MediaState.SENDRECV
                || directionOf(media) == MediaSdp.MediaState.SENDONLY);
    }

    private static boolean receives(MediaSdp media) {
        return media != null && media.getPort() != 0 && (directionOf(media) == MediaSdp.MediaState.SENDRECV
                || directionOf(media) == MediaSdp.MediaState.RECVONLY);
    }

    private static boolean fingerprintChanged(SessionDescriptionParser previous, SessionDescriptionParser next) {
        if (previous == null || previous.getAudioSdp() == null || next.getAudioSdp() == null) {
            return false;
        }
        String before = previous.getAudioSdp().getFingerprint();
        String after = next.getAudioSdp().getFingerprint();
        // An empty fingerprint on either side never counts as a change.
        return !before.isEmpty() && !after.isEmpty() && !before.equals(after);
    }

    // ------------------------------------------------------------------ media

    private void createMediaConnection(CallConnection conn) {
        // One audio source and track are shared by all calls, made with the first call.
        if (localAudioTrack == null) {
            audioSource = factory.createAudioSource(audioConstraints());
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        }
        MediaConstraints constraints = new MediaConstraints();
        // DTLS-SRTP key agreement is turned off for external calls.
        constraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT,
                Boolean.toString(!conn.isExternal)));
        conn.pcObserver = new PCObserver(conn);
        conn.sdpObserver = new SDPObserver(conn);
        conn.peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), constraints,
                conn.pcObserver);
        conn.localStream = factory.createLocalMediaStream(STREAM_ID);
        conn.localStream.addTrack(localAudioTrack);
        // A renewed connection of a call that already sends video gets the shared video track
        // back.
        if (conn.videoSending && localVideoTrack != null) {
            conn.localStream.addTrack(localVideoTrack);
        }
        conn.peerConnection.addStream(conn.localStream);
        DataChannelParameters dataChannelParameters = peerConnectionParameters.dataChannelParameters;
        if (dataChannelParameters != null) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = dataChannelParameters.ordered;
            init.negotiated = dataChannelParameters.negotiated;
            init.maxRetransmits = dataChannelParameters.maxRetransmits;
            init.maxRetransmitTimeMs = dataChannelParameters.maxRetransmitTimeMs;
            init.id = dataChannelParameters.id;
            init.protocol = dataChannelParameters.protocol;
            conn.dataChannel = conn.peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
        }
    }

    private void renewMediaConnection(CallConnection conn) {
        disposePeerConnection(conn);
        // The descriptions belonged to the old connection; clearing them lets onCallAccept and
        // fingerprintChanged start afresh.
        conn.localSdp = null;
        conn.remoteSdp = null;
        conn.queuedRemoteCandidates.clear();
        createMediaConnection(conn);
    }

    private MediaConstraints audioConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        // noAudioProcessing turns off all four WebRTC audio filters; disableWebRtcAGCAndHPF only
        // gain control and the high-pass filter.
        if (peerConnectionParameters.noAudioProcessing) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        } else if (peerConnectionParameters.disableWebRtcAGCAndHPF) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
        }
        return constraints;
    }

    /**
     * Sends the camera on the call; false when no camera could be opened.
     */
    private boolean startLocalVideo(CallConnection conn) {
        if (videoCapturer == null) {
            // The capturer is requested on first use, asking for the front-facing camera.
            videoCapturer = events.createVideoCapturer(true);
            if (videoCapturer == null) {
                return false;
            }
        }
        if (localVideoTrack == null) {
            videoSource = factory.createVideoSource(videoCapturer);
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            if (localRender != null) {
                localVideoTrack.addSink(localRender);
            }
        }
        // Capture is shared, so it starts once for all calls.
        if (!videoCapturing) {
            // Zero or negative sizes fall back to 1280x720.
            int width = peerConnectionParameters.videoWidth > 0 ? peerConnectionParameters.videoWidth : HD_VIDEO_WIDTH;
            int height = peerConnectionParameters.videoHeight > 0 ? peerConnectionParameters.videoHeight : HD_VIDEO_HEIGHT;
            videoCapturer.startCapture(width, height, peerConnectionParameters.videoFps);
            videoCapturing = true;
        }
        conn.videoSending = true;
        if (conn.localStream != null) {
            conn.localStream.addTrack(localVideoTrack);
        }
        return true;
    }

    private void stopLocalVideo(CallConnection conn) {
        conn.videoSending = false;
        if (conn.localStream != null && localVideoTrack != null) {
            conn.localStream.removeTrack(localVideoTrack);
        }
        // Capture keeps running while any other call still sends video.
        synchronized (connections) {
            for (CallConnection other : connections.values()) {
                if (other.videoSending) {
                    return;
                }
            }
        }
        stopCapture();
    }

    private void stopCapture() {
        if (videoCapturer != null && videoCapturing) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturing = false;
        }
    }

    private void closeCall(int callId) {
        CallConnection conn;
        CallConnection next = null;
        boolean none;
        synchronized (connections) {
            // resolveLocked can give a waiting outgoing call the id being closed.
            conn = resolveLocked(callId);
            if (conn != null) {
                connections.remove(conn.callId);
                // When the closed call was active, the first remaining call takes over in
                // insertion order.
                if (conn.callId == activeCallId) {
                    activeCallId = SipCall.ID_UNKNOWN;
                    for (CallConnection other : connections.values()) {
                        next = other;
                        activeCallId = other.callId;
                        break;
                    }
                }
            }
            none = connections.isEmpty();
        }
        if (conn != null) {
            Log.d(TAG, "Closing peer connection of call " + conn.callId);
            // A hold awaiting its answer and each queued hold had an operation begun; ending them
            // releases actions waiting on LOCAL_HOLD.
            if (stateOf(conn) == PeerConnection.CallState.LOCAL_HOLD) {
                endOperation(LOCAL_HOLD);
            }
            for (int i = 0; i < conn.queuedHolds; i++) {
                endOperation(LOCAL_HOLD);
            }
            // The SIP side is told before the media is disposed.
            events.endCall(conn.callId);
            disposeConnection(conn);
            if (next != null) {
                // A held call that becomes active is resumed.
                if (next.localHold) {
                    beginOperation(LOCAL_HOLD);
                    hold(next, false);
                }
                events.onSessionStateChanged(true, next.callId, next.localHold, next.remoteHold);
            }
            if (none) {
                events.noActivePeerConnections();
            }
        }
        // Ended even when no call matched, balancing the count begun by close.
        endOperation(CALL_DISCONNECT);
    }

    private void disposeConnection(CallConnection conn) {
        stopLocalVideo(conn);
        disposePeerConnection(conn);
    }

    private void disposePeerConnection(CallConnection conn) {
        if (conn.pcObserver != null) {
            // Callbacks already posted for the old connection check these flags and do nothing.
            conn.pcObserver.disposed = true;
            conn.sdpObserver.disposed = true;
        }
        if (conn.remoteStream != null) {
            detachRemoteSinks(conn.remoteStream);
            conn.remoteStream = null;
        }
        if (conn.dataChannel != null) {
            conn.dataChannel.dispose();
            conn.dataChannel = null;
        }
        if (conn.peerConnection != null) {
            conn.peerConnection.dispose();
            conn.peerConnection = null;
        }
    }

    private void attachRemoteSinks(MediaStream stream) {
        for (VideoTrack track : stream.videoTracks) {
            for (VideoSink sink : remoteSinks) {
                track.addSink(sink);
            }
        }
    }

    private void detachRemoteSinks(MediaStream stream) {
        for (VideoTrack track : stream.videoTracks) {
            for (VideoSink sink : remoteSinks) {
                track.removeSink(sink);
            }
        }
    }

    private void getStats() {
        // Polls only the active call; other calls' statistics are not requested.
        CallConnection conn = active();
        if (conn == null || conn.peerConnection == null) {
            return;
        }
        boolean requested = conn.peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports);
            }
        }, null);
        if (!requested) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    // ------------------------------------------------------------------ bookkeeping

    private CallConnection active() {
        synchronized (connections) {
            return connections.get(activeCallId);
        }
    }

    private CallConnection resolve(int callId) {
        synchronized (connections) {
            return resolveLocked(callId);
        }
    }

    /**
     * The connection of the call; an outgoing call still waiting for its SIP id takes the first other id it is asked
     * for.
     */
    private CallConnection resolveLocked(int callId) {
        CallConnection conn = connections.get(callId);
        // e.g. an outgoing call stored under ID_UNKNOWN and asked for as 12 moves to key 12 and
        // becomes active if no call was.
        if (conn == null && callId != SipCall.ID_UNKNOWN && connections.containsKey(SipCall.ID_UNKNOWN)) {
            conn = connections.remove(SipCall.ID_UNKNOWN);
            conn.callId = callId;
            connections.put(callId, conn);
            if (activeCallId == SipCall.ID_UNKNOWN) {
                activeCallId = callId;
            }
            Log.d(TAG, "Call placed, peer connection now serves call " + callId);
        }
        return conn;
    }

    private PeerConnection.CallState stateOf(CallConnection conn) {
        synchronized (connections) {
            return conn.state;
        }
    }

    private void setState(CallConnection conn, PeerConnection.CallState state) {
        synchronized (connections) {
            conn.state = state;
        }
    }

    private void beginOperation(String key) {
        synchronized (runningOperations) {
            Integer count = runningOperations.get(key);
            // Operations of one key nest: two holds give a count of 2 and need two ends.
            runningOperations.put(key, count == null ? 1 : count + 1);
        }
    }

    private void endOperation(String key) {
        List<Runnable> ready = null;
        synchronized (runningOperations) {
            Integer count = runningOperations.get(key);
            // Ending an operation that is not running does nothing, so extra ends are harmless.
            if (count == null) {
                return;
            }
            if (count > 1) {
                runningOperations.put(key, count - 1);
                return;
            }
            runningOperations.remove(key);
            ready = waitingActions.remove(key);
        }
        if (ready != null) {
            for (Runnable action : ready) {
                // Released actions are posted in the order they were added.
                mainHandler.post(action);
            }
        }
    }

    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Peer connection client is closed, task dropped.");
        }
    }

    private void reportError(final String description) {
        Log.e(TAG, "Peer connection error: " + description);
        // Reported on the calling thread, which for the client's own work is the executor.
        events.onPeerConnectionError(description);
    }

    // ------------------------------------------------------------------ observers

    private class PCObserver implements PeerConnection.Observer {
        private final CallConnection conn;
        volatile boolean disposed;

        PCObserver(CallConnection conn) {
            this.conn = conn;
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // WebRTC calls observers on its own threads; each callback is moved onto the executor
            // so call state is only touched there.
            execute(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        events.onIceCandidate(candidate);
                    }
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) {
                        events.onIceCandidatesRemoved(candidates);
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    Log.d(TAG, "IceConnectionState of call " + conn.callId + ": " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        // Reports whether video is part of the call, either ours or theirs.
                        events.onIceConnected(conn.videoSending || conn.hasRemoteVideo());
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        // With several calls a dropped connection ends just that call; with one
                        // the screen decides what to do.
                        if (isInMultiCall()) {
                            close(conn.callId);
                        } else {
                            events.onIceDisconnected();
                        }
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    conn.remoteStream = stream;
                    attachRemoteSinks(stream);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            execute(new Runnable() {
                @Override
                public void run() {
                    // Unlike the other callbacks this one runs even after the observer was
                    // disposed.
                    detachRemoteSinks(stream);
                    if (conn.remoteStream == stream) {
                        conn.remoteStream = null;
                    }
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        private final CallConnection conn;
        volatile boolean disposed;

        SDPObserver(CallConnection conn) {
            this.conn = conn;
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            execute(new Runnable() {
                @Override
                public void run() {
                    // Results for a disposed or replaced connection are ignored.
                    if (disposed || conn.peerConnection == null) {
                        return;
                    }
                    conn.localSdp = prepareLocal(conn, sdp);
                    // Marks the coming onSetSuccess as the local description's.
                    conn.settingLocal = true;
                    conn.peerConnection.setLocalDescription(SDPObserver.this, conn.localSdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (disposed || conn.peerConnection == null) {
                        return;
                    }
                    // The same observer sets both descriptions; the flag tells which one finished.
                    if (conn.settingLocal) {
                        conn.settingLocal = false;
                        onLocalDescriptionSet(conn);
                    } else {
                        onRemoteDescriptionSet(conn);
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            failed("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            failed("setSDP error: " + error);
        }

        private void failed(final String description) {
            execute(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    // A failed hold offer ends its operation, and the call returns to idle so
                    // queued changes continue.
                    if (stateOf(conn) == PeerConnection.CallState.LOCAL_HOLD) {
                        endOperation(LOCAL_HOLD);
                    }
                    negotiationDone(conn);
                    reportError(description);
                }
            });
        }
    }
}
