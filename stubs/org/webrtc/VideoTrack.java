// Stand-in for WebRTC's VideoTrack (the code was written against a patched WebRTC that no registry serves): keeps the
// sinks it would feed; no frame reaches them, as the native media engine cannot run here.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    /**
     * Accepts null, where WebRTC throws IllegalArgumentException.
     */
    public synchronized void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
        super.dispose();
    }
}
