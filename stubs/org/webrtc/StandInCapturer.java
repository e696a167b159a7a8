// Part of the stand-in for WebRTC (the code was written against a patched WebRTC that no registry serves; its native
// capture cannot run here): a capturer that records the format it was started with and delivers no frames.
package org.webrtc;

class StandInCapturer implements CameraVideoCapturer {
    final String source;
    int width;
    int height;
    int framerate;
    boolean capturing;
    boolean disposed;

    StandInCapturer(String source) {
        this.source = source;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) {
            throw new IllegalStateException("capturer disposed: " + source);
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        capturing = false;
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
        disposed = true;
    }
}
