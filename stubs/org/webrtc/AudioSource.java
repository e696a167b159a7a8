// Stand-in for WebRTC's AudioSource (the code was written against a patched WebRTC that no registry serves): the
// constraints the microphone would be opened with.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * Only sets a flag here; WebRTC's dispose frees the native source.
     */
    public void dispose() {
        disposed = true;
    }
}
