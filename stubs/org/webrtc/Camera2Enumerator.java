// Stand-in for WebRTC's Camera2Enumerator (the code was written against a patched WebRTC that no registry serves): the
// camera2 path needs native capture, so it reports itself unsupported and the camera1 stand-in is used.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        // Always false here; WebRTC checks the device's camera2 support.
        return false;
    }
}
