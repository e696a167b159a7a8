// Stand-in for WebRTC's VideoCapturer (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

/**
 * Lacks WebRTC's initialize() step.
 */
public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
