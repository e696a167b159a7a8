// Stand-in for WebRTC's ScreenCapturerAndroid (the code was written against a patched WebRTC that no registry serves):
// keeps the projection grant; it delivers no frames.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends StandInCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;

    /**
     * Unlike WebRTC's capturer, no MediaProjection is ever started from the grant, and the
     * callback never fires.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super("screen");
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }
}
