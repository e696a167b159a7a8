/*
 * Drives one android.hardware.Camera for a preview SurfaceView. The constructor registers for
 * surface callbacks and opens the camera. startRecording configures it and runs a buffered preview
 * whose frames go to the listener, with a rotation kept current by an orientation sensor;
 * stopRecording and release undo this. mLock guards start, stop, listener changes and state
 * queries, while surface callbacks synchronize on the object itself. The context must be an
 * Activity, since screen rotation is read through its WindowManager.
 */
package com.jalvatra.media.video.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.jalvatra.util.Log;

/**
 * Wrapper around the native camera implementation
 */

public class VippieCamera implements SurfaceHolder.Callback, IVippieCamera {
  protected Camera mCamera;

  protected SurfaceView mCameraPreview;
  protected Context mContext;

  private IVippieCameraUtils mVippieCameraUtils;

  protected VippieCameraCapability mCameraCapability;

  private IVippieCameraListener mVippieCameraListener;

  /**
   * Screen rotation in degrees detected at open.
   */
  private int mDefaultRotation = 0;
  /**
   * Display orientation applied to the camera in startRecording.
   */
  private int mDefaultCameraRotation = 0;

  /**
   * Rotation sent with every frame; set at open, then recomputed in startRecording and on each
   * orientation band change.
   */
  private int mCameraRotation = 0;
  /**
   * Quantized device orientation; it only ever holds 0, 90 or 270 and starts at 0.
   */
  private int mOrientation = 0;
  /**
   * Size of each callback buffer, computed from the capability in startRecording.
   */
  private int mBufferSize;
  /**
   * True from a successful startRecording until stopRecording; the preview callback checks it
   * before forwarding frames.
   */
  private boolean mStarted;

  private OrientationEventListener mOrientationEventListener;

  private final Object mLock = new Object();

  /**
   * Registers the surface callback before opening, so surface creation and destruction reach this
   * camera. A failed open leaves mCamera null.
   */
  protected VippieCamera(SurfaceView cameraPreview, IVippieCameraUtils vippieCameraUtils, VippieCameraCapability cameraCapability) {
    mCameraPreview = cameraPreview;
    mContext = cameraPreview.getContext();
    mCameraCapability = cameraCapability;
    mVippieCameraUtils = vippieCameraUtils;
    mCameraPreview.getHolder().addCallback(this);
    open();
  }

