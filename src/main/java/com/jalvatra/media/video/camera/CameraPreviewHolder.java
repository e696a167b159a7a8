/*
 * Process-wide holder that passes the current preview SurfaceView to a single listener. Both
 * setters report the current state to the listener: a non-null preview as provided, and null as
 * disabled. A listener registered after the preview therefore gets it at once, and registering
 * null removes the listener without a callback.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

public class CameraPreviewHolder {

  public interface ICameraPreviewProviderListener {
    void onCameraPreviewProvided(SurfaceView cameraPreview);

    void onCameraPreviewDisabled();
  }

  private static CameraPreviewHolder sInstance = null;

  protected ICameraPreviewProviderListener mCameraPreviewListener = null;
  protected SurfaceView mLocalCameraPreview = null;
  
  /**
   * Lazily created under the class lock, so concurrent first calls all get the same instance.
   */
  public static synchronized CameraPreviewHolder getInstance() {
    if (sInstance == null) {
      sInstance = new CameraPreviewHolder();
    }
    return sInstance;
  }

  public void setCameraPreview(SurfaceView cameraPreview) {
    mLocalCameraPreview = cameraPreview;
    if (mCameraPreviewListener != null) {
      if (mLocalCameraPreview != null) {
        mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
      } else {
        mCameraPreviewListener.onCameraPreviewDisabled();
      }
    }
  }

  public SurfaceView getCameraPreview() {
    return mLocalCameraPreview;
  }

  /**
   * Replaces any earlier listener without notifying it, then replays the current state. With no
   * preview yet, the new listener gets onCameraPreviewDisabled straight away.
   */
  public void setCameraPreviewListener(ICameraPreviewProviderListener cameraPreviewListener) {
    mCameraPreviewListener = cameraPreviewListener;
    if (mCameraPreviewListener != null) {
      if (mLocalCameraPreview != null) {
        mCameraPreviewListener.onCameraPreviewProvided(mLocalCameraPreview);
      } else {
        mCameraPreviewListener.onCameraPreviewDisabled();
      }
    }
  }
}
