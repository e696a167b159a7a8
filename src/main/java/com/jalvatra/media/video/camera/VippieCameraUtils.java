/*
 * Wraps the android.hardware.Camera API to choose which camera to open, set up its preview, list
 * what each camera supports and compute rotation angles. createCamera returns a VippieCamera that
 * is handed this object when at least one camera exists, and a FakeCamera otherwise.
 * getCameraCapabilities opens each camera in turn to list its size and frame-rate pairs, and
 * getBestMatchedCapability picks one of them for a requested capability. openCamera resolves the
 * camera index and writes it back into the capability, and setupCameraParameters applies that
 * capability's size and rate to an opened Camera. The rotation methods combine each camera's
 * sensor orientation with the tablet and horizontal-preview settings.
 */
package com.jalvatra.media.video.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;

public class VippieCameraUtils implements IVippieCameraUtils {
	
	/**
	 * Read once in the constructor, so later changes to the setting are not seen; only
	 * calculateImageRotation uses it, to shift front-camera rotation by 180 degrees.
	 */
	private boolean	isTablet;
	
	public VippieCameraUtils() {
		isTablet = VippieApplication.getSettings().isVideoTabletFixEnabled();
		Log.i("VippieCameraApiL9: isTablet: " + isTablet);
	}
	
	/**
	* Create camera object.
	* 
	* @param videoView view used for the preview
	* @param cameraCapability requested camera capability
	* @return {@link VippieCamera} instance, or {@link FakeCamera} when the device has no camera.
	*/
	@Override
	public IVippieCamera createCamera(SurfaceView videoView, VippieCameraCapability cameraCapability) {
		if (getNumberOfCameras() > 0) {
			return new VippieCamera(videoView, this, cameraCapability);
		}
		return new FakeCamera();
	}
	
