package com.jalvatra.media.video.camera;

/**
 * Mutable description of one camera mode. Requests built by VippieCameraController use -1 as the
 * camera id, and startCapture also uses -1 for orientation.
 */
public class VippieCameraCapability {
  public int cameraId;
  public boolean isFront;
  public int width;
  public int height;
  public int maxFPS;
  public int orientation;

  public VippieCameraCapability(int cameraId, boolean isFront, int width, int height, int maxFPS, int orientation) {
    this.cameraId = cameraId;

    this.isFront = isFront;
    this.width = width;
    this.height = height;
    this.maxFPS = maxFPS;
    this.orientation = orientation;
  }
}
