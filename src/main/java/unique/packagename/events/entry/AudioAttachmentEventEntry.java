/*
 * Renders audio attachment messages as list rows and ties each row's play/stop button, seek bar
 * and duration label to a shared AudioEntryCache that owns a single MediaPlayer for the whole
 * list. newView picks the incoming or outgoing layout and fills the ViewHolder once. bindView then
 * restores the row's progress from the cache and shows the stop icon when the row's message is
 * loaded and playing. It also re-registers the progress listener so timer ticks update this row.
 * If the file is missing, a click marks the message for download and records its id in the cache,
 * and a later bind starts playback once the file exists.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.AudioPlayerUtils;

/**
 * initCache supplies an AudioEntryCache, and bindView, the click listener and the seek listener
 * all cast the cache they receive to that type.
 */
public class AudioAttachmentEventEntry extends EventEntry {
    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
        return new AudioAttachmentEventEntry.ViewHolder(entryCache);
    }

    /**
     * The views are looked up once per inflated row and kept in the holder, so each later bindView
     * on a recycled row reuses them without searching the view tree again.
     */
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {

        View v = null;

        // column 12 holds the direction, 1 means incoming
        if (cursor.getInt(12) == 1) {
            v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachement_incomming_item, mode, entryCache);
        } else {
            v = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachment_outgoing_item, mode, entryCache);
        }

        // The cast requires the tag on the inflated view to be this class's ViewHolder.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.duration = (TextView) v.findViewById(R.id.messages_list_row_audio_player_duration);
        holder.audioStartStopBtn = (ImageView) v.findViewById(R.id.messages_list_row_image_audio_start_stop);
        holder.seekBar = (SeekBar) v.findViewById(R.id.messages_list_row_audio_player_seek_bar);
        holder.processingProgress = (ProgressBar) v.findViewById(R.id.processing_progress);
        holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
        return v;
    }

    @Override
    public IEntryCache initCache() {
        // Each call makes a new cache with its own MediaPlayer, so rows that share one cache share
        // one player and only one message plays at a time.
        return new AudioEntryCache();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery query, IEntryCache entryCache) {
        super.bindView(view, context, cursor, query, entryCache);
        final ViewHolder holder = (ViewHolder) view.getTag();
        final AudioAttachmentEventData data = ((AudioAttachmentEventData)holder.data);
        // data4 is read as a millisecond count in decimal text; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException during binding.
        final String mediaDuration = data.getData("data4");

        if (TextUtils.isEmpty(mediaDuration)) {
            holder.duration.setText(null);
            // With an unknown duration the seek listener gets 0, so seeking a message that is not
            // loaded computes a target of 0 ms.
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, entryCache, 0));
        } else {
            holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(Integer.parseInt(mediaDuration)));
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, entryCache, Integer.parseInt(mediaDuration)));
        }

        holder.seekBar.setFocusable(false);
        final AudioEntryCache audioEntryCache = (AudioEntryCache)entryCache;

        holder.audioStartStopBtn.setOnClickListener(audioStartStopClickListener(context, holder, audioEntryCache));
        if (audioEntryCache != null) {
            // Progress comes back as a 0..100 percentage and is truncated to int; for example,
            // 20000 ms saved of 50000 gives 40.0 and then 40.
            holder.seekBar.setProgress((int) audioEntryCache.getProgress(data.getId()));

            // Only the row whose message is loaded in the player gets the progress listener, and
            // only when the context is an Activity, because ticks must be posted with
            // runOnUiThread.
            if (audioEntryCache.isCurrentlyPlayingId(data.getId()) && context instanceof Activity) {
                if (audioEntryCache.getMediaPlayer().isPlaying()) {
                    setStopPlayBtnState(false, holder);
                } else {
                    setStopPlayBtnState(true, holder);
                }
                // Registering here first calls onPause on the listener it replaces, which
                // refreshes the button of the row that owned the player before.
                setAudioProgressListener((Activity) context, holder, audioEntryCache);
            } else {
                setStopPlayBtnState(true, holder);
            }
        }

        // This runs on every bind, so a row that was waiting for a download starts playing as soon
        // as it is rebound with the file on disk.
        setupProcessingProgress(context, holder, data, audioEntryCache);
    }

    /**
     * When the file exists, the click goes to performAudioPlayerActions, which pauses, resumes or
     * switches the shared player, and then this row takes over the progress listener. Otherwise
     * the message is flagged to download its full content and remembered for auto-play unless a
     * transaction is already pending, in which case a toast is shown. The context is cast to
     * Activity, so a click throws ClassCastException for any other context.
     */
    private View.OnClickListener audioStartStopClickListener(final Context context, final ViewHolder holder, final AudioEntryCache audioEntryCache) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AudioAttachmentEventData data = ((AudioAttachmentEventData)holder.data);
                final String filePath = data.resolveOrigPath();
                File audioFile = new File(filePath);

                if (audioFile.exists()) {
                    audioEntryCache.performAudioPlayerActions(data.getId(), Uri.parse(filePath), context, holder);
                    setAudioProgressListener((Activity) context, holder, audioEntryCache);
                    audioEntryCache.getMediaPlayer().isPlaying();
                } else {
                    if (!holder.data.isPendingTransaction()) {
                        ((AudioAttachmentEventData)holder.data).setDownloadFullContent(true);
                        audioEntryCache.playAfterProcessingFinished(data.getId());
                        holder.data.saveForProcessing(context);
                    } else {
                        Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Only releasing the thumb acts. The bar's 0..100 value and the stored duration go to
     * moveToPosition, and nothing happens when the file is not on disk.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener(final Context context, final ViewHolder holder, final Object cache, final int mediaDuration) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final AudioAttachmentEventData data = ((AudioAttachmentEventData)holder.data);
                final String filePath = data.resolveOrigPath();
                File audioFile = new File(filePath);

                    if (audioFile.exists()) {
                    ((AudioEntryCache) cache).moveToPosition(data.getId(), Uri.parse(filePath), context, seekBar.getProgress(), mediaDuration, holder);
                    }
            }
        };
    }

    /**
     * The cache keeps one listener at a time. startAudioProgressTracking schedules a single tick
     * 100 ms later, and updateTimerView re-arms it while playing, so updates continue as a chain
     * that stops when playback stops.
     */
    private void setAudioProgressListener(final Activity activity,final ViewHolder holder, final AudioEntryCache entryCache) {
        entryCache.setAudioProgressListener(new AudioEntryCache.IAudioProgressListener() {
            @Override
            public void onProgressChanged(final MediaPlayer mediaPlayer) {
                // Ticks arrive on the Timer thread; a finishing activity's views are left alone.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because by the time the runnable runs
                        // another message may have been loaded or the holder rebound to another
                        // message.
                        if (entryCache.isCurrentlyPlayingId(holder.data.getId())) {
                            updateTimerView(holder, mediaPlayer, entryCache);
                        }
                    }
                });

            }

            @Override
            public void onPause(MediaPlayer mediaPlayer) {
                // Called when another row replaces this listener; the icon shows play if the
                // player is no longer running.
                setStopPlayBtnState(!mediaPlayer.isPlaying(), holder);
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer){
                final ViewHolder finalHolder = holder;
                // setOnCompletionListener replaces any completion listener set on the player
                // before, and this method runs on every tracking call.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // At the end the player rewinds to 0, and the row shows an empty bar, the
                        // play icon and the full length again.
                        mp.seekTo(0);
                        finalHolder.seekBar.setProgress(0);
                        setStopPlayBtnState(true, finalHolder);
                        resetDuration(finalHolder, mp);

                    }
                });
            }
        });

        entryCache.startAudioProgressTracking();
    }

    private void resetDuration(ViewHolder holder, MediaPlayer mp) {
        holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(mp.getDuration()));
    }


    private void setStopPlayBtnState(boolean showPlayButton, ViewHolder holder) {
        if (showPlayButton) {
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        } else {
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
        }
    }

    /**
     * The position is turned into a percentage, for example 15000 of 60000 ms gives 25.0 and the
     * bar is set to 25. A zero total is guarded and leaves 0. The bar only moves forward: if it is
     * already ahead, for example after a drag to 70, it is not pulled back. The time label changes
     * only while playing.
     */
    private void updateTimerView(final ViewHolder holder, final MediaPlayer mediaPlayer, AudioEntryCache audioEntryCache) {
        if (mediaPlayer == null) return;

        boolean isPlaying = mediaPlayer.isPlaying();
        // Update timer, seekbar
        int currentDuration = mediaPlayer.getCurrentPosition();
        int totalDuration = mediaPlayer.getDuration();

        float currentDuationPercentage = 0;
        if (totalDuration != 0) {
            currentDuationPercentage = (float)currentDuration / totalDuration * 100;
        }

        if (holder.seekBar.getProgress() <= currentDuationPercentage) {
            holder.seekBar.setProgress((int) currentDuationPercentage);
            if(mediaPlayer.isPlaying()){
                holder.duration.setText(AudioPlayerUtils.milliSecondsToTimer(currentDuration));
            }
        }

        // Re-arming only while playing ends the tick chain once the player pauses or completes.
        if (isPlaying) {
            audioEntryCache.startAudioProgressTracking();
        }
    }


    /**
     * Only the row whose id is the pending auto-play id is affected. It shows the spinner while
     * the file is absent and a transaction is pending. Otherwise it starts playback if the file
     * exists and clears the id either way, so auto-play fires at most once. Every other row hides
     * the spinner.
     */
    private void setupProcessingProgress(Context context, ViewHolder holder, AudioAttachmentEventData eventData, AudioEntryCache audioEntryCache) {
        if (audioEntryCache.getPlayAfterProcessingFinishedId() == eventData.getId()) {
            if (!new File(eventData.resolveOrigPath()).exists() && eventData.isPendingTransaction()) {
                holder.processingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.processingProgress.setVisibility(View.GONE);
                final String filePath = eventData.resolveOrigPath();
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    audioEntryCache.performAudioPlayerActions(eventData.getId(), Uri.parse(filePath), context, holder);
                    setAudioProgressListener((Activity) context, holder, audioEntryCache);
                }

                audioEntryCache.removePlayAfterProcessingFinishedId();
            }

        } else {
            holder.processingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Static holder whose four views are filled by newView after the base holder is built.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        TextView duration;
        ImageView audioStartStopBtn;
        SeekBar seekBar;
        ProgressBar processingProgress;

        public ViewHolder(IEntryCache entryCache) {
            super(entryCache);
        }
    }
}
