// Stand-in for WebRTC's VideoRenderer, which the patched WebRTC this app was written against still had (no registry
// serves it): the older frame callback and its I420 frame.
package org.webrtc;

public class VideoRenderer {

    public static class I420Frame {
        boolean released;
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Hands a frame back once it is drawn or dropped. */
    public static void renderFrameDone(I420Frame frame) {
        // Only marks the frame, whereas WebRTC's version releases the native frame behind it.
        frame.released = true;
    }
}
