/*
 * Callbacks from a camera; VippieCamera calls onCapturedFrame from its preview callback with the
 * capture size and current rotation.
 */
package com.jalvatra.media.video.camera;

public interface IVippieCameraListener {

  public void onCapturedFrame(IVippieCamera camera, byte[] frame, int width, int height, int rotation);

  public void onCameraRecordingStarted(IVippieCamera camera);

  public void onCameraRecordingStopped(IVippieCamera camera);
}
