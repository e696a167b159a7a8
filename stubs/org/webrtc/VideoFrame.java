// Stand-in for WebRTC's VideoFrame (the code was written against a patched WebRTC that no registry serves); the native
// media engine cannot run here, so no frame is ever produced.
package org.webrtc;

public class VideoFrame {
}
