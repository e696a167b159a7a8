// Stand-in for WebRTC's MediaStreamTrack (the code was written against a patched WebRTC that no registry serves): a
// track's id, kind and enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled && !disposed;
    }

    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }

    public void dispose() {
        disposed = true;
    }
}
