/*
 * Base media manager that owns one media backend, created from the application context at
 * construction, and listens to a SIP manager for its ready event. On ready it copies the Wi-Fi
 * state and the video settings into the backend's audio and video handlers; the other SIP manager
 * events are ignored. Render listener, camera preview and camera switching calls are forwarded to
 * the backend's video handler.
 */
package com.jalvatra.sip;

import android.view.SurfaceView;

import com.jalvatra.media.IMediaBackend;
import com.jalvatra.media.MediaBackendFactory;
import com.jalvatra.media.video.renderer.IVideoRendererListener;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public abstract class AbstractSipMediaManager implements ISipManager.SipManagerListener, ISipMediaManager {
	protected IMediaBackend mMediaBackend = null;

	public AbstractSipMediaManager() {
		mMediaBackend = MediaBackendFactory.createMediaBackend(VippieApplication.getContext());
	}

	public void onReady(ISipManager sipManager) {
		boolean internetConnectionActive = VippieApplication.isWifiConectionActive();
		mMediaBackend.getAudioMediaHandler().setInternetConnectionInfo(internetConnectionActive);

		Settings settings = VippieApplication.getSettings();
		// Only FRONT selects the front camera; DEFAULT and MAIN both pass false.
		boolean frontCamera = settings.getVideoCamera() == Settings.VideoCamera.FRONT;
		Settings.VideoSize videoSize = settings.getVideoSize();

		int videoFPS = settings.getVideoFPS();
		int videoBPS = settings.getVideoBPS();

		// Settings are read again on every ready event, so changes made in between take effect the
		// next time the SIP manager reports ready.
		mMediaBackend.getVideoMediaHandler().setVideoSettings(videoSize.width, videoSize.height, videoFPS, videoBPS);
		mMediaBackend.getVideoMediaHandler().setDefaultCamera(frontCamera);
		mMediaBackend.getVideoMediaHandler().setDefaultDeviceOrientation(true);

		mMediaBackend.getVideoMediaHandler().setInternetConnectionType(internetConnectionActive);

	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int previousStatus, String reason) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}

	@Override
	public void onOpen(ISipManager sipManager) {
	}
	
	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}	

	@Override
	public void setVideoRenderListener(IVideoRendererListener listener) {
		// With a null backend the call is dropped and a warning is logged instead of throwing.
		if (mMediaBackend != null) {
			mMediaBackend.getVideoMediaHandler().setVideoRenderListener(listener);
		} else {
			Log.w("AbstractSipMediaManager error setting VideoRendererListener, mMediaBackend is null");
		}
	}

	@Override
	public void setCameraPreview(SurfaceView surface) {
		if (mMediaBackend != null) {
			mMediaBackend.getVideoMediaHandler().setCameraPreview(surface);
		} else {
			Log.w("AbstractSipMediaManager error setting CameraPreview, mMediaBackend is null");
		}
	}

	@Override
	public void switchCamera() {
		mMediaBackend.getVideoMediaHandler().switchCamera();

	}

	@Override
	public boolean isCameraSwitchAvailable() {
		return mMediaBackend.getVideoMediaHandler().isCameraSwitchAvailable();
	}
}
