// Stand-in for WebRTC's SdpObserver (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
