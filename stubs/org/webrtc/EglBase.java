// Stand-in for WebRTC's EglBase (the code was written against a patched WebRTC that no registry serves): no EGL context
// is made, since no frame is drawn here.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * Makes no EGL context here; WebRTC's create builds one.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
