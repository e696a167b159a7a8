/*
 * Exposes a media backend's audio and video handlers and a release step for both.
 */
package com.jalvatra.media;

import com.jalvatra.media.audio.backend.IAudioMediaBackend;
import com.jalvatra.media.video.backend.IVideoMediaBackend;

public interface IMediaBackend {
    IAudioMediaBackend getAudioMediaHandler();

    IVideoMediaBackend getVideoMediaHandler();

    void release();
}
