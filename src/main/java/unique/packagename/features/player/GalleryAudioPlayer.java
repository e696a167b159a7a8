/*
 * Plays one audio file at a time through a single MediaPlayer on the music stream and reports
 * progress to one registered listener. Loading a path prepares the player asynchronously and
 * starts playback once it is ready, and switching tracks pauses and resets the same player first.
 * Each tracking call schedules a single delayed tick, so continuous updates need the caller to
 * call it again from each tick; release must come last.
 */
package unique.packagename.features.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class GalleryAudioPlayer {

    private static final String TAG = "GalleryAudioPlayer";

    private MediaPlayer mPlayer;
    private IAudioProgressListener mProgressListener;

    private final static int AUDIO_PROGRESS_REFRESH_PERIOD = 100; // 0.1s
    /**
     * Created on the first tracking call and shared by every later tick; only release cancels it.
     */
    private Timer timer;

    /**
     * onProgressChanged runs on the timer's background thread, while onCompleteListener runs on
     * whichever thread asked for tracking.
     */
    interface IAudioProgressListener {
        public void onProgressChanged(MediaPlayer mediaPlayer);

        public void onCompleteListener(MediaPlayer mediaPlayer);
    }

    GalleryAudioPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void pause() {
        mPlayer.pause();
    }

    // progress is a percentage of the track's duration
    public void start(final int progress) {
        // For example, a 200000 ms track with progress 25 gives (200000 * 25) / 100 = 50000 ms.
        int milliseconds = (mPlayer.getDuration() * progress) / 100;
        mPlayer.seekTo(milliseconds);
        mPlayer.start();
    }

    void startNextAudio(String pathToAudio) {
        // Reset returns the player to its idle state, which MediaPlayer requires before a new data
        // source can be set.
        this.mPlayer.pause();
        this.mPlayer.reset();
        setDataSource(pathToAudio);
    }

    public void finish() {
        mPlayer.pause();
    }

    /**
     * Stops the progress ticks and frees the player; nothing may use this object afterwards.
     */
    void release() {
        if (timer != null) {
            timer.cancel();
        }
        mPlayer.release();
    }

    void setAudioProgressListener(IAudioProgressListener audioProgressListener) {
        mProgressListener = audioProgressListener;
    }

    /**
     * Each call schedules one tick 100 ms later, not a repeating one, and reinstalls the
     * completion callback; without a listener nothing happens.
     */
    void startAudioProgressTrackingAndSetOnCompleteListener() {
        if (mProgressListener != null) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   mProgressListener.onProgressChanged(mPlayer);
                               }
                           },
                    AUDIO_PROGRESS_REFRESH_PERIOD);
            mProgressListener.onCompleteListener(mPlayer);
        }
    }

    void setDataSource(String filePath) {
        try {
            mPlayer.setDataSource(filePath);
            // prepareAsync returns at once, so playback begins only in the prepared callback
            // below.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mPlayer.start();
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }
}
