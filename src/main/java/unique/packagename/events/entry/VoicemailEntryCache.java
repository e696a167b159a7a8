/*
 * Shares one MediaPlayer among all voicemail rows and remembers, per voicemail id, where playback
 * stopped. currentlyPlayingId names the clip loaded in the player, and -1 means none has been
 * loaded yet. pausedPositionsMap keeps a position and duration snapshot per id, so switching back
 * to a clip resumes where it left off. Each path that loads a new clip resets the player, sets the
 * data source with a Basic authorization header, prepares asynchronously and installs a prepared
 * listener that seeks, starts or both. Events reach the single registered
 * IVoicemailProgressListener, and destroy must be called last, because every other method uses
 * mediaPlayer without a null check.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.events.entry.cache.IEntryCache;

public class VoicemailEntryCache implements IEntryCache {
    private static final String TAG = "VoicemailEntryCache";
    /**
     * Delay in milliseconds before the progress task runs.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
    /**
     * Keyed by voicemail id; an entry here takes precedence over the live player in getProgress.
     */
    private LongSparseArray<Entry> pausedPositionsMap = new LongSparseArray<>();
    private long currentlyPlayingId = -1;

    private MediaPlayer mediaPlayer;
    private Timer scheduler;
    private IVoicemailProgressListener mProgressListener;

    VoicemailEntryCache() {
        mediaPlayer = new MediaPlayer();
        // STREAM_MUSIC routes voicemail playback through the media volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    }

    @Override
    public void destroy() {
        mProgressListener = null;
        if (scheduler != null) {
            scheduler.cancel();
            scheduler.purge();
            scheduler = null;
        }
        if (mediaPlayer != null) {
            // The player is paused and reset before release, and the reference is dropped so it is
            // not released twice.
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void setAudioProgressListener(IVoicemailProgressListener listener) {
        if (mProgressListener != null) {
            // The outgoing listener is told about the pause with the shared player before it is
            // replaced, so its row can update.
            mProgressListener.onPause(mediaPlayer);
        }
        mProgressListener = listener;
    }

    void startAudioProgressTracking() {
        if (mProgressListener != null) {
            if (scheduler == null) {
                // The Timer is created lazily and reused until destroy or clip completion cancels
                // it.
                scheduler = new Timer();
            }
            // schedule with a delay runs the task once, on the Timer's background thread, 100 ms
            // from now.
            scheduler.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       mProgressListener.onProgressChanged(mediaPlayer);
                                   }
                               },
                    AUDIO_PROGRESS_REFRESH_PERIOD
            );
            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    void performAudioPlayerActions(final long id, @NonNull Uri path, @NonNull Context context) {
        // Toggle logic. Tapping the playing clip pauses it and saves its position. Tapping another
        // clip while one plays saves the old clip's position, loads the new clip and resumes it
        // from its saved position, if any. With nothing playing, the first clip ever loads and
        // starts, the loaded clip resumes, and any other clip is loaded as above.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path,
                        mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            } else {
                pausedPositionsMap.put(currentlyPlayingId,
                        new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                mediaPlayer.prepareAsync();
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        } else {
            if (currentlyPlayingId < 0) {
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                startAfterPrepareMediaPlayer();
                mediaPlayer.prepareAsync();
            } else if (id == currentlyPlayingId) {
                mediaPlayer.start();
            } else {
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                mediaPlayer.prepareAsync();
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        }
        // This replaces any earlier completion listener. At the end of a clip that has a saved
        // entry, the entry, the timer and the progress listener are all dropped.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (pausedPositionsMap.get(id) != null) {
                    pausedPositionsMap.remove(id);
                    if (scheduler != null) {
                        scheduler.cancel();
                        scheduler.purge();
                        scheduler = null;
                    }
                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * progress is a percentage (0 to 100). Example: 40 % of a 30000 ms clip gives position 12000.
     * The caller's duration is used when the player has none yet or holds another clip.
     */
    void moveToPosition(long id, @NonNull Uri path, @NonNull Context context, int progress, int duration) {
        int position;
        // The player's own duration is trusted only when it holds this clip and reports a positive
        // length.
        if (id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) {
            position = duration * progress / 100;
        } else {
            position = mediaPlayer.getDuration() * progress / 100;
        }
        // Only the loaded clip can be seeked directly; other clips get their position through a
        // prepared listener after loading.
        if (id == currentlyPlayingId) {
            mediaPlayer.seekTo(position);
        }
        // While playing, a switch to another clip saves the old position and starts the new clip
        // at the chosen point. When paused, the position is stored and applied after preparation
        // without starting playback.
        if (mediaPlayer.isPlaying()) {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path, position, mediaPlayer.getDuration()));
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                pausedPositionsMap.put(currentlyPlayingId,
                        new Entry(path, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(path, position, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                mediaPlayer.prepareAsync();
                if (pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                } else {
                    startAfterPrepareMediaPlayer();
                }
            }
        } else {
            if (id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(path, position, mediaPlayer.getDuration()));
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            } else {
                pausedPositionsMap.put(id, new Entry(path, position, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, path);
                mediaPlayer.prepareAsync();
                if (pausedPositionsMap.get(id) != null) {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    boolean isCurrentlyPlayingId(long audioId) {
        return audioId == currentlyPlayingId;
    }

    float getProgress(long audioId) {
        Entry saveRecord = pausedPositionsMap.get(audioId);
        if (saveRecord != null) {
            // The saved snapshot wins over the live player; position 12000 of 30000 ms gives 40.0.
            // A zero duration makes the float division give NaN or infinity instead of throwing.
            return (float) saveRecord.position / saveRecord.duration * 100;
        } else if (audioId == currentlyPlayingId) {
            return (float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100;
        }
        return 0;
    }


    private void changeMediaPlayerUri(MediaPlayer mediaPlayer, Context context, long audioId, Uri path) {
        // The id is updated before setDataSource, so it changes even when setDataSource throws;
        // the IOException is only logged.
        currentlyPlayingId = audioId;
        try {
            mediaPlayer.setDataSource(context, path, buildHttpRequestHeaders());
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    private Map<String, String> buildHttpRequestHeaders() {
        final Map<String, String> map = new HashMap<>();
        Settings settings = VippieApplication.getSettings();
        // getBytes uses the platform default charset for the "user:password" pair.
        byte[] bytes = String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes();

        // NO_WRAP keeps the Base64 token on one line, as a single header value needs.
        String token = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String auth = "Basic " + token;
        map.put("Authorization", auth);
        return map;
    }

    private void startAfterPrepareMediaPlayer() {
        // Each prepared listener replaces the previous one. All three expect mProgressListener to
        // be set when preparation finishes.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mProgressListener.onPrepared(mp);
            }
        });
    }

    /**
     * The parameter holds a playback position in milliseconds, not a percentage.
     */
    private void seekToAndStartAfterPrepareMediaPlayer(final int progress) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(progress);
                mp.start();
                mProgressListener.onPrepared(mp);
            }
        });
    }

    /**
     * Same as the seek-and-start variant, but leaves the clip paused at the position.
     */
    private void seekToAfterPrepareMediaPlayer(final int progress) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(progress);
                mProgressListener.onPrepared(mp);
            }
        });
    }


    /**
     * Snapshot of one clip's position and duration, both in milliseconds; getProgress divides by
     * duration.
     */
    public class Entry {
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
     * Callbacks from the shared player to the row that currently owns playback.
     */
    interface IVoicemailProgressListener {
        void onPause(MediaPlayer mediaPlayer);

        void onProgressChanged(MediaPlayer mediaPlayer);

        void onCompleteListener(MediaPlayer mp);

        void onPrepared(MediaPlayer mp);
    }
}
