// Stand-in for WebRTC's RendererCommon (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

public class RendererCommon {

    /**
     * Lacks the library's third type, SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
