// Stand-in for WebRTC's VideoSink (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
