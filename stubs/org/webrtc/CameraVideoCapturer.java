// Stand-in for WebRTC's CameraVideoCapturer (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Empty here; WebRTC's handler declares the camera event callbacks.
     */
    interface CameraEventsHandler {
    }
}
