/*
 * Plays authenticated video by reusing the audio player flow and rendering into a SurfaceView.
 * Once the media is prepared, the view's layout size is changed to keep the video's aspect ratio
 * within the view's current bounds.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

@Deprecated
public class VideoPlayerVippieAuth extends AudioPlayerVippieAuth {

    public VideoPlayerVippieAuth(Activity activity) {
        super(activity);
    }

    private SurfaceView surfaceView;

    /**
     * Reads the holder's Surface at call time. This must be called before preparation, because
     * handleAspect reads surfaceView.
     */
    public VideoPlayerVippieAuth withSurfaceView(SurfaceView sv) {
        mediaPlayer.setSurface(sv.getHolder().getSurface());
        surfaceView = sv;
        return this;
    }

    @Override
    protected void onMpPrepared() {
        super.onMpPrepared();
        handleAspect();
    }

    /**
     * For a 1080x1920 view and a 1280x720 video, 0.84 is not greater than 2.67, so the width stays
     * 1080 and the height becomes 1080/1.78, about 607. For a 1920x1080 view and a 640x480 video,
     * 3.0 is greater than 2.25, so the height stays 1080 and the width becomes 1440.
     */
    private void handleAspect() {
        int viewW = surfaceView.getWidth();
        int viewH = surfaceView.getHeight();
        float vidW = mediaPlayer.getVideoWidth();
        float vidH = mediaPlayer.getVideoHeight();

        float vidRatio = vidW / vidH;
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        if (viewW / vidW > viewH / vidH) {
            lp.width = (int) (viewH * vidRatio);
            lp.height = viewH;
        } else {
            lp.width = viewW;
            lp.height = (int) (viewW / vidRatio);
        }
        surfaceView.setLayoutParams(lp);
    }
}
