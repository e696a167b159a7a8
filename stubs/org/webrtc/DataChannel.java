// Stand-in for WebRTC's DataChannel (the code was written against a patched WebRTC that no registry serves): a labelled
// channel with its settings; it opens with the connection and carries no data.
package org.webrtc;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    final String label;
    final Init init;
    boolean open;
    boolean closed;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    void open() {
        if (!closed) {
            open = true;
        }
    }

    void close() {
        open = false;
        closed = true;
    }

    /**
     * Closes the channel here; WebRTC's dispose only frees the native channel.
     */
    public void dispose() {
        close();
    }
}
