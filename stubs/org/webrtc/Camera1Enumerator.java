// Stand-in for WebRTC's Camera1Enumerator (the code was written against a patched WebRTC that no registry serves; its
// native capture cannot run here): offers one front and one back camera, whose capturers deliver no frames.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    static final String FRONT = "Camera 1, Facing front";
    static final String BACK = "Camera 0, Facing back";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        // Always these two fixed names here; WebRTC lists the device's actual cameras, and its
        // names also give each camera's orientation.
        return new String[] {BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new StandInCapturer(deviceName + (captureToTexture ? " (texture)" : ""));
    }
}
