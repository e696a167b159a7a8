// Stand-in for WebRTC's PeerConnectionFactory as patched for this app (no registry serves that WebRTC; its native media
// engine cannot run here): makes stand-in peer connections, tracks and sources, and runs their callbacks on one
// signalling thread as the native factory does.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    /**
     * Only disableEncryption is read, by PeerConnection. The other options have no effect here,
     * unlike WebRTC.
     */
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
        public boolean enableAes128Sha1_32CryptoCipher;
    }

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    private static volatile Context sApplicationContext;
    private static ExecutorService sSignalingThread;

    final Options options;
    private boolean disposed;

    public static void initialize(InitializationOptions options) {
        // Only stores the context, while WebRTC also loads and initializes its native library
        // here.
        sApplicationContext = options.applicationContext;
    }

    public PeerConnectionFactory(Options options) {
        if (sApplicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
        }
        this.options = options != null ? options : new Options();
    }

    /** The thread all peer connection callbacks run on. */
    static synchronized ExecutorService signalingThread() {
        if (sSignalingThread == null) {
            sSignalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "webrtc-signaling");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return sSignalingThread;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(this, rtcConfig, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The source is ignored, so the track is tied to no capture, while WebRTC builds the track
        // on that source.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        checkNotDisposed();
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id);
    }

    /**
     * Only blocks further create calls, while WebRTC frees the native factory.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }
}
