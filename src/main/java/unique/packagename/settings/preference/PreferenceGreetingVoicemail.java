/*
 * Records a voicemail greeting from the microphone into a temporary file, uploads it through
 * GreetingManager, and plays or deletes the greeting at the Uri GreetingManager supplies. getView
 * binds a HolderView to the row, then setupPlayer prepares a streaming player and setupListeners
 * wires the record button, which toggles between startRecording and stopRecording. A completed
 * stop shows a progress dialog and calls sendFile. GreetingManager answers through a listener that
 * is moved onto the UI thread: UPLOAD_OK rebuilds the player, and DELETE_OK hides the play
 * controls and releases the player. mRecorder, mRecorderRecording and mStartTime are shared by the
 * click handler, the recording methods and the timer runnable.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import unique.packagename.R;
import unique.packagename.features.player.audio.AudioPlayerVippieAuthForGreetingManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

public class PreferenceGreetingVoicemail extends DialogPreference {

    /**
     * Kept in the row view's tag, so the findViewById lookups run only the first time a given view
     * is bound.
     */
    class HolderView {
        private ImageButton newRecord;
        private TextView recordInfo;
        private RelativeLayout mPlayLayout;
        private LinearLayout mDeleteGreeting;
        private LinearLayout mPlayButton;
    }

    /**
     * Created in getView on the first bind, and used by setupPlayer and setupListeners, which run
     * after it on every bind.
     */
    public GreetingManager greetingManager;
    private final static String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY =
            "greeting_voicemail_temporary";
    /**
     * Appended to the temporary file name in getFilePathTemporary.
     */
    private final static String AUDIO_RECORDER_FILE_EXT_WAV = ".mp3";
    private int mState = STATE_NONE;
    private final static int STATE_NONE = 0;
    private final static int STATE_RECORDING = 1;
    private final static int STATE_RECORDED = 2;
    /**
     * Set only after the recorder has started, and cleared by stopRecording; the timer runnable
     * reposts itself only while this is true.
     */
    private boolean mRecorderRecording = false;
    private MediaRecorder mRecorder = null;
    private AudioPlayerVippieAuthForGreetingManager mAudioPlayer;
    /**
     * Holds elapsedRealtime taken when recording starts, and is reset to 0 on stop.
     */
    private long mStartTime;
    private Handler customHandler = new Handler();
    /**
     * Replaced on every bind; the status listener reads this field, so it dismisses the dialog
     * from the latest bind.
     */
    private ProgressDialog mDialog;
    protected Handler mHandler;

    public PreferenceGreetingVoicemail(Context context) {
        super(context, null);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceGreetingVoicemail(Context context,
                                       AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PreferenceGreetingVoicemail(Context context,
                                       AttributeSet attrs,
                                       int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Gives the preference its custom layout, whose views getView looks up by id.
     */
    public void init(){
        this.setLayoutResource(R.layout.settings_preference_greeting_voicemail);
    }

    private Timer timer;

    /**
     * Shows the elapsed recording time and samples the recorder amplitude while recording.
     */
    public class MyRunnable implements Runnable{
        private HolderView holderView;
        public void setHolderView(HolderView holderView){
            this.holderView = holderView;
        }

        /**
         * Formats the elapsed time, e.g. 75,300 ms gives min 1, sec 75 % 60 = 15 and tenths 753 %
         * 10 = 3, shown as "1:15.3".
         */
        @Override
        public void run() {
            final long mStartTime = PreferenceGreetingVoicemail.this.mStartTime;
            long time = mStartTime < 0
                    ? 0
                    : (SystemClock.elapsedRealtime() - mStartTime);
            int min = (int)(time / (60000));
            int sec = (int)(time / (1000)) % 60;
            int mSec = (int) (time/100)%10;
            holderView.recordInfo.setText( min + ":" + (sec<10?"0"+sec:sec) + "." + mSec + "  Click to stop recording");
            if (mRecorder != null){
                // Samples go into a 100-slot ring: after index 99 is written, i goes back to 0.
                amplitudes[i] = mRecorder.getMaxAmplitude();
                if (i >= amplitudes.length-1){
                    i = 0;
                }else {
                    i++;
                }
            }
            if (mRecorderRecording){
                // A zero delay reposts the runnable on every pass of the looper; once
                // stopRecording clears the flag, the next pass shows the idle text and stops
                // reposting.
                customHandler.postDelayed(this, 0);
            }else{
                holderView.recordInfo.setText( "Click to start recording");
            }
        }
    }
    /**
     * One runnable serves every bind; getView points it at the newest holder through
     * setHolderView.
     */
    private MyRunnable updateTimerThread = new MyRunnable();

    private int[] amplitudes = new int[100];
    private int i = 0;

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView,parent);
        HolderView holderView = (HolderView) view.getTag();
        // A new dialog is made on every bind, whether or not the holder is reused.
        mDialog = new ProgressDialog(getContext());
        if (holderView == null){
            holderView = new HolderView();
            view.setTag(holderView);
            mHandler = new Handler();
            greetingManager = new GreetingManager();
            holderView.newRecord = (ImageButton) view.findViewById(R.id.nagrywaj);
            holderView.recordInfo = (TextView) view.findViewById(R.id.info_text);
            holderView.mPlayLayout = (RelativeLayout) view.findViewById(R.id.recorder);
            holderView.mDeleteGreeting = (LinearLayout) view.findViewById(R.id.greeting_voicemail_delete);
            holderView.mPlayButton = (LinearLayout) view.findViewById(R.id.greeting_voicemail_play);
        }
        // A new player is created and prepared on every bind; setupPlayer releases the earlier
        // player first.
        setupPlayer(holderView);
        setupListeners(holderView);
        updateTimerThread.setHolderView(holderView);
        return view;
    }

    /**
     * prepareAsync returns at once; the play layout becomes visible and the play button gets its
     * listener only in onPrepared. If setDataSource throws IOException, the error is printed, the
     * player is never prepared, and the controls are not shown. The delete button's result comes
     * back later as DELETE_OK through the GreetingManager listener.
     */
    private void setupPlayer(final HolderView holderView){
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }
        mAudioPlayer = new AudioPlayerVippieAuthForGreetingManager();
        mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                holderView.mPlayLayout.setVisibility(View.VISIBLE);
                holderView.mPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioPlayer.start();
                    }
                });
            }
        });
        Uri filePath = greetingManager.getUriToStreaming();
        try {
            mAudioPlayer.setDataSource(getContext(), filePath);
            mAudioPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        holderView.mDeleteGreeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                greetingManager.sendDeleteFile();
            }
        });
    }

    /**
     * With no recorder, a click starts recording. With a recorder that is running, a click stops
     * and uploads. A recorder left over after prepare threw IOException is not marked as
     * recording, so a click starts again with a new recorder.
     */
    private void setupListeners(final HolderView holderView){
        holderView.recordInfo.setText("Click to start recording");
        holderView.newRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(mRecorder != null) {
                    if (mRecorderRecording) {
                        Log.e("TESTY","stop recording");
                        holderView.recordInfo.setText( "Click to start recording");
                        // The upload follows stopRecording so that the file is finalized before it
                        // is sent; the dialog is dismissed when GreetingManager reports a status.
                        // A recording that could not be finalized is not sent.
                        if (stopRecording(holderView)) {
                            mDialog.setMessage("Progress upload");
                            mDialog.show();
                            sendVoicemailGreeting(holderView);
                        }
                    }else{
                        Log.e("TESTY","start recording");
                        holderView.recordInfo.setText( "Click to stop recording");
                        startRecording(holderView);
                    }
                }else {
                    holderView.recordInfo.setText( "Click to stop recording");
                    startRecording(holderView);
                }
            }
        });
        // Replaces the listener on every bind, so status replies update the holder from the latest
        // bind.
        greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
    }

    /**
     * Status may be reported off the main thread, so handling is posted with runOnUiThread; this
     * needs the preference's Context to be an Activity, or the cast throws.
     */
    private GreetingManager.GreetingManagerListener getGreetingManagerListener(final HolderView holderView){
        return new GreetingManager.GreetingManagerListener() {
            @Override
            public void onResponseStatus(final GreetingManager.Status status) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog.isShowing()){
                            mDialog.dismiss();
                        }
                        onResponseFromGreetingManager(holderView,status);
                    }
                });
            }
        };
    }

    /**
     * Only UPLOAD_OK and DELETE_OK change the UI; other statuses only cause the dialog to be
     * dismissed.
     */
    private void onResponseFromGreetingManager(HolderView holderView, GreetingManager.Status status){
        if (status == GreetingManager.Status.UPLOAD_OK) {
            setupPlayer(holderView);
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.uploading_success),Toast.LENGTH_LONG).show();
        }else if (status == GreetingManager.Status.DELETE_OK){
            holderView.mPlayLayout.setVisibility(View.GONE);
            // The player is released and nulled on delete; a later DELETE_OK without a rebind
            // finds no player to release.
            if (mAudioPlayer != null) {
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
            Toast.makeText(getContext(),getContext().getResources().getString(R.string.deleting_success),Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener getOnClickListenerDelete(final HolderView holderView){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteGreetingVoicemail(holderView);
            }
        };
    }

    private void deleteGreetingVoicemail(HolderView holderView){
        greetingManager.sendDeleteFile();
    }

    /**
     * Recording needs mounted external storage and the audio mode MODE_NORMAL; in any other case
     * only a toast is shown and no recorder is created.
     */
    private void startRecording(HolderView holderView) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            final int audioMode = audioManager.getMode();
            if (audioMode == AudioManager.MODE_NORMAL) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(getFilePathTemporary().getPath());
                // Caps the recording at 100,000 ms, which is 100 seconds.
                mRecorder.setMaxDuration(100000);
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                    // The start time is taken after start succeeds, so the timer counts from real
                    // capture.
                    mStartTime = SystemClock.elapsedRealtime();
                    mRecorderRecording = true;
                    // The first run is called directly, so the text updates at once; after that
                    // the runnable reposts itself through customHandler.
                    updateTimerThread.run();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.microphone_used_by_other_application),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }else {
            Toast.makeText(getContext(),
                    getContext().getResources().getString(R.string.insert_sd_card),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when the recorder got no valid data (stop throws then, e.g. right after
     * start), so the unfinished file is not sent.
     */
    private boolean stopRecording(HolderView holderView) {
        boolean recorded = false;
        if(null != mRecorder){
            try {
                mRecorder.stop();
                recorded = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Release and reset happen even when stop threw, so the next click always builds a new
            // recorder.
            mRecorder.release();
            mRecorder = null;
            mStartTime = 0;
            mRecorderRecording = false;
        }
        return recorded;
    }

    /**
     * Recording and upload use the same path, so each new recording overwrites the earlier
     * temporary file.
     */
    private File getFilePathTemporary() {
        return new File(StorageUtils.getFolder("temp/"), FILE_NAME_GREETING_VOICEMAIL_TEMPORARY + AUDIO_RECORDER_FILE_EXT_WAV);
    }
    private void sendVoicemailGreeting(HolderView holderView){
        // The dialog is handed to sendFile along with the file.
        greetingManager.sendFile(getFilePathTemporary(),mDialog);
    }

}
