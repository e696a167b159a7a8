// Stand-in for WebRTC's SessionDescription as patched for this app (no registry serves that WebRTC): an SDP text with its
// type and the id of the SIP call it belongs to.
package org.webrtc;

public class SessionDescription {

    /**
     * Lacks the library's canonicalForm() and fromCanonicalForm() helpers.
     */
    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public final Type type;
    public final String description;
    /** The SIP call the description was made for, or -1 when it was made for none. */
    public final int callId;

    public SessionDescription(Type type, String description) {
        this(-1, type, description);
    }

    public SessionDescription(int callId, Type type, String description) {
        this.callId = callId;
        this.type = type;
        this.description = description;
    }
}