  protected void open() {
    // Every exception here is swallowed, including a non-Activity context. In that case mCamera
    // stays null, and the surface callbacks then return early.
    try {
      Log.v("VippieCamera: open()");

      mDefaultRotation = detectDefaultScreenRotation();
      // Negated screen rotation modulo 360: 90 gives (-90 + 360) % 360 = 270, and 0 gives 0.
      mCameraRotation = (-mDefaultRotation + 360) % 360;

      mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
        @Override
        public void onOrientationChanged(int orientation) {
          // Sensor degrees are quantized with hysteresis. Readings above 345 or below 15 give 0,
          // 76 to 104 give 90, and 256 to 284 give 270. The gaps keep the current value, so 60
          // after 90 stays 90, and 180 is never chosen.
          int newOrientation = mOrientation;
          // Negative values mean the orientation is unknown, for example a device lying flat, and
          // are ignored.
          if (orientation < 0)
            return;
          // orientation can be between [0, 360)); the angles representing its degree of rotation
          // away from the top edge of the screen.
          if ((orientation <= 345) && (orientation >= 15)) {
            // From 76 to 104 switch to orientation 90
            if ((orientation > 75) && (orientation < 105)) {
              newOrientation = 90;
            }
            // From 256 to 284 switch to orientation 270
            else if ((orientation > 255) && (orientation < 285)) {
              newOrientation = 270;
            }
            // Anywhere else in between keep the current orientation
          }
          // Above 345 or below 15 switch to orientation 0
          else {
            newOrientation = 0;
          }

          // The frame rotation is recomputed only when the band changes.
          if (newOrientation != mOrientation) {
            mOrientation = newOrientation;

            // new camera rotation
            mCameraRotation = mVippieCameraUtils.calculateImageRotation(mCameraCapability.cameraId, mOrientation);
          }
        }
      };
      // Without an orientation sensor the listener stays disabled and mOrientation remains 0.
      if (mOrientationEventListener.canDetectOrientation()) {
        mOrientationEventListener.enable();
      }

      mCamera = mVippieCameraUtils.openCamera(mCameraCapability);
    } catch (Exception ex) {
    }
  }

  @Override
  public void release() {
    Log.v("VippieCamera: release()");

    // Stopping first clears the preview callbacks and notifies the listener before its reference
    // is dropped below.
    stopRecording();

    if (mOrientationEventListener != null) {
      mOrientationEventListener.disable();
      mOrientationEventListener = null;
    }

    // Unregisters so surface callbacks no longer touch the released camera. With the preview
    // reference gone, the object cannot be reused after release.
    mCameraPreview.getHolder().removeCallback(this);
    mCameraPreview = null;

    if (mCamera != null) {
      mCamera.release();
      mCamera = null;
    }

    mVippieCameraListener = null;
  }

  private int detectDefaultScreenRotation() {
    Log.v("VippieCamera: detectDefaultScreenRotation()");
    // The cast throws unless mContext is an Activity.
    WindowManager wm = ((Activity) mContext).getWindowManager();
    Display display = wm.getDefaultDisplay();
    int rotation = display.getRotation();
    switch (rotation) {
      case Surface.ROTATION_0:
        return 0;
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
    }
    // Fallback for any value other than the four Surface rotations.
    return 0;
  }

  @Override
  public void setVippieCameraListener(IVippieCameraListener vippieCameraListener) {
    synchronized (mLock) {
      Log.v("VippieCamera: setVippieCameraListener(): " + vippieCameraListener);
      mVippieCameraListener = vippieCameraListener;
    }
  }

  @Override
  public void startRecording() {
    synchronized (mLock) {
      Log.v("VippieCamera: startRecording(), started: " + mStarted);

      // A second call while started does nothing.
      if (mStarted) {
        return;
      }

      try {
        // The camera's display orientation follows the current screen rotation, while the frame
        // rotation follows the sensor-derived mOrientation.
        mVippieCameraUtils.setupCameraParameters(mCamera, mCameraCapability);

        WindowManager wm = ((Activity) mContext).getWindowManager();
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        mDefaultCameraRotation = mVippieCameraUtils.getCameraDisplayOrientation(mCameraCapability.cameraId, rotation);
        mCameraRotation = mVippieCameraUtils.calculateImageRotation(mCameraCapability.cameraId, mOrientation);

        mCamera.setDisplayOrientation(mDefaultCameraRotation);

        // At 12 bits per pixel, 352x288 gives 352 * 288 * 12 / 8 = 152064 bytes.
        mBufferSize = mCameraCapability.width * mCameraCapability.height * 12 / 8; // 12 bits per pixel
        // Three buffers circulate so the camera can fill one while others are in use; the camera
        // drops frames that arrive while no buffer is queued.
        mCamera.addCallbackBuffer(new byte[mBufferSize]);
        mCamera.addCallbackBuffer(new byte[mBufferSize]);
        mCamera.addCallbackBuffer(new byte[mBufferSize]);

        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
          @Override
          public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are forwarded synchronously on the camera's callback thread. Listener
            // exceptions are only logged, so the buffer below is still returned.
            if (mStarted) {
              try {
                mVippieCameraListener.onCapturedFrame(VippieCamera.this, data, mCameraCapability.width, mCameraCapability.height, mCameraRotation);
              } catch (Exception ex) {
                Log.v(ex);
              }
            }
            // Return the byte buffer
            mCamera.addCallbackBuffer(data);
          }
        });

        // Make sure we have a surface to preview on
        mCamera.setPreviewDisplay(mCameraPreview.getHolder());
        mCamera.startPreview();

        // Set only after the preview starts; an exception above leaves it false, so a later call
        // tries again.
        mStarted = true;

        mVippieCameraListener.onCameraRecordingStarted(this);
      } catch (Exception ex) {
        Log.v(ex);
      }
    }
  }

  @Override
  public void stopRecording() {
    synchronized (mLock) {
      try {
        Log.v("VippieCamera: stopRecording(), started: " + mStarted);
        if (mStarted) {
          // Clearing the callbacks stops frames from reaching the listener.
          mCamera.stopPreview();
          mCamera.setErrorCallback(null);
          mCamera.setPreviewCallback(null);
          mCamera.setPreviewCallbackWithBuffer(null);
          mStarted = false;

          mVippieCameraListener.onCameraRecordingStopped(this);
        }
      } catch (Exception ex) {
      }
    }
  }


  @Override
  public boolean isRecording() {
    synchronized (mLock) {
      Log.v("VippieCamera: isRecording(): " + mStarted);
      return mStarted;
    }
  }

  @Override
  public boolean isFrontCamera() {
    Log.v("VippieCamera: isFrontCamera(): " + mCameraCapability.isFront);
    return mCameraCapability.isFront;
  }

  @Override
  public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Size and format changes are only logged; the capture size stays as configured.
    Log.v("VippieCamera: surfaceChanged ignored: " + format + ": " + width + "x" + height);
  }

  @Override
  public synchronized void surfaceCreated(SurfaceHolder holder) {
    Log.v("VippieCamera: surfaceCreated");

    if (mCamera == null) {
      return;
    }
    try {
      // Reattaches the preview when the surface is recreated.
      mCamera.setPreviewDisplay(holder);
    } catch (Exception ex) {
    }
  }

  @Override
  public synchronized void surfaceDestroyed(SurfaceHolder holder) {
    Log.v("VippieCamera: surfaceDestroyed");

    if (mCamera == null) {
      return;
    }
    try {
      // Detaches the destroyed surface from the camera.
      mCamera.setPreviewDisplay(null);
    } catch (Exception ex) {
    }
  }
}
