/*
 * Shares one MediaPlayer among the audio rows of a list. It remembers which message id is loaded
 * (currentlyPlayingId, -1 before any load) and keeps saved positions per message id in
 * pausedPositionsMap, so rows can show progress and resume where they stopped.
 * performAudioPlayerActions handles play/pause and switching, and moveToPosition handles seeking.
 * Both reset and asynchronously prepare the player when another message is chosen, and leave an
 * OnPreparedListener that decides whether to seek, start or both. Progress goes to a single
 * IAudioProgressListener through one-shot Timer tasks, and destroy releases the player.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;

class AudioEntryCache implements IEntryCache {
    private static final String TAG = "AudioEntryCache";

    /**
     * Delay in milliseconds of each one-shot progress tick.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;

    /**
     * Keyed by message id; written when pausing, when switching to another message and when
     * seeking, and read by getProgress and on resume.
     */
    private LongSparseArray<Entry> pausedPositionsMap;
    private long currentlyPlayingId;

    /**
     * Created lazily on the first tracking call and set back to null when cancelled, so the next
     * call creates a new one.
     */
    private Timer timer;
    private MediaPlayer mediaPlayer;
    /**
     * Volatile because the Timer thread reads it while the UI thread replaces or clears it.
     */
    private volatile IAudioProgressListener mProgressListener;
    /**
     * Single id waiting to auto-play after its download; -1 means none, so only one message can
     * wait at a time.
     */
    private long playAfterProcessingFinishedId = -1;

    AudioEntryCache() {
        pausedPositionsMap = new LongSparseArray<Entry>();
        currentlyPlayingId = -1;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * The listener is cleared first so a tick already queued finds null. Every other method
     * dereferences mediaPlayer, so the cache must not be used after destroy.
     */
    @Override
    public void destroy() {

        mProgressListener = null;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The outgoing listener gets onPause before being replaced, so its row can update its button.
     */
    void setAudioProgressListener(IAudioProgressListener listener) {
        if (mProgressListener != null) {
            mProgressListener.onPause(mediaPlayer);
        }
        mProgressListener = listener;

    }

    /**
     * schedule with a single delay runs the task once. Continuous updates depend on the listener
     * calling this again, and each call also re-runs onCompleteListener. With no listener it does
     * nothing.
     */
    void startAudioProgressTracking() {
        if (mProgressListener != null) {
            if (timer == null) {
                timer = new Timer();
            }

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Copied to a local because the field can become null between the check and
                    // the call.
                    IAudioProgressListener listener = mProgressListener;
                    if (listener != null) {
                        listener.onProgressChanged(mediaPlayer);
                    }
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);

            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    /**
     * There are four cases. If the player is playing this id, it pauses and saves the position. If
     * it is playing another id, it saves that position, loads this one and resumes at any saved
     * position, otherwise from 0. If nothing was ever loaded, it loads and starts. If the player
     * is paused on this id, it resumes; if paused on another id, it loads this one and resumes as
     * above.
     */
    void performAudioPlayerActions(final long id, @NonNull final Uri uri, @NonNull final Context context, final AudioAttachmentEventEntry.ViewHolder viewHolder) {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            } else {
                // Saved under the id being left, before reset discards the player state, so that
                // row can still show its progress.
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                mediaPlayer.reset();
                if (setDataSource(context, id, uri)) {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
                } else {
                    startAfterPrepareMediaPlayer(viewHolder);
                }
            }
            // The clicked row shows play right away; when switching, the prepared listener later
            // replaces it with the stop icon once playback starts.
            viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);

        } else if (currentlyPlayingId < 0) {
            //dont seek to, just start
            if (setDataSource(context, id, uri)) {
                startAfterPrepareMediaPlayer(viewHolder);
                mediaPlayer.prepareAsync();
            }

        } else if (id == currentlyPlayingId) {
            mediaPlayer.start();
            viewHolder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);

        } else {
            mediaPlayer.reset();
            if (setDataSource(context, id, uri)) {
                mediaPlayer.prepareAsync();
            }

            if (pausedPositionsMap.get(id) != null) {
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, viewHolder);
            } else {
                startAfterPrepareMediaPlayer(viewHolder);
            }
        }
        // Completion drops the saved position for this id and stops tracking only when such an
        // entry exists.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (pausedPositionsMap.get(id) != null) {
                    pausedPositionsMap.remove(id);

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * prcnt is the seek bar value 0..100. Example: 40 % of a 50000 ms clip seeks to 20000 ms. The
     * stored duration is used when the player has none yet or holds another message.
     */
    void moveToPosition(final long id, @NonNull final Uri uri, @NonNull final Context context, final int prcnt, final int duration, final AudioAttachmentEventEntry.ViewHolder holder) {

        // prcnt * duration stays within int for durations up to 21474836 ms; a stored duration of
        // 0 gives a target of 0.
        final int seekPostions = (id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) ?  prcnt * duration / 100 : mediaPlayer.getDuration() * prcnt / 100;
        // Only a loaded message can be seeked at once; other messages get the target through a
        // saved entry and a prepared listener.
        if (id == currentlyPlayingId) {
            mediaPlayer.seekTo(seekPostions);
        }

        // If the player is running and this message is loaded, the target is recorded. If another
        // message is playing, its position is saved, and this one is loaded and started at the
        // target. When the player is not running, only the position changes and playback does not
        // start.
        if (mediaPlayer.isPlaying()) {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, seekPostions, mediaPlayer.getDuration()));
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
            } else {
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(uri, seekPostions, duration));
                mediaPlayer.reset();
                if (setDataSource(context, id, uri)) {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, holder);
                } else {
                    startAfterPrepareMediaPlayer(holder);
                }
            }
        } else {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, seekPostions, mediaPlayer.getDuration()));
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                pausedPositionsMap.put(id, new Entry(uri, seekPostions, duration));
                mediaPlayer.reset();
                if (setDataSource(context, id, uri)) {
                    mediaPlayer.prepareAsync();
                }

                if (pausedPositionsMap.get(id) != null) {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    boolean isCurrentlyPlayingId(long id) {
        return id == currentlyPlayingId;
    }

    /**
     * A saved entry wins over the live player; for example 20000 of 50000 ms gives 40.0. A zero
     * duration gives NaN or Infinity from float division rather than an exception. Messages that
     * are neither saved nor loaded report 0.
     */
    float getProgress(long id) {

        Entry entry = pausedPositionsMap.get(id);
        if (entry != null) {
            return (float)entry.position / entry.duration * 100;
        }


        if (id == currentlyPlayingId) {
            return (float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100;
        }

        return 0;
    }

    /**
     * Records id as current before loading, so the id changes even if setDataSource fails; a
     * failure is logged and returns false, and the player is then not prepared.
     */
    private boolean setDataSource(final Context context, final long currentlyPlayingId, Uri data) {
        this.currentlyPlayingId = currentlyPlayingId;

        try {
            mediaPlayer.setDataSource(context, data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e);
            return false;
        }
    }

    /**
     * Each of the three prepare helpers replaces the player's single OnPreparedListener, so the
     * last one set before preparation finishes decides whether to seek, start or both.
     */
    private void startAfterPrepareMediaPlayer (final AudioAttachmentEventEntry.ViewHolder holder) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // Runs when preparation completes, so the stop icon appears only once the sound
                // actually starts.
                holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
            }
        });
    }

    private void seekToAndStartAfterPrepareMediaPlayer (final int progress, final AudioAttachmentEventEntry.ViewHolder holder) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(progress);
                mp.start();
                holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
            }
        });
    }

    private void seekToAfterPrepareMediaPlayer (final int progress) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(progress);
            }
        });
    }

    MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void playAfterProcessingFinished(long id) {
        playAfterProcessingFinishedId = id;
    }

    public long getPlayAfterProcessingFinishedId() {
        return playAfterProcessingFinishedId;
    }

    public void removePlayAfterProcessingFinishedId() {
        playAfterProcessingFinishedId = -1;
    }

    /**
     * Saved state of one message; position and duration are in milliseconds as reported by the
     * player or passed in.
     */
    class Entry {
        Uri path;
        int position;
        int duration;

        Entry(Uri path, int position, int duration) {
            this.path = path;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * onProgressChanged is called from the Timer thread. onPause is called when another listener
     * replaces this one. onCompleteListener is called on each startAudioProgressTracking call.
     */
    interface IAudioProgressListener {
        void onProgressChanged(MediaPlayer mediaPlayer);
        void onPause(MediaPlayer mediaPlayer);
        void onCompleteListener(MediaPlayer mediaPlayer);
    }
}
