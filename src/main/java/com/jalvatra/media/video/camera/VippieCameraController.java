/*
 * Turns start, stop and switch requests into camera work on a single-thread executor, so creating,
 * starting, stopping and releasing the IVippieCamera run in submission order off the caller's
 * thread. The synchronized public methods only choose a capability and queue tasks. Without a
 * preview surface, the controller registers with CameraPreviewHolder so capture starts once a
 * preview is provided and stops when it is disabled. Captured frames reach native code only when a
 * capturer handle was passed to the constructor.
 */
package com.jalvatra.media.video.camera;

import android.view.SurfaceView;

import com.jalvatra.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VippieCameraController implements CameraPreviewHolder.ICameraPreviewProviderListener, IVippieCameraListener {

  private IVippieCameraUtils mVippieCameraUtils;
  private IVippieCamera mVippieCamera;
  private List<VippieCameraCapability> mCameraCapabilities;

  private ExecutorService mExecutor;

  /**
   * Capability for the next camera creation. init seeds it with a front-facing 352x288, 10 fps
   * default; startCapture and switchCamera replace it with the best match.
   */
  private VippieCameraCapability mLastRequestedCapability;

  /**
   * Set by stopCapture and cleared by switchCamera; a queued switch checks it before registering
   * for a preview again.
   */
  private boolean mCaptureStopped = false;

  private boolean mHasNativeCapturer = false;
  /**
   * Native handle passed back with every frame; used only when mHasNativeCapturer is true.
   */
  private long mNativeCapturer;

  public VippieCameraController() {
    init();
  }

  public VippieCameraController(long nativeCapturer) {
    Log.v("VippieCameraController(): nativeCapturer:" + nativeCapturer);

    mNativeCapturer = nativeCapturer;
    mHasNativeCapturer = true;

    init();
  }

  private void init() {
    Log.v("VippieCameraController(): init()");

    mVippieCameraUtils = new VippieCameraUtils();
    mLastRequestedCapability = new VippieCameraCapability(-1, true, 352, 288, 10, 270);
    mCameraCapabilities = mVippieCameraUtils.getCameraCapabilities();

    // Only queued tasks call handleStartCamera and handleStopCamera, so mVippieCamera is only
    // touched on this one worker thread.
    mExecutor = Executors.newSingleThreadExecutor();
  }

  public synchronized void release() {
    Log.v("VippieCameraController(): release()");

    // stopCapture queues the stop before the cleanup task below, so the camera is released before
    // the utils are cleared.
    stopCapture();

    CameraPreviewHolder.getInstance().setCameraPreviewListener(null);

    if (mExecutor != null) {
      // Cleared on the executor so tasks queued before release still find them.
      mExecutor.execute(new Runnable() {
        @Override
        public void run() {
          mVippieCameraUtils = null;
          mLastRequestedCapability = null;
        }
      });
      // Tasks already queued still run after shutdown. The field is nulled, so release must be the
      // last call: later start, stop or switch calls dereference it.
      mExecutor.shutdown();
      mExecutor = null;
    }
  }

  public synchronized void startCapture(boolean isFront, int width, int height, int maxFramerate) {
    Log.v("VippieCameraController(): startCapture() useFront: " + isFront +
            " width: " + width +
            " height: " + height +
            " fps: " + maxFramerate);

    VippieCameraCapability requestedCapability = new VippieCameraCapability(-1, isFront, width, height, maxFramerate, -1);
    // The utils choose the closest supported mode, which the queued start task then reads.
    mLastRequestedCapability = mVippieCameraUtils.getBestMatchedCapability(mCameraCapabilities, requestedCapability);

    // With a preview present, the start is queued directly. Otherwise, registering replays the
    // absent preview as onCameraPreviewDisabled, which queues a stop, and the start follows once a
    // preview arrives.
    SurfaceView cameraPreview = CameraPreviewHolder.getInstance().getCameraPreview();
    if (cameraPreview != null) {
      mExecutor.execute(new Runnable() {
        @Override
        public void run() {
          handleStartCamera(cameraPreview);
        }
      });
    } else {
      // start camera capture on first preview
      CameraPreviewHolder.getInstance().setCameraPreviewListener(this);
    }
  }

  public synchronized void stopCapture() {
    Log.v("VippieCameraController(): stopCapture()");

    // Unregisters first so a later preview cannot restart the camera; the flag also keeps a
    // pending switch from registering again.
    CameraPreviewHolder.getInstance().setCameraPreviewListener(null);
    mCaptureStopped = true;

    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        handleStopCamera();
      }
    });
  }

  public synchronized void switchCamera() {
    Log.v("VippieCameraController(): switchCamera()");
    // Lets the queued switch register for a preview, unless stopCapture runs before the switch
    // checks the flag.
    mCaptureStopped = false;

    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Exceptions are swallowed, so a failure after handleStopCamera leaves no camera running.
        try {
          // The old camera is stopped and released on the worker before the other one is created.
          handleStopCamera();

          // The closest capability for the other facing is looked up with a copy of the last
          // request, so a shared list entry keeps its own facing.
          synchronized (VippieCameraController.this) {
            VippieCameraCapability last = mLastRequestedCapability;
            VippieCameraCapability requestedCapability = new VippieCameraCapability(-1, !last.isFront, last.width, last.height, last.maxFPS, last.orientation);
            mLastRequestedCapability = mVippieCameraUtils.getBestMatchedCapability(mCameraCapabilities, requestedCapability);
          }

          SurfaceView cameraPreview = CameraPreviewHolder.getInstance().getCameraPreview();
          if (cameraPreview != null) {
            handleStartCamera(cameraPreview);
          } else {
          // start camera capture on first preview, unless capture was stopped after this switch
            synchronized (VippieCameraController.this) {
              if (!mCaptureStopped) {
                CameraPreviewHolder.getInstance().setCameraPreviewListener(VippieCameraController.this);
              }
            }
          }
        } catch (Exception ex) {
        }
      }
    });
  }

  /**
   * Does nothing while a camera exists, so repeated preview callbacks or start requests never open
   * a second camera.
   */
  protected void handleStartCamera(SurfaceView cameraPreview) {
    if (mVippieCamera == null) {
      mVippieCamera = mVippieCameraUtils.createCamera(cameraPreview, mLastRequestedCapability);
      mVippieCamera.setVippieCameraListener(this);
      mVippieCamera.startRecording();
    }
  }

  private void handleStopCamera() {
    if (mVippieCamera != null) {
      // VippieCamera.release also stops, so its second stop finds mStarted false and does nothing.
      mVippieCamera.stopRecording();
      mVippieCamera.release();
      mVippieCamera = null;
    }
  }

  public synchronized boolean isCameraSwitchAvailable() {
    Log.v("VippieCameraController(): isCameraSwitchAvailable: " + mVippieCameraUtils.isCameraSwitchAvailable());
    return mVippieCameraUtils.isCameraSwitchAvailable();
  }

  @Override
  public void onCapturedFrame(IVippieCamera camera, byte[] frame, int width, int height, int rotation) {
    // Runs on the camera's preview callback thread and passes the full array length as capacity.
    // Without a native handle the frame is dropped.
    if (mHasNativeCapturer) {
      ProvideCameraFrame(frame, frame.length, width, height, rotation, mNativeCapturer);
    }
  }

  @Override
  public void onCameraRecordingStarted(IVippieCamera camera) {
  }

  @Override
  public void onCameraRecordingStopped(IVippieCamera camera) {
  }

  @Override
  public void onCameraPreviewProvided(final SurfaceView cameraPreview) {
    Log.v("VippieCameraController: onCameraPreviewProvided() preview: " + cameraPreview);
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        handleStartCamera(cameraPreview);
      }
    });
  }

  @Override
  public void onCameraPreviewDisabled() {
    Log.v("VippieCameraController(): onCameraPreviewDisabled()");

    // Stops and releases the camera; a later preview restarts it only while this controller is
    // still the registered listener.
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        handleStopCamera();
      }
    });
  }

  /**
   * Native entry that receives the frame bytes, their length, size, rotation and the constructor's
   * capturer handle.
   */
  private native void ProvideCameraFrame(byte[] implBuffer, int capacity, int width, int height, int rotation, long nativeCapturer);
}
