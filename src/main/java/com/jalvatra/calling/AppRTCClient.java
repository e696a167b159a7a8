/*
 * Declares the signalling side of a calling client: call control operations, plus a
 * SignalingEvents callback interface through which an implementation reports call, media,
 * conference, SDP and ICE events. Two immutable holders carry parameters: RoomConnectionParameters
 * for connectToRoom and SignalingParameters for onConnectedToRoom.
 */
package com.jalvatra.calling;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

/**
 * Most call operations address a call by integer id; createCall takes the ISipCall itself, and
 * transferCallTo also takes the target SipUri.
 */
public interface AppRTCClient {

    /**
     * Callbacks from the client to its user; onRemoteDescription is the only one returning a
     * value, a boolean for the caller, and onCallRelocated carries both the old and the new call
     * id.
     */
    public interface SignalingEvents {
        void noAllowedCalls();

        void onCallAdded(ISipCall call);

        void onCallMediaStateChanged(ISipCall call);

        void onCallRelocated(int oldCallId, int newCallId);

        void onCallStateChanged(ISipCall call, int oldState, int newState, boolean flag);

        void onChannelClose();

        void onChannelError(String description);

        void onConferenceStatusChanged(JSONObject status);

        void onConnectedToRoom(SignalingParameters params);

        boolean onRemoteDescription(int callId, SessionDescriptionParser sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);
    }

    SessionDescriptionParser getLocalSdpp();

    void acceptCall(int callId, boolean withVideo);

    void acceptPushCall(int callId, boolean withVideo);

    void answerCallReady(int callId);

    void closeCalls();

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void createCall(ISipCall call);

    void disconnectFromRoom();

    void endCall(int callId);

    int getCallState(int callId);

    Map<SipUri, Integer> getCallsMapUri();

    List<SipUri> getCallsUri();

    boolean hasRejectIncomingCall(SipUri uri);

    void holdCall(int callId);

    boolean isCallAllowed(int callId, int callType);

    boolean isOnHold(int callId);

    void makeCall(int callId);

    void onLocalSdpReady(int callId, PeerConnection.CallState callState, SessionDescription sessionDescription);

    void onVideoLocalChange(int callId, boolean enabled);

    void onVideoRemoteChange(int callId, boolean enabled);

    void reInvite(int callId);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    void sendOfferSdp(SessionDescription sdp);

    void transferCallTo(int callId, SipUri uri);

    /**
     * Immutable room settings: every field is final and set only by the constructors.
     */
    public class RoomConnectionParameters {
        public final boolean loopback;
        public final String roomId;
        public final String roomUrl;
        public final String urlParameters;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback, String urlParameters) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
            this.urlParameters = urlParameters;
        }

        /**
         * Shorthand that leaves urlParameters null.
         */
        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
            this(roomUrl, roomId, loopback, null);
        }
    }

    /**
     * Immutable bundle passed to onConnectedToRoom: ICE servers, whether this side initiates, call
     * type and id, the video request flag, the offer SDP and the external flag.
     */
    public class SignalingParameters {
        public final int callId;
        public final int callType;
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final boolean isExternal;
        public final SessionDescriptionParser offerSdp;
        public final boolean videoRequested;

        /**
         * Each argument is stored as given; the iceServers list is kept by reference, so later
         * changes the caller makes to that list show through this field.
         */
        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, int callType, int callId, boolean videoRequested, SessionDescriptionParser offerSdp, boolean isExternal) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.callType = callType;
            this.callId = callId;
            this.videoRequested = videoRequested;
            this.offerSdp = offerSdp;
            this.isExternal = isExternal;
        }
    }
}
