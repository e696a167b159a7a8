// Stand-in for WebRTC's MediaStreamTrack (the code was written against a patched WebRTC that no registry serves): a
// track's id and kind.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    String id() {
        return id;
    }

    String kind() {
        return kind;
    }

    boolean live() {
        return !disposed;
    }

    /**
     * Only sets a flag, which live() then reports, while WebRTC frees the native track.
     */
    public void dispose() {
        disposed = true;
    }
}
