// Stand-in for WebRTC's AudioTrack (the code was written against a patched WebRTC that no registry serves); no sound is
// captured or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
