/*
 * Package-private helper contract for camera discovery and setup: listing capabilities, picking
 * the closest match to a request, opening and configuring a Camera, computing rotations, and
 * creating an IVippieCamera on a preview.
 */
package com.jalvatra.media.video.camera;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

interface IVippieCameraUtils {
  List<VippieCameraCapability> getCameraCapabilities();

  Camera openCamera(VippieCameraCapability capability);

  void setupCameraParameters(Camera camera, VippieCameraCapability capability);

  int getCameraDisplayOrientation(int cameraId, int screenRotation);

  /**
   * VippieCamera passes its quantized device orientation (0, 90 or 270) and sends the result as
   * each frame's rotation.
   */
  int calculateImageRotation(int cameraId, int orientation);

  boolean isCameraSwitchAvailable();

  VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> cameraCapabilities, VippieCameraCapability requestedCapability);

  int getNumberOfCameras();

  IVippieCamera createCamera(SurfaceView cameraPreview, VippieCameraCapability captureCapability);
}
