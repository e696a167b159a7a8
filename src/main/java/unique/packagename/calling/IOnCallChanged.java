/*
 * Notifications the call activity pushes to its call fragments so they can mirror the list of
 * calls, their states, the media session, the speaker and video.
 */
package unique.packagename.calling;

import com.jalvatra.sip.ISipCall;

/**
 * Changes of the calls shown on the call screen, reported by the call activity to its call fragments.
 */
public interface IOnCallChanged {

    void onCallAdded(ISipCall call);

    void onCallRemoved(ISipCall call);

    /**
     * The call with oldCallId is now known as newCallId (an outgoing call gets its SIP id once it is placed).
     */
    void onCallRelocated(int oldCallId, int newCallId);

    void onCallStateChanged(int callId, int state);

    /**
     * The media session changed: hasActiveCall tells whether activeCallId is the call in session, onHold whether it is
     * held on either side.
     */
    void onCallsSessionChanged(boolean hasActiveCall, int activeCallId, boolean onHold);

    /**
     * speakerOn is the new routing state, not a toggle request.
     */
    void onSpeakerChanged(boolean speakerOn);

    void onVideoSessionChanged(boolean localVideoOn, boolean remoteVideoOn);
}
