/*
 * Implements IMediaBackend with audio and video handlers that are anonymous classes whose methods
 * have empty bodies or return fixed values (0, false or null). The constructor hands the context
 * to both handlers. The getters return the same two instances on every call, and release()
 * releases both. All three public methods synchronize on the backend.
 */
package com.jalvatra.media;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.audio.AudioStreamStats;
import com.jalvatra.media.audio.backend.IAudioMediaBackend;
import com.jalvatra.media.video.backend.IVideoMediaBackend;
import com.jalvatra.media.video.renderer.IVideoRendererListener;

public class WebrtcMediaBackend implements IMediaBackend {
    IVideoMediaBackend mVideoMediaHandler;
    /**
     * A field initializer runs before the constructor body, so this handler already exists when
     * the constructor calls setContext on it.
     */
    IAudioMediaBackend mAudioMediaHandler = new IAudioMediaBackend() {
        @Override
        public void setContext(Context context) {
        }

        @Override
        public void setInternetConnectionInfo(boolean isInternetConnected) {
        }

        @Override
        public int setDtmfMode(boolean sendInband) {
            // Each int-returning setter in this handler returns 0 regardless of its argument.
            return 0;
        }

        @Override
        public int setEchoCancellation(boolean value) {
            return 0;
        }

        @Override
        public int setAutoGainControl(boolean value) {
            return 0;
        }

        @Override
        public int setNoiseSuppresion(boolean value) {
            return 0;
        }

        @Override
        public boolean isLoudspeakerOn() {
            return false;
        }

        @Override
        public int setCallMuted(int callIndex, boolean muted) {
            return 0;
        }

        @Override
        public AudioStreamStats getCallAudioStreamStatistics(int callIndex) {
            // Callers receive null rather than a statistics object.
            return null;
        }

        @Override
        public void release() {
        }
    };

    public WebrtcMediaBackend(Context context) {
        mAudioMediaHandler.setContext(context);
        // Created in the constructor, after the audio handler, so both handlers are present before
        // the backend is used.
        mVideoMediaHandler = new IVideoMediaBackend() {
            @Override
            public void setContext(Context context) {
            }

            @Override
            public void setInternetConnectionType(boolean wiFi) {
            }

            @Override
            public void setVideoSettings(int width, int height, int fps, int bitrate) {
            }

            @Override
            public void setVideoRenderListener(IVideoRendererListener listener) {
            }

            @Override
            public void setCameraPreview(SurfaceView localRenderer) {
            }

            @Override
            public void setDefaultDeviceOrientation(boolean flip) {
            }

            @Override
            public void setDefaultCamera(boolean frontCamera) {
            }

            @Override
            public void switchCamera() {
            }

            @Override
            public boolean isCameraSwitchAvailable() {
                // Reports that no camera switch is available.
                return false;
            }

            @Override
            public void release() {
            }
        };
        mVideoMediaHandler.setContext(context);
    }

    @Override
    public synchronized IAudioMediaBackend getAudioMediaHandler() {
        return mAudioMediaHandler;
    }

    @Override
    public synchronized IVideoMediaBackend getVideoMediaHandler() {
        return mVideoMediaHandler;
    }

    @Override
    public synchronized void release() {
        // Audio is released before video; neither field is cleared, so the getters still return
        // the same objects after release.
        mAudioMediaHandler.release();
        mVideoMediaHandler.release();
    }
}
