/*
 * Extends the audio player so that video frames render into a SurfaceView. Once the media player
 * is prepared, it resizes that view to the video's aspect ratio. withSurfaceView must be called
 * before preparation finishes, because the resize reads the stored view.
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class VideoPlayerVippieAuth extends AudioPlayerVippieAuth {

	private SurfaceView surfaceView;

	public VideoPlayerVippieAuth(Activity activity) {
		super(activity);
	}

	public VideoPlayerVippieAuth withSurfaceView(SurfaceView surfaceView) {
		mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
		this.surfaceView = surfaceView;
		return this;
	}

	@Override
	protected void onMpPrepared() {
		super.onMpPrepared();
		handleAspect();
	}

	private void handleAspect() {

		int svWidth = surfaceView.getWidth();
		int svHeight = surfaceView.getHeight();

		float mpWidth = mediaPlayer.getVideoWidth();
		float mpHeight = mediaPlayer.getVideoHeight();

		float mpAspect = mpWidth / mpHeight;

		// An int divided by a float gives float division. Example: a 1080x1920 surface and a
		// 1280x720 video give a widthRatio of 0.84 and a heightRatio of 2.67, so the else branch
		// sizes the view to 1080x607.
		float widthRatio = svWidth / mpWidth;
		float heightRatio = svHeight / mpHeight;

		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

		// fit the video into the surface keeping the video's aspect ratio
		if (widthRatio > heightRatio) {
			layoutParams.width = (int) (svHeight * mpAspect);
			layoutParams.height = svHeight;
		} else {
			layoutParams.width = svWidth;
			layoutParams.height = (int) (svWidth / mpAspect);
		}

		surfaceView.setLayoutParams(layoutParams);
	}
}
