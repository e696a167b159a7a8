// Stand-in for WebRTC's StatsObserver (the code was written against a patched WebRTC that no registry serves).
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
