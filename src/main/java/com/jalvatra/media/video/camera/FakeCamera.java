/*
 * No-op IVippieCamera that never produces frames or calls a listener, and always reports not
 * recording and not front-facing.
 */
package com.jalvatra.media.video.camera;

public class FakeCamera implements IVippieCamera {

  @Override
  public void release() {
  }

  @Override
  public void setVippieCameraListener(IVippieCameraListener vippieCameraListener) {    
  }

  @Override
  public void startRecording() {
  }

  @Override
  public void stopRecording() {
  }

  @Override
  public boolean isRecording() {
    return false;
  }

  @Override
  public boolean isFrontCamera() {
    return false;
  }
}
