// Stand-in for WebRTC's MediaStream (the code was written against a patched WebRTC that no registry serves): a labelled
// set of audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    /**
     * getId returns the label given here, while WebRTC reads the id from the native stream.
     */
    MediaStream(String label) {
        this.label = label;
    }

    String getId() {
        return label;
    }

    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }
}
