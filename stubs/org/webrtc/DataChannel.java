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

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    private final Init init;
    private State state = State.CONNECTING;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    void open() {
        if (state == State.CONNECTING) {
            state = State.OPEN;
        }
    }

    public void close() {
        state = State.CLOSED;
    }

    public void dispose() {
        close();
    }
}
