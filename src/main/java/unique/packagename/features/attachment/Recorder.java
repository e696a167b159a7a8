/*
 * startRecording stops any running recording, builds a new file name from the prefix and the
 * current time, sets up and starts one MediaRecorder, and only then switches to RECORDING_STATE.
 * stop ends the recording, keeps its length and returns to IDLE_STATE; a recording that captured
 * no data is deleted. The listener hears of a state only when it really changes, and hears of
 * errors through onError, which does not change the state by itself.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records voice notes with MediaRecorder. The path given to the constructor names the folder and
 * the file name prefix; each recording gets a file of its own there, so a note already sent is
 * never overwritten by the next one. Times are in seconds.
 */
public class Recorder implements MediaRecorder.OnErrorListener {

    private static final String TAG = "Recorder";

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;

    public static final int NO_ERROR = 0;
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private final File mSampleDir;
    private final String mSamplePrefix;

    private OnStateChangedListener mOnStateChangedListener = null;
    private MediaRecorder mRecorder = null;
    private int mState = IDLE_STATE;
    /**
     * The elapsedRealtime at the moment start succeeded; stop does not reset it.
     */
    private long mSampleStart = 0;
    private int mSampleLength = 0;
    /**
     * Null before the first recording and after a failed start.
     */
    private File mSampleFile = null;

    public Recorder(String path) {
        File file = new File(path);
        // A path without a folder leaves mSampleDir null, and files are then made from the bare
        // name.
        mSampleDir = file.getParentFile();
        String name = file.getName();
        // With no dot, or with only a leading dot as in a hidden name, the whole name becomes the
        // prefix; for example, "12:30 memo.m4a" gives "12_30_memo".
        int dot = name.lastIndexOf('.');
        // Characters that external storage file systems refuse (':' from a date, spaces) are
        // replaced.
        mSamplePrefix = (dot > 0 ? name.substring(0, dot) : name).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int state() {
        return mState;
    }

    public boolean isRecording() {
        return mState == RECORDING_STATE;
    }

    /**
     * Seconds since the recording started, or 0 when not recording.
     */
    public int progress() {
        if (mState == RECORDING_STATE) {
            // Counts whole seconds, truncated: 2.9 s after the start gives 2.
            return (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
        }
        return 0;
    }

    /**
     * Length in seconds of the last finished recording.
     */
    public int sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Starts a new recording in the given container format into a new file with the given
     * extension. A failure to create or open the file is reported as SDCARD_ACCESS_ERROR, a
     * recorder that cannot start as INTERNAL_ERROR.
     */
    public void startRecording(int outputFileFormat, String extension, Context context) {
        // Releases any recorder still running, so only one MediaRecorder is open; the listener
        // sees IDLE_STATE first.
        stop(context);

        // A folder that is missing and cannot be created ends the attempt before any recorder
        // exists.
        if (mSampleDir != null && !mSampleDir.exists() && !mSampleDir.mkdirs()) {
            setError(SDCARD_ACCESS_ERROR);
            return;
        }
        // The time in milliseconds makes every name new; for example, prefix "memo" with ".m4a"
        // gives "memo_<millis>.m4a". The extension is used as given, dot included.
        mSampleFile = new File(mSampleDir, mSamplePrefix + "_" + System.currentTimeMillis() + extension);
        mSampleLength = 0;

        mRecorder = new MediaRecorder();
        mRecorder.setOnErrorListener(this);
        try {
            // MediaRecorder requires this order: source, output format, encoder, output file, then
            // prepare.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(outputFileFormat);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG + " cannot prepare recording", e);
            releaseRecorder();
            mSampleFile = null;
            setError(SDCARD_ACCESS_ERROR);
            return;
        } catch (RuntimeException e) {
            Log.e(TAG + " cannot set up recording", e);
            releaseRecorder();
            mSampleFile = null;
            setError(INTERNAL_ERROR);
            return;
        }

        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            Log.e(TAG + " cannot start recording", e);
            releaseRecorder();
            mSampleFile = null;
            setError(INTERNAL_ERROR);
            return;
        }
        // Taken only after start succeeds, so progress and the sample length count from the real
        // start of capture.
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    /**
     * Stops a running recording and keeps its length. Returns true when a recording was stopped.
     */
    public boolean stop(Context context) {
        if (mRecorder == null) {
            return false;
        }
        boolean stopped = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop right after start throws when no audio was captured; the file is useless then
            Log.w(TAG + " recording stopped without data: " + e.getMessage());
            stopped = false;
        }
        releaseRecorder();
        // For example, a stop 12.5 s after the start gives 12; a failed stop gives 0.
        mSampleLength = stopped ? (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000) : 0;
        if (!stopped && mSampleFile != null) {
            // The empty file is removed, so no unusable note is left behind.
            mSampleFile.delete();
        }
        setState(IDLE_STATE);
        return stopped;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG + " recorder error what:" + what + " extra:" + extra);
        // stop runs first, so the recorder is released and the listener sees IDLE_STATE before
        // INTERNAL_ERROR.
        stop(null);
        setError(INTERNAL_ERROR);
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            // reset comes before release; setting the field to null lets stop tell that nothing is
            // running.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void setState(int state) {
        // Repeated states are not reported, so a listener sees each change once.
        if (state == mState) {
            return;
        }
        mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    /**
     * Errors leave mState as it is, so a failed start stays in IDLE_STATE.
     */
    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }
}
