/*
 * Declares the settings a video backend accepts (context, capture size and rate, render listener,
 * preview surface, network type, orientation, default camera), plus camera switching and release.
 */
package com.jalvatra.media.video.backend;

import android.content.Context;
import android.view.SurfaceView;

import com.jalvatra.media.video.renderer.IVideoRendererListener;

public interface IVideoMediaBackend {
  void setContext(Context context);
  void setVideoSettings(int width, int height, int fps, int bitrateKbps);
  void setVideoRenderListener(IVideoRendererListener videoRendererListener);
  void setCameraPreview(SurfaceView cameraPreview);
  void setInternetConnectionType(boolean isWiFi);
  void setDefaultDeviceOrientation(boolean isPortrait);
  void setDefaultCamera(boolean front);
  boolean isCameraSwitchAvailable();
  void switchCamera();

  void release();
}
