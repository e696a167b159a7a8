/*
 * Plays one video URI, read from the fragment arguments, on a SurfaceView with a play/pause button
 * and a seek bar. onCreateView only registers a surface callback; the player exists only after
 * surfaceCreated, which builds a fresh VideoPlayerVippieAuth, attaches the listeners, configures
 * it with surface, URI, looping flag and seek bar, and starts playback. The listeners read mPlayer
 * when they fire, so they always act on the newest player. A tap on the surface finishes the host
 * activity, and onDestroy releases the player.
 */
package unique.packagename.features.views;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.features.player.audio.VideoPlayerVippieAuth;

public class SimpleVideoPlayerFragment extends Fragment {

    public static final String URI_KEY = "uri";
    public static final String LOOPING_ENABLED = "looping";

    private Uri mUri;
    private SurfaceView mSurfaceView;
    private ImageView mPlayPause;
    private VideoPlayerVippieAuth mPlayer;
    private AppCompatSeekBar mSeekBar;
    private boolean mLoopingEnabled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments are read without a null check, so the fragment has to be created through
        // getInstance.
        mUri = arguments.getParcelable(URI_KEY);
        // getBoolean yields false when the key is absent, so the one-argument factory gives a
        // non-looping player.
        mLoopingEnabled = arguments.getBoolean(LOOPING_ENABLED);

        View root = inflater.inflate(R.layout.surface_fragment, container, false);
        mSurfaceView = (SurfaceView) root.findViewById(R.id.surface);
        mPlayPause = (ImageView) root.findViewById(R.id.play);
        mSeekBar = (AppCompatSeekBar) root.findViewById(R.id.seek_bar);

        // Only registers the surface callback; nothing plays until the surface exists.
        initVideo();

        return root;
    }

    private void setupListeners() {
        setupPlayPauseListener();
        setupSeekBarListener();
        setupFinishListener();
        setupOnCompleteListener();
    }

    /**
     * Resetting the icon to play on completion keeps the button in step: the next tap sees
     * isPlaying false and calls play.
     */
    private void setupOnCompleteListener() {
        mPlayer.setCustomOncompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPlayPause.setImageResource(R.drawable.play_arrow);
            }
        });
    }

    private void setupFinishListener() {
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void setupSeekBarListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Field of this listener object, true only when a drag paused a playing video, so
            // releasing the thumb resumes only what the drag interrupted.
            public boolean isPaused = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUtser) {
                // Progress set by code arrives with the flag false and is ignored, so only user
                // drags seek; the progress value is passed directly as the position.
                if (byUtser) {
                    mPlayer.startFromPosiotn(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Example: playing, drag starts, playback pauses and isPaused becomes true; thumb
                // released, play resumes. If the video was already paused, it stays paused after
                // the drag.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    isPaused = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPaused){
                    isPaused = false;
                    mPlayer.play();
                }
            }
        });
    }

    private void setupPlayPauseListener() {
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the action the next tap performs: play_arrow while paused,
                // ic_calling_toggle_hold while playing.
                if (mPlayer.isPlaying()){
                    mPlayer.pause();
                    mPlayPause.setImageResource(R.drawable.play_arrow);
                } else {
                    mPlayer.play();
                    mPlayPause.setImageResource(R.drawable.ic_calling_toggle_hold);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    private void initVideo() {
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                com.jalvatra.util.Log.d("ContactInfo First surface created!");
                // A new player is built every time the surface is created, e.g. after returning to
                // the screen, so the earlier one is cleaned up first.
                if (mPlayer != null) {
                    mPlayer.cleanup();
                }
                mPlayer = new VideoPlayerVippieAuth(getActivity());
                // Runs after mPlayer is assigned, because the completion listener is registered on
                // this new player instance.
                setupListeners();
                mPlayer.withSurfaceView(mSurfaceView)
                        .withUri(mUri)
                        .withLooping(mLoopingEnabled)
                        .withProgressbar(mSeekBar)
                        .build();
                // Playback starts as soon as the surface is ready, without a tap.
                mPlayer.play();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only logs; the player is kept until the next surfaceCreated replaces it or
                // onDestroy releases it.
                com.jalvatra.util.Log.d("ContactInfo First surface destroyed!");
            }
        });
    }

    @Override
    public void onDestroy() {
        // the player only exists once the surface has been created
        if (this.mPlayer != null) {
            this.mPlayer.cleanup();
        }
        super.onDestroy();
    }

    /**
     * Stores only the URI; the looping key stays absent and reads as false.
     */
    public static SimpleVideoPlayerFragment getInstance(Uri uri) {
        SimpleVideoPlayerFragment f = new SimpleVideoPlayerFragment();

        Bundle args = new Bundle();
        args.putParcelable(URI_KEY, uri);

        f.setArguments(args);
        return f;
    }

    /**
     * Adds the flag to the same bundle the one-argument factory attached, so no second
     * setArguments call is needed.
     */
    public static SimpleVideoPlayerFragment getInstance(Uri uri, boolean loopingEnabled) {
        SimpleVideoPlayerFragment f = getInstance(uri);

        Bundle args = f.getArguments();
        args.putBoolean(LOOPING_ENABLED, loopingEnabled);

        return f;
    }
}
