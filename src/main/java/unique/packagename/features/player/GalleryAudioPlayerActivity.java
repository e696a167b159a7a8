/*
 * Shows a player screen for one audio attachment and lets the user step through the audio
 * attachments of the same chat. The attachment from the intent starts playing at once, while a
 * loader queries the chat's rows sorted by timestamp and places the cursor on that attachment;
 * next and previous then move the cursor and load each row's path into the shared player. Progress
 * comes back as 100 ms ticks from the player, which the activity moves onto the UI thread to
 * update the times and seek bar, re-arming the next tick while audio still plays. The buttons and
 * the seek bar start or pause playback and swap the play and pause buttons.
 */
package unique.packagename.features.player;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

public class GalleryAudioPlayerActivity extends VippieActionBarActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;

    /**
     * Carries the AudioAttachmentEventData to play first; its type picks the loader and its id
     * picks the starting row.
     */
    public static final String EXTRA_DATA = "data";
    /**
     * Chat number, passed as the only selection argument of the loader query.
     */
    public static final String EXTRA_NUMBER = "number";

    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (4)";
    private static final String SELECTIONS_GRUOP_CHAT = "number=? AND subtype in (4)";

    private String mNumber;

    private TextView mCurrentTime;

    private TextView mLeftTime;

    private GalleryAudioPlayer mPlayer;

    private TextView positionView;

    private SeekBar progressBar;

    private Button playButton;

    private Button pauseButton;

    /**
     * Null until the first load finishes; afterwards it is the loaded cursor, and its position
     * marks the row being played.
     */
    private Cursor mCursorOnCurrentlyPlayedData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        AudioAttachmentEventData attachment = getIntent().getParcelableExtra(EXTRA_DATA);
        String pathToAudioToPlay = null;
        if (attachment != null) {
            pathToAudioToPlay = attachment.getOrigPath();
        }
        setContentView(R.layout.audio_player);
        positionView = (TextView) findViewById(R.id.viewer_status_text);
        progressBar = (SeekBar) findViewById(R.id.progress);
        playButton = (Button) findViewById(R.id.button_play);
        pauseButton = (Button) findViewById(R.id.button_pause);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mLeftTime = (TextView) findViewById(R.id.left_time);
        // The player must exist before the listeners and the progress callback are wired to it
        // below.
        mPlayer = new GalleryAudioPlayer();
        setViewsListeners();
        setAudioProgressListener(pathToAudioToPlay);
        if (attachment != null) {
            // The attachment type doubles as the loader id, so a query is built only for types 3
            // and 4.
            getSupportLoaderManager().initLoader(attachment.getType(), null, this);
        }
    }

    private void setViewsListeners() {
        ImageView next = (ImageView) findViewById(R.id.next);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if ((next != null) && (prev != null)) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without rows (none loaded yet, or no attachment given) there is nothing to
                    // step to.
                    if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData == null) {
                        return;
                    }
                    // Stepping past the end wraps to the first row and loads its audio.
                    if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData.moveToNext()) {
                        mPlayer.startNextAudio(
                                new AudioAttachmentEventData(GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData)
                                        .getOrigPath());
                    } else if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData.moveToFirst()) {
                        mPlayer.startNextAudio(
                                new AudioAttachmentEventData(GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData)
                                        .getOrigPath());
                    }
                    // Runs even when an empty cursor made both moves fail and no new audio was
                    // loaded.
                    GalleryAudioPlayerActivity.this.updateViewAndPlayerForNextAudio(
                            GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData);
                }
            });
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData == null) {
                        return;
                    }
                    // Stepping before the start wraps to the last row and loads its audio.
                    if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData.moveToPrevious()) {
                        mPlayer.startNextAudio(
                                new AudioAttachmentEventData(GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData)
                                        .getOrigPath());
                    } else if (GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData.moveToLast()) {
                        mPlayer.startNextAudio(
                                new AudioAttachmentEventData(GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData)
                                        .getOrigPath());
                    }
                    GalleryAudioPlayerActivity.this.updateViewAndPlayerForNextAudio(
                            GalleryAudioPlayerActivity.this.mCursorOnCurrentlyPlayedData);
                }
            });
        }
        // Releasing the thumb plays from the chosen percentage of the track and restarts the
        // progress ticks.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                GalleryAudioPlayerActivity.this.setPlayStopButtonVisibility(true);
                mPlayer.start(seekBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes from the seek bar's current value, read as a percentage of the track.
                mPlayer.start(progressBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
                GalleryAudioPlayerActivity.this.setPlayStopButtonVisibility(true);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.pause();
                setPlayStopButtonVisibility(false);
            }
        });
    }

    /**
     * Resets the bar to 0 and shows the pause button, since newly loaded audio starts on its own
     * once prepared.
     */
    private void updateViewAndPlayerForNextAudio(Cursor cursor) {
        progressBar.setProgress(0);
        updateStatusText(cursor);
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        setPlayStopButtonVisibility(true);
    }

    private void setPlayStopButtonVisibility(boolean isPlaying) {
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setAudioProgressListener(String path) {

        mPlayer.setAudioProgressListener(new GalleryAudioPlayer.IAudioProgressListener() {

            @Override
            public void onProgressChanged(final MediaPlayer mediaPlayer) {
                // Ticks arrive on the player's timer thread, so the view update is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateTimerView(mediaPlayer);
                    }
                });
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer) {
                // Installed again on each tracking call; on completion the track is rewound to its
                // start and the play button comes back.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        progressBar.setProgress(0);
                        setPlayStopButtonVisibility(false);
                    }
                });
            }
        });
        // Schedules the first tick before the source is loaded; that tick re-arms itself only if
        // playback has begun by then.
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        // Without an attachment there is no audio to load.
        if (path != null) {
            mPlayer.setDataSource(path);
        }
    }

    private void updateTimerView(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        boolean isPlaying = mediaPlayer.isPlaying();
        int currentTime = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (mCurrentTime != null) {
            mCurrentTime.setText(updateAttachmentDuration(currentTime));
        }
        if (mLeftTime != null) {
            // Left time is duration minus position, e.g. 120000 - 30000 = 90000 ms, shown as
            // "-1:30".
            mLeftTime.setText("-" + updateAttachmentDuration(duration - currentTime));
        }
        float percentage = 0;
        if (duration != 0) {
            // For example, 30000 ms into a 120000 ms track gives 25.0; a zero duration keeps the
            // percentage at 0.
            percentage = ((float) currentTime / (float) duration) * 100;
        }
        // The bar only moves forward here; lowering it is left to the explicit resets to 0.
        if (progressBar.getProgress() <= percentage) {
            progressBar.setProgress((int) percentage);
        }
        // Re-arms the next 100 ms tick only while playing, so the ticks stop after a pause or
        // completion.
        if (isPlaying) {
            mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        }
    }

    /**
     * Turns milliseconds into m:ss with partial seconds dropped, e.g. 75000 gives 1 min 15 s,
     * "1:15", and 5000 gives "0:05"; minutes are not capped at 59.
     */
    private String updateAttachmentDuration(int duration) {
        int second = duration / MS_IN_S;
        int minutes = second / S_IN_M;
        second = second % S_IN_M;
        String res = Integer.toString(minutes) + ":";
        if (second < 10) {
            res += "0" + Integer.toString(second);
            return res;
        }
        res += Integer.toString(second);
        return res;
    }

    @Override
    public String getName() {
        return getString(R.string.audio_player);
    }

    private void updateStatusText(Cursor cursor) {
        // The cursor position is 0-based, so the third of five rows is formatted with 3 and 5.
        positionView.setText(String.format(getString(R.string.pager_status), cursor
                        .getPosition() + 1,
                cursor.getCount()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 3 queries message rows and id 4 group-chat rows, both for the intent's number and
        // sorted by timestamp; any other id yields no loader.
        switch (id) {
            case 3:
                return new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT,
                        new String[]{
                                mNumber
                        }, "timestamp");

            case 4:
                return new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_GRUOP_CHAT,
                        new String[]{
                                mNumber
                        }, "timestamp");
            default:
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setCountAndStartPosition(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * On the first load the cursor is moved to the intent's attachment; on a reload the new cursor
     * takes the old cursor's position and then replaces it.
     */
    private void setCountAndStartPosition(Cursor cursor) {
        if (mCursorOnCurrentlyPlayedData == null) {
            moveCursorToDataPositionIfAny(cursor);
        } else {
            cursor.moveToPosition(mCursorOnCurrentlyPlayedData.getPosition());
        }
        updateStatusText(cursor);
        mCursorOnCurrentlyPlayedData = cursor;
    }

    private void moveCursorToDataPositionIfAny(Cursor cursor) {
        // Scans from the first row for one whose first column equals the attachment id; if none
        // matches, the cursor ends after the last row, and the next button then wraps to the
        // first.
        cursor.moveToFirst();
        AudioAttachmentEventData attachment = getIntent().getParcelableExtra(EXTRA_DATA);
        if (attachment != null) {
            long id = attachment.getId();
            while (!cursor.isAfterLast() && cursor.getLong(0) != id) {
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void finish() {
        // Pauses playback so audio does not go on while the activity finishes.
        mPlayer.finish();
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Cancels pending ticks and frees the player, so the player must not be used after this.
        mPlayer.release();
        super.onDestroy();
    }

}
