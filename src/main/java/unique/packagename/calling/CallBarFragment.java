/*
 * Shows a bar with two call panels: the main panel for the call whose SIP user part starts with
 * "88881", and a second panel for any other call, plus mute, speaker and merge buttons. Every user
 * action is passed to the hosting activity, which is cast to ICallControllingEvents in onAttach.
 * The inherited calls map and active call id drive the display. The base class calls
 * onCallsMapChanged after each add, remove, relocation or session change; that method rebinds
 * listeners, statuses and panel visibility for all calls. onCallStateChanged refreshes only the
 * panel of the one call whose state changed.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;

import java.util.Iterator;

import unique.packagename.R;

public class CallBarFragment extends CallBaseFragment {

    private static final String TAG = "CallBarFragment";

    /**
     * View holder for the main call panel. The fields are bound once in onCreateView and reused on
     * every refresh.
     */
    private ViewCallPanel viewMainPanel = new ViewCallPanel();

    /**
     * View holder for the second call panel, which also holds the shared mic and speaker buttons
     * shown when two calls are up.
     */
    private ViewSecondCallPanel viewSecondPanel = new ViewSecondCallPanel();

    /**
     * Set in onAttach and read by every click listener, so no listener or view setup can run
     * before the fragment is attached.
     */
    private ICallControllingEvents mCallEvents;

    /**
     * Stays disabled until updateSecondCallState sees a second call that is not ringing as
     * incoming. It is disabled again whenever only one panel is shown.
     */
    private ImageView mergeCalls;

    // ========================================================================
    // #################### Public ####################
    // ========================================================================

    public static CallBarFragment newInstance(ISipCall call) {
        // With a null call no arguments are set, so onCreateView adds no call and the bar starts
        // empty.
        CallBarFragment fragment = new CallBarFragment();

        if (call != null) {
            Bundle args = new Bundle();
            args.putParcelable("call", call);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onConferenceStatusChanged(ISipCall call) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_bar_fragment, container, false);

        viewMainPanel.panel = view.findViewById(R.id.call_panel);
        viewMainPanel.mic = (ImageView) view.findViewById(R.id.call_mute_btn);
        viewMainPanel.speaker = (ImageView) view.findViewById(R.id.call_speaker_btn);
        viewMainPanel.speaker.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallEvents.changeSpeaker();
            }
        });
        viewMainPanel.reject = (ImageView) view.findViewById(R.id.call_end_btn);

        viewMainPanel.callTime = (Chronometer) view.findViewById(R.id.call_time);
        viewMainPanel.callTime.setText("");

        viewSecondPanel.panel = view.findViewById(R.id.call_second_container);
        viewSecondPanel.controlPanel = view.findViewById(R.id.control_panel);
        viewSecondPanel.displayName = (TextView) view.findViewById(R.id.call_second_uri);
        viewSecondPanel.acceptAudioBtn = (ImageView) view.findViewById(R.id.call_second_audio_btn);
        viewSecondPanel.acceptVideoBtn = (ImageView) view.findViewById(R.id.call_second_video_btn);
        viewSecondPanel.avatar = (ImageView) view.findViewById(R.id.call_second_avatar);
        viewSecondPanel.mic = (ImageView) view.findViewById(R.id.mute_btn);
        viewSecondPanel.speaker = (ImageView) view.findViewById(R.id.speaker_btn);
        viewSecondPanel.rejectBtn = (ImageView) view.findViewById(R.id.call_second_end_btn);

        viewSecondPanel.callTime = (Chronometer) view.findViewById(R.id.call_second_time);

        mergeCalls = (ImageView) view.findViewById(R.id.merge_btn);
        // Disabled at creation because no second call exists yet; enabling is left to
        // updateSecondCallState.
        mergeCalls.setEnabled(false);

        mergeCalls.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getCallsMap().values().size() > 1) {
                    for (ISipCall call : getCallsMap().values()) {
                        call.getUri().getUser().startsWith("88881");
                    }
                }
            }
        });

        OnClickListener micAndSpeakerListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallEvents.changeSpeaker();
            }
        };

        viewMainPanel.speaker.setOnClickListener(micAndSpeakerListener);
        viewSecondPanel.speaker.setOnClickListener(micAndSpeakerListener);

        // Both speaker buttons start out matching the controller's current speaker state, so the
        // panels agree before any click.
        if (mCallEvents.isSpeakerOn()) {
            viewMainPanel.speaker.setSelected(true);
            viewSecondPanel.speaker.setSelected(true);
        } else {
            viewMainPanel.speaker.setSelected(false);
            viewSecondPanel.speaker.setSelected(false);
        }

        // Toggles mute by reading the current state and inverting it. For example, if the mic is
        // not muted, muteOn becomes true and both mic buttons become selected. Selected therefore
        // means muted.
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean muteOn = !mCallEvents.isMicrophoneMute();
                mCallEvents.setMicrophoneMute(muteOn);

                viewMainPanel.mic.setSelected(muteOn);
                viewSecondPanel.mic.setSelected(muteOn);
            }
        };

        viewMainPanel.mic.setOnClickListener(onClickListener);
        viewSecondPanel.mic.setOnClickListener(onClickListener);

        // This must stay after the view binding above, because onCallAdded calls
        // onCallsMapChanged, which writes to those views.
        if (getArguments() != null) {
            ISipCall call = getArguments().getParcelable("call");
            if (call != null) {
                onCallAdded(call);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement ICallControllingEvents.
        mCallEvents = (ICallControllingEvents) activity;
    }

    /**
     * Keeps both speaker buttons in step when the speaker is changed from outside this fragment.
     */
    @Override
    public void onSpeakerChanged(boolean speakerOn) {
        viewMainPanel.speaker.setSelected(speakerOn);
        viewSecondPanel.speaker.setSelected(speakerOn);
    }

    @Override
    protected void onCallsMapChanged() {
        // These flags record which panels have a call, so the visibility layout can be chosen
        // after the loop.
        boolean mainCallFound = false;
        boolean secondCallFound = false;
        for (final ISipCall call : getCallsMap().values()) {
            // The prefix test decides which panel shows the call. If more than one call matches,
            // each one rebinds the same main panel, and the last in map order wins.
            if (call.getUri().getUser().startsWith("88881")) {
                // main call
                mainCallFound = true;

                updateCallStatus(call, viewMainPanel.callTime);

                // The listener is rebuilt on every refresh so the closure captures the call
                // currently shown in the panel.
                viewMainPanel.reject.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallEvents.onCallHangUpAndChangeActive(call.getId());
                    }
                });

                updateOnClickPanel(call.getId(), viewMainPanel.panel);
            } else {
                // Every call that does not match the prefix goes to the second panel, with its
                // name, avatar, buttons and status rebound from that call.
                secondCallFound = true;

                initSecondCallViews(call);
                updateSecondCallState(call);

                updateCallStatus(call, viewSecondPanel.callTime);

                updateOnClickPanel(call.getId(), viewSecondPanel.panel);
            }
        }

        // With both calls shown, the main panel hides its own speaker and mic, and the second
        // panel's control panel provides them instead.
        if (mainCallFound && secondCallFound) {
            viewMainPanel.panel.setVisibility(View.VISIBLE);
            viewMainPanel.speaker.setVisibility(View.GONE);
            viewMainPanel.mic.setVisibility(View.GONE);

            viewSecondPanel.panel.setVisibility(View.VISIBLE);
            viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);

        } else if (mainCallFound) {
            viewMainPanel.panel.setVisibility(View.VISIBLE);
            viewMainPanel.speaker.setVisibility(View.VISIBLE);
            viewMainPanel.mic.setVisibility(View.VISIBLE);

            viewSecondPanel.panel.setVisibility(View.GONE);
            viewSecondPanel.controlPanel.setVisibility(View.GONE);
            mergeCalls.setEnabled(false);
        } else {
            viewMainPanel.panel.setVisibility(View.GONE);

            viewSecondPanel.panel.setVisibility(View.VISIBLE);
            viewSecondPanel.controlPanel.setVisibility(View.VISIBLE);
            mergeCalls.setEnabled(false);
        }

    }

    @Override
    public void onCallStateChanged(int callId, int state) {
        // Ids missing from the map are ignored. The new state is stored on the call before the
        // views read it.
        ISipCall call = getCallsMap().get(callId);

        if (call != null) {
            call.setState(state);

            // Uses the same prefix routing as onCallsMapChanged. Only the second panel needs its
            // accept buttons updated, because they depend on the ringing state.
            if (call.getUri().getUser().startsWith("88881")) {
                updateCallStatus(call, viewMainPanel.callTime);
            } else {
                updateSecondCallState(call);
                updateCallStatus(call, viewSecondPanel.callTime);
            }
        }

    }

    @Override
    public void onVideoSessionChanged(boolean localSession, boolean remoteSession) {

    }

    // ========================================================================
    // #################### Private ####################
    // ========================================================================

    class ViewCallPanel {

        private View panel;

        private ImageView mic;

        private ImageView speaker;

        private ImageView reject;

        private Chronometer callTime;

        private ViewCallPanel() {
        }
    }

    class ViewSecondCallPanel {

        private View panel;

        private View controlPanel;

        private TextView displayName;

        private ImageView mic;

        private ImageView speaker;

        private ImageView acceptAudioBtn;

        private ImageView acceptVideoBtn;

        private ImageView avatar;

        private ImageView rejectBtn;

        private Chronometer callTime;

        private ViewSecondCallPanel() {
        }
    }

    /**
     * Fills the second panel from the given call: the name is shown without becoming the active
     * display name, and the avatar is loaded. The accept-audio, accept-video and hang-up listeners
     * are rebound so they target this call's id, which is captured when they are bound.
     */
    private void initSecondCallViews(final ISipCall secondCall) {

        updateDisplayName(secondCall, viewSecondPanel.displayName, false);

        updateAvatar(secondCall, viewSecondPanel.avatar);

        viewSecondPanel.acceptAudioBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(), false);
            }
        });

        viewSecondPanel.acceptVideoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(), true);
            }
        });

        viewSecondPanel.rejectBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mCallEvents.onCallHangUpAndChangeActive(secondCall.getId());
            }
        });

    }

    /**
     * A click on the active call's panel does nothing. Clicking any other panel first removes
     * ended calls from the shared map, then asks the controller to switch calls.
     */
    private void updateOnClickPanel(int callId, View panel) {
        if (callId == getActiveCallId()) {
            panel.setOnClickListener(null);
        } else {
            panel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removal goes through the iterator so the map is not modified outside it
                    // during the loop.
                    Iterator<ISipCall> iterator = getCallsMap().values().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().isEnded()) {
                            iterator.remove();
                        }
                    }
                    mCallEvents.switchCall();
                }
            });
        }
    }

    /**
     * The accept buttons appear only for an incoming call that is still ringing; the video button
     * needs a video request as well. Any other state hides both buttons and enables merge.
     */
    private void updateSecondCallState(final ISipCall call) {
        if (call.isIncomingCall() && call.isRinging()) {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
            if (call.isVideoRequested()) {
                viewSecondPanel.acceptVideoBtn.setVisibility(View.VISIBLE);
            } else {
                viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            }
        } else {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);

            mergeCalls.setEnabled(true);
        }
    }

}
