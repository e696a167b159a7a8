/*
 * Wraps one Android MediaPlayer for a single Uri and keeps optional views in step with playback.
 * Callers set views and options through the chained with* methods, then call build(), which wires
 * click handlers, sets the data source and looping, and, when a loudspeaker view or flag is set,
 * switches to voice-call audio routing. prepare() or play() prepares asynchronously and moves the
 * state from NONE to CONNECTING to CONNECTED; each change toggles view visibility and notifies the
 * listener. While playing, a Timer posts updateTimerView to the UI thread every updatePeriod ms;
 * pause, completion and cleanup stop it. cleanup() restores the saved audio settings and releases
 * the player, which ends the instance's use.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class AudioPlayer {

    /**
     * States handled by setState, onChangeState and AudioPlayerListener.onState: NONE is idle or
     * failed, CONNECTING is while preparing, and CONNECTED is once prepared.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static final int S_IN_M = 60;
    private static final int MS_IN_S = 1000;

    /**
     * Delay in milliseconds between UI refreshes during playback; withUpdatePeriodMs replaces it.
     */
    private int updatePeriod = 1000;

    protected ProgressBar progressBar;
    protected Uri uri;
    /**
     * Check if we are prepared
     */
    protected boolean isPrepared = false;
    protected TextView currentTime;
    protected TextView leftTime;
    protected TextView progressText;
    protected TextView leftText;
    protected View connectingView;

    protected TextView durationText;
    protected View loudspeakerView;
    private boolean loopingEnabled;
    private View play;
    private View pause;
    /**
     * When true, voice-call routing and its restore in cleanupLoudspeaker apply even with no
     * loudspeaker view.
     */
    private boolean loudspeakerWithoutView;

    protected Handler mHandler = new Handler();
    /**
     * Last state given to setState. It starts at STATE_NONE, so a first setState(STATE_NONE) fires
     * no callbacks.
     */
    private int mStateConnect = STATE_NONE;

    protected Activity activity;
    protected MediaPlayer mediaPlayer;
    protected AudioManager audioManager;
    private MediaPlayer.OnCompletionListener mCustomCompletionListener;


    /**
     * Saved by setupPlayerWithLoudSpeaker and written back by cleanupLoudspeaker.
     */
    private boolean originalSpeakerphoneOn;
    private int originalAudioMode;
    protected AudioPlayerListener audioPlayerListener;

    /**
     * errorOnSetDataSource runs when setting the data source throws IOException; onState receives
     * each state change made through setState.
     */
    public interface AudioPlayerListener {
        void errorOnSetDataSource();

        void onPrepare(boolean finished);

        void onState(int state);
    }

    /**
     * Runs the periodic UI refreshes. stopUiUpdates sets it to null, and scheduleUiUpdate creates
     * a new one when needed.
     */
    Timer timer = new Timer();

    public AudioPlayer(Activity activity) {
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Runs only with a loudspeaker view or flag. It switches the stream to STREAM_VOICE_CALL and
     * the mode to MODE_IN_CALL, and first records the prior mode and speakerphone state for
     * cleanupLoudspeaker. It runs inside build, so the stream type is set before prepare, as
     * MediaPlayer requires.
     */
    protected void setupPlayerWithLoudSpeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            originalAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_CALL);

            originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        }
    }

    public AudioPlayer withLoudspeakerWithoutView(boolean val) {
        loudspeakerWithoutView = val;
        return this;
    }

    public AudioPlayer withPlayView(View play) {
        this.play = play;
        return this;
    }

    public AudioPlayer withPauseView(View pause) {
        this.pause = pause;
        return this;
    }

    public AudioPlayer withProgressbar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        return this;
    }

    public AudioPlayer withCurrentAndLeftTime(TextView currentTime, TextView leftTime) {
        this.currentTime = currentTime;
        this.leftTime = leftTime;
        return this;
    }

    public AudioPlayer withUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AudioPlayer withProgressText(TextView progressText) {
        this.progressText = progressText;
        return this;
    }

    public AudioPlayer withLeftText(TextView leftText) {
        this.leftText = leftText;
        return this;
    }

    public AudioPlayer withDurationText(TextView durationText) {
        this.durationText = durationText;
        return this;
    }

    public AudioPlayer withConnectingView(View connectingView) {
        this.connectingView = connectingView;
        return this;
    }

    public AudioPlayer withUpdatePeriodMs(int timeInMs) {
        updatePeriod = timeInMs;
        return this;
    }

    public AudioPlayer withLoudspeaker(LinearLayout loudspeakerView) {
        this.loudspeakerView = loudspeakerView;
        return this;
    }

    public AudioPlayer withLooping(Boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
        return this;
    }

    public AudioPlayer withAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
        this.audioPlayerListener = audioPlayerListener;
        return this;
    }

    /**
     * Seeks to a percentage of the duration. For 25 on a 200000 ms clip, it seeks to 50000 ms. If
     * the position then reads 50000, progressText shows "50s" and leftText shows "-2m 30s".
     */
    public void startFromPosiotn(int progressInPercent) {
        float duration = (float) mediaPlayer.getDuration() * progressInPercent / 100f;
        mediaPlayer.seekTo((int) duration);
        if (progressText != null) {
            progressText.setText(getProgressString(mediaPlayer.getCurrentPosition()));
        }

        if (leftText != null) {
            int left = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
            leftText.setText("-" + getProgressString(left));
        }
    }

    /**
     * Steps run in this order: click listeners, data source, loudspeaker view selection, looping,
     * then audio routing. prepare() and play() rely on the data source set here.
     */
    public AudioPlayer build() {
        setupClickListeners();
        setupDataSource();
        setupLoudspeaker();
        setupLooping();
        setupPlayerWithLoudSpeaker();
        return this;
    }

    /**
     * An IOException is logged and reported to the listener through errorOnSetDataSource.
     */
    protected void setupDataSource() {
        try {
            mediaPlayer.setDataSource(activity, uri);
        } catch (IOException e) {
            Log.e("Audio Play Exception ", e);
            if (audioPlayerListener != null) {
                audioPlayerListener.errorOnSetDataSource();
            }
        }
        // Syncs the loudspeaker view's selected state even when setting the source failed.
        setupLoudspeaker();
    }

    protected void setupClickListeners() {
        if (play != null) {
            play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Refreshes the loudspeaker view's selected state after playback is requested.
                    play();
                    setupLoudspeaker();
                }
            });
        }

        if (pause != null) {
            pause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pause();
                }
            });
        }

        if (loudspeakerView != null) {
            loudspeakerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickLoudspeaker();
                }
            });
        }
    }

    /**
     * Pausing first cancels the timer and swaps the play and pause views. The MediaPlayer reset
     * then returns it to idle, so a new data source and preparation are needed before it can play
     * again.
     */
    public void reset() {
        if (mediaPlayer.isPlaying()) {
            pause();
        }
        setState(STATE_NONE);

        mediaPlayer.reset();
        isPrepared = false;
    }

    /**
     * Order matters. reset still needs the player, and the audio restore runs before release. Once
     * mediaPlayer and activity are null, updateTimerView and the timer task return early.
     */
    public void cleanup() {
        reset();
        cleanupLoudspeaker();

        mCustomCompletionListener = null;
        mediaPlayer.release();

        mediaPlayer = null;
        activity = null;
    }

    private void cleanupLoudspeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
            audioManager.setMode(originalAudioMode);
        }
    }

    /**
     * Prepares without starting. The listeners are registered before prepareAsync. On success it
     * runs the subclass hook, marks the player prepared, draws the initial times and progress, and
     * then reports CONNECTED. If prepareAsync throws, for example when no data source is set, the
     * state returns to NONE.
     */
    public void prepare() {
        setState(STATE_CONNECTING);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                onMpPrepared();
                isPrepared = true;
                updateTimerView();
                setState(STATE_CONNECTED);
            }
        });
        mediaPlayer.setOnErrorListener(getOnErrorListener());
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("AudioPlayer: prepare()", e);
            setState(STATE_NONE);
        }
    }

    /**
     * When not yet prepared, playback starts from the onPrepared callback. Otherwise it starts at
     * once and the state is reported as CONNECTED.
     */
    public void play() {
        if (!isPrepared) {
            setState(STATE_CONNECTING);
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("AudioPlayer: play()", e);
                setState(STATE_NONE);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    onMpPrepared();
                    isPrepared = true;

                    setState(STATE_CONNECTED);
                    start();
                }
            });

        } else {
            setState(STATE_CONNECTED);
            start();
        }
    }

    /**
     * Returning false means MediaPlayer also calls its OnCompletionListener after an error, so the
     * UI is reset to finished.
     */
    private MediaPlayer.OnErrorListener getOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                setState(STATE_NONE);
                return false;
            }
        };
    }

    /**
     * Runs the caller's listener first, then stops UI updates and fills the progress bar to 100.
     */
    private MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mCustomCompletionListener != null) {
                    mCustomCompletionListener.onCompletion(mediaPlayer);
                }
                setUIFinished();
                Log.d("AudioPlayer: onCompletion");

            }
        };
    }

    public void setCustomOncompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCustomCompletionListener = listener;
    }

    /**
     * Flips the system speakerphone state and mirrors the new value on the loudspeaker view.
     */
    private void onClickLoudspeaker() {
        setLoudspeakerOn(!audioManager.isSpeakerphoneOn());
    }

    private void setLoudspeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        setupLoudspeaker();
    }

    protected void setupLoudspeaker() {
        if (loudspeakerView != null) {
            Log.d("AudioPlayer setupLoudspeaker isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn());
            loudspeakerView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    /**
     * Applies loopingEnabled, which defaults to false unless withLooping set it.
     */
    public void setupLooping() {
        mediaPlayer.setLooping(loopingEnabled);
    }

    /**
     * The completion listener is installed on each start. Because the player is now playing,
     * updateTimerView also schedules the next refresh.
     */
    protected void start() {
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(getOnCompletionListener());

        updateTimerView();
        setPlayingFromUiThread(true);
    }

    /**
     * Posts through the activity so the view change happens on the UI thread whichever thread
     * calls it.
     */
    private void setPlayingFromUiThread(final boolean showUpdateView) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setPlaying(showUpdateView);
            }
        });
    }

    /**
     * true shows the pause view and hides play; false does the reverse.
     */
    private void setPlaying(boolean showUpdateView) {
        if (play != null) {
            play.setVisibility(showUpdateView ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(showUpdateView ? View.VISIBLE : View.GONE);
        }
    }

    public void pause() {
        stopUiUpdates();
        mediaPlayer.pause();
    }

    /**
     * Cancel drops any pending refresh. The timer is nulled because a cancelled Timer cannot
     * schedule again.
     */
    private void stopUiUpdates() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        setPlayingFromUiThread(false);
    }

    /**
     * Returns "Xm SSs" from one minute up, otherwise "SSs". For example, 65000 ms gives "1m 05s"
     * and 9000 ms gives "09s".
     */
    private String getProgressString(int progress) {
        StringBuilder mFormatBuilder = new StringBuilder(5);
        int seconds = progress / MS_IN_S;
        int minutes = seconds / S_IN_M;
        seconds = seconds % S_IN_M;
        if (minutes > 0) {
            mFormatBuilder.append(minutes);
            mFormatBuilder.append("m ");
        }
        if (seconds < 10) {
            mFormatBuilder.append("0");
        }
        mFormatBuilder.append(seconds);
        mFormatBuilder.append("s");

        return mFormatBuilder.toString();
    }

    /**
     * One UI refresh. It schedules the next one only while playing, so the chain ends by itself
     * after a pause or completion. For example, 30000 ms of 120000 ms gives a progress of 25.
     */
    private void updateTimerView() {
        if (mediaPlayer == null) {
            return;
        }
        boolean isOngoing = mediaPlayer.isPlaying();
        int currentPosition = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // Uses 0 when the duration is 0 to avoid dividing by zero.
        float progress = duration != 0 ? currentPosition / (float) duration * 100 : 0;

        if (progressBar != null) {
            progressBar.setProgress((int) progress);
        }
        Log.d("AudioPlayer updateTimerView() isOngoing: " + isOngoing + " duration: " + duration + " progress: "
                + progress + " currentPosition: " + currentPosition);
        if (currentTime != null) {
            currentTime.setText(updateAttachmentDuration(currentPosition));
        }
        if (leftTime != null) {
            leftTime.setText("-" + updateAttachmentDuration((int) (duration - currentPosition)));
        }

        if (progressText != null) {
            progressText.setText(getProgressString(currentPosition));
        }

        if (leftText != null) {
            int left = duration - currentPosition;
            leftText.setText("-" + getProgressString(left));
        }

        setupDurationTime();
        if (isOngoing) {

            scheduleUiUpdate();
        }
    }

    /**
     * Returns an "M:SS" string: 65000 ms gives "1:05" and 600000 ms gives "10:00".
     */
    public String updateAttachmentDuration(int progress) {
        int seconds = progress / MS_IN_S;
        int minutes = seconds / S_IN_M;
        seconds = seconds % S_IN_M;
        String duration = Integer.toString(minutes) + ":";
        if (seconds < 10) {
            duration = duration + "0" + Integer.toString(seconds);
        } else {
            duration = duration + Integer.toString(seconds);
        }
        return duration;
    }

    private void setUIFinished() {
        stopUiUpdates();
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
    }

    private void setupDurationTime() {
        if (durationText != null) {
            durationText.setText(getProgressString(mediaPlayer.getDuration()));
        }
    }

    /**
     * Callbacks fire only when the state actually changes, so repeating the same state is silent.
     */
    private void setState(int stateConnecting) {
        if (mStateConnect != stateConnecting) {
            onChangeState(stateConnecting);
            onStateListener(stateConnecting);
        }
        mStateConnect = stateConnecting;
    }

    /**
     * Schedules a single run after updatePeriod ms, not a repeating one; updateTimerView continues
     * the chain. The TimerTask runs on the timer's thread, so the view work is posted to the UI
     * thread and skipped once cleanup has nulled the activity.
     */
    private void scheduleUiUpdate() {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateTimerView();
                            }
                        });
                    }

                }, updatePeriod);
    }

    private void onStateListener(int stateConnecting) {
        if (audioPlayerListener != null) {
            audioPlayerListener.onState(stateConnecting);
        }
    }

    /**
     * Hook for subclasses, called in onPrepared before isPrepared is set to true.
     */
    protected void onMpPrepared() {

    }

    /**
     * CONNECTING hides the progress views and the loudspeaker view and shows the connecting view;
     * CONNECTED does the reverse. NONE leaves all views as they are.
     */
    protected void onChangeState(int stateConnecting) {
        switch (stateConnecting) {
            case STATE_NONE:
                // nothing to do
                break;
            case STATE_CONNECTED:
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (progressText != null) {
                    progressText.setVisibility(View.VISIBLE);
                }
                if (leftText != null) {
                    leftText.setVisibility(View.VISIBLE);
                }
                if (connectingView != null) {
                    connectingView.setVisibility(View.GONE);
                }
                if (loudspeakerView != null) {
                    loudspeakerView.setVisibility(View.VISIBLE);
                }
                break;
            case STATE_CONNECTING:
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }
                if (leftText != null) {
                    leftText.setVisibility(View.GONE);
                }
                if (connectingView != null) {
                    connectingView.setVisibility(View.VISIBLE);
                }
                if (loudspeakerView != null) {
                    loudspeakerView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }

}
