// Stand-in for WebRTC's VideoSource (the code was written against a patched WebRTC that no registry serves): the
// capturer it takes frames from.
package org.webrtc;

public class VideoSource {
    private VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        capturer = null;
    }
}
