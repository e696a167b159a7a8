/*
 * Camera contract: attach a listener, start and stop capture, query recording state and facing,
 * then release.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCamera {
  void setVippieCameraListener(IVippieCameraListener vippieCameraListener);

  void startRecording();

  void stopRecording();

  boolean isRecording();

  boolean isFrontCamera();

  void release();
}
