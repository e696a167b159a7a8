package unique.packagename.features.views;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoPlaysPausesSeeksAndClosesOnTap() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        Uri video = Uri.fromFile(new File(app.getCacheDir(), "video_48600100200.mp4"));
        VideoViewer viewer = Robolectric.buildActivity(VideoViewer.class, VideoViewer.newInstance(app, video)).setup().get();

        SurfaceView surface = (SurfaceView) viewer.findViewById(R.id.surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
        MediaPlayer player = player(viewer.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertTrue(player.isPlaying());

        ImageView play = (ImageView) viewer.findViewById(R.id.play);
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play_arrow, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_calling_toggle_hold, shadowOf(play.getDrawable()).getCreatedFromResId());

        AppCompatSeekBar seek = (AppCompatSeekBar) viewer.findViewById(R.id.seek_bar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 4000 && player.getCurrentPosition() < 5000);

        surface.performClick();
        assertTrue(viewer.isFinishing());
    }

    private static MediaPlayer player(Fragment fragment) throws Exception {
        Field field = SimpleVideoPlayerFragment.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        Object player = field.get(fragment);
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field media = type.getDeclaredField("mediaPlayer");
                media.setAccessible(true);
                return (MediaPlayer) media.get(player);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException("mediaPlayer");
    }
}