	/**
	 * Reads the current parameters, changes only format, size and frame rate, and writes them back
	 * in one setParameters call, so the capability should hold values the camera reports as
	 * supported.
	 */
	public void setupCameraParameters(Camera camera, VippieCameraCapability cameraCapability) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFormat(getPixelFormat());
		parameters.setPreviewSize(cameraCapability.width, cameraCapability.height);
		parameters.setPreviewFrameRate(cameraCapability.maxFPS);
		camera.setParameters(parameters);
	}

	@Override
	public Camera openCamera(VippieCameraCapability cameraCapability) {
		int newCameraId = findCameraIndex(cameraCapability.isFront);
		// The capability is updated in place, so later rotation calls made with its cameraId refer
		// to the camera actually opened.
		if (newCameraId != cameraCapability.cameraId) {
			cameraCapability.cameraId = newCameraId;
		}
		return Camera.open(newCameraId);
	}
	
	/**
	 * Returns 0 unless isFront is set; a front search stops at the lowest front-facing index, e.g.
	 * cameras [back, front, front] give 1, and no front camera still gives 0.
	 */
	private int findCameraIndex(boolean isFront) {
		int index = 0;
		if (isFront) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int count = Camera.getNumberOfCameras();
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	@Override
	public boolean isCameraSwitchAvailable() {
		return Camera.getNumberOfCameras() > 1;
	}
	
	@Override
	public int getCameraDisplayOrientation(int cameraId, int rotation) {
		android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;

		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		
		int result;
		// Front previews are mirrored, so the sum is taken away from 360; e.g. sensor 270 at
		// ROTATION_90 gives (270+90)%360 = 0 and then 0, or 180 when the horizontal fix adds 180.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if (VippieApplication.getSettings().isPreviewHorizontalFixEnabled()) {
				degrees += 180;
			}
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// Rear camera: e.g. sensor 90 at ROTATION_270 gives (90-270+360)%360 = 180; adding 360
			// keeps the left side non-negative.
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Return number of cameras.
	 * @return int
	 */
	@Override
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	/*
	 * Get image rotation depending on device orientation.
	 * 
	 * @return int
	 */
	@Override
	public int calculateImageRotation(int cameraId, int currentRotation) {
		// Unlike getCameraDisplayOrientation, currentRotation is used directly as degrees and is
		// not mapped from a Surface constant.
		android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = info.orientation - currentRotation;
			if (isTablet) {
				result -= 180;
			}
			// Java's % keeps the sign, so abs folds the value into 0..359; e.g. sensor 90 and
			// rotation 270 give -180 and then 180, or on a tablet -360 and then 0.
			result = Math.abs(result % 360);
			if (VippieApplication.getSettings().isPreviewHorizontalFixEnabled()) {
				result -= 180;
				result = result % 360;
			}
		} else {
			result = (info.orientation + currentRotation + 360) % 360;
		}

		return result;
	}

	protected int getPixelFormat() {
		return ImageFormat.NV21;
	}
	
	@Override
	public ArrayList<VippieCameraCapability> getCameraCapabilities() {
		ArrayList<VippieCameraCapability> cameraCapabilities = new ArrayList<VippieCameraCapability>();
		
		try {

			int numberOfCameras = getNumberOfCameras();
	
			for (int index = 0; index < numberOfCameras; index++) {
	
				Camera.CameraInfo info = new Camera.CameraInfo();
	
				Camera.getCameraInfo(index, info);
	
				boolean isFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				// Each camera is opened to read its parameters; if an open or query throws, the
				// catch below ends the whole loop, so later cameras are not listed either.
				Camera camera = Camera.open(index);
				android.hardware.Camera.Parameters config = camera.getParameters();
				List<Camera.Size> availableSizes = config.getSupportedPreviewSizes();
				if (availableSizes != null) {
					ArrayList<VippieCameraCapability> capabilities = new ArrayList<VippieCameraCapability>();
					for (Camera.Size size : availableSizes) {
						capabilities.add(new VippieCameraCapability(index, isFront, size.width, size.height, 10, info.orientation));
					}
					List<Integer> availableFPS = config.getSupportedPreviewFrameRates();
					if (availableFPS != null) {
						// One entry per size and frame-rate pair, e.g. 2 sizes and 3 rates give 6
						// entries, all sharing this camera's index, facing and orientation; the
						// placeholder rate of 10 survives only when no rate list exists.
						for (VippieCameraCapability cameraCapability : capabilities) {
							for (Integer fps : availableFPS) {
								VippieCameraCapability newCameraCapability = new VippieCameraCapability(index, isFront, 
										cameraCapability.width, cameraCapability.height, fps, cameraCapability.orientation);
								cameraCapabilities.add(newCameraCapability);
							}
						}
					} else {
						cameraCapabilities.addAll(capabilities);
					}
				}
				camera.release();
			}
		} catch (Exception e) {
			// failures while querying cameras are ignored; what was collected so far is returned
		}
		
		return cameraCapabilities;
	}
	
	@Override
	public VippieCameraCapability getBestMatchedCapability(List<VippieCameraCapability> availableCapabilities, VippieCameraCapability desiredCapability) {
		// A null list returns the request itself; an empty list, or one with no camera of the
		// requested facing, does the same through matchedCapability.
		if (availableCapabilities == null) {
			return desiredCapability;
		}
		
		int count = availableCapabilities.size();
		VippieCameraCapability matchedCapability = desiredCapability;
		int diffIndex = -1;
		// The cache starts at 0x0 and 0 fps, so its first differences are the negated desired
		// values, e.g. -480 for a desired height of 480, which lets any same-facing candidate of
		// nonzero height replace it.
		int minWidth = 0;
		int minHeight = 0;
		int maxFps = 0;
		// E.g. desired 640x480 at 15 fps with candidates 320x240, 640x480 and 1280x720: 320x240
		// replaces the starting cache, 640x480 replaces it because a height difference of 0 beats
		// -240, and 1280x720 is skipped because 240 lies farther above than 0.
		for (int i = 0; i < count; i++ ) {
			VippieCameraCapability capability = availableCapabilities.get(i);
			
			if (capability.isFront == desiredCapability.isFront) {
				int diffWidth = capability.width - desiredCapability.width;
				int diffHeight = capability.height - desiredCapability.height;
				int diffFPS = capability.maxFPS - desiredCapability.maxFPS;
				
				int cachedDiffWidth = minWidth - desiredCapability.width;
				int cachedDiffHeight = minHeight - desiredCapability.height;
				int cachedDiffFPS = maxFps - desiredCapability.maxFPS;
				
				// A height is accepted when it is at or above the desired one and no farther above
				// than the cached one is from it, or when the cached height is below the desired
				// one and this height is not lower.
				boolean replace = false;

				//compare by heights
				if ( (diffHeight >= 0 && diffHeight <= Math.abs(cachedDiffHeight)) || 
						(cachedDiffHeight < 0 && diffHeight >= cachedDiffHeight) ){
					// A different accepted height replaces the cache; an equal one falls through
					// to the same rule applied to widths.
					if (diffHeight != cachedDiffHeight) {
						replace = true;
					} else if ((diffWidth >= 0 && diffWidth <= Math.abs(cachedDiffWidth) || 
							(cachedDiffWidth < 0 && diffWidth >= cachedDiffWidth) ) ){
						if (diffWidth != cachedDiffWidth) {
							replace = true;
						} else if (diffWidth == cachedDiffWidth && diffHeight == cachedDiffHeight) {
							if ((diffFPS >= 0 && diffFPS <= cachedDiffFPS) || (cachedDiffFPS < 0 && diffFPS >= cachedDiffFPS) ) {
								// With equal size, a different frame rate replaces the cache only
								// when the cached rate is below the desired one.
								if (cachedDiffFPS != diffFPS && cachedDiffFPS < 0) {
									replace = true;
								} else if (capability.height == desiredCapability.height && capability.width == desiredCapability.width && 
										capability.maxFPS >= desiredCapability.maxFPS)
								{
									// exact size match: take this index but keep the cached values
									diffIndex = i;
								}
							}
						}
					}
				}
				
				if (replace) {
					diffIndex = i;
					minHeight = capability.height;
					minWidth = capability.width;
					maxFps = capability.maxFPS;
				}
			}
		}
		
		if (diffIndex >= 0) {
			matchedCapability = availableCapabilities.get(diffIndex);
		}
		return matchedCapability;
	}
}
