/*
 * Drives the in-call screen: it inflates one layout, binds its views into four holder objects, and
 * repaints them from the calls held by the base fragment whenever the host reports a change. Taps
 * are forwarded to the host activity through ICallControllingEvents, which is captured in onAttach
 * and must be implemented by that activity. onCallsMapChanged rebuilds everything, including click
 * handlers bound to the current active call. onCallStateChanged refreshes only the panel of the
 * call whose state moved. The views must be bound in onCreateView before any update method runs,
 * since each one reads the holders without null checks.
 */
package unique.packagename.calling;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.Arrays;
import java.util.Iterator;

import org.webrtc.RendererCommon;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.notification.CallNotificationBuilder;

public class CallFragment extends CallBaseFragment {

    private static final String TAG = CallFragment.class.getSimpleName();

    /**
     * Used for both the active and the second call; for the active panel only panel, avatar,
     * displayName and callTime are bound, so its button fields stay null.
     */
    private ViewCallPanel viewActivePanel = new ViewCallPanel();
    private ViewCallPanel viewSecondPanel = new ViewCallPanel();
    private ViewMainButtons viewMainButtons = new ViewMainButtons();
    private ViewOperationsButtons viewOperationsButtons = new ViewOperationsButtons();
    private ViewBottomButtons viewBottomButtons = new ViewBottomButtons();
    /**
     * Host activity callbacks, set in onAttach and used by every click handler and state query
     * here.
     */
    private ICallControllingEvents mCallEvents;

    private Dialpad mDialpad;

    private DialpadListener mDialpadListener = new DialpadListener();

    /**
     * With a null call no arguments are set, so onCreateView has nothing to show and the screen
     * waits for onCallsMapChanged.
     */
    public static CallFragment newInstance(ISipCall call) {

        CallFragment frag = new CallFragment();
        if (call != null) {
            Bundle args = new Bundle();
            args.putParcelable("call", call);
            frag.setArguments(args);
        }
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements
        // ICallControllingEvents.
        mCallEvents = (ICallControllingEvents) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, as a fragment view must be; every holder
        // field below is bound from this root and later methods rely on these references.
        View root = inflater.inflate(R.layout.new_calling_active_call, container, false);

        // Active Call panel
        viewActivePanel.panel = root.findViewById(R.id.active_call_info_panel);
        viewActivePanel.avatar = root.findViewById(R.id.active_call_avatar);
        viewActivePanel.displayName = root.findViewById(R.id.active_call_uri);
        viewActivePanel.callTime = root.findViewById(R.id.active_call_time);
        // Cleared so no stale duration shows before updateCallStatus fills it.
        viewActivePanel.callTime.setText("");

        // Second Call panel
        viewSecondPanel.panel = root.findViewById(R.id.second_call_info_panel);
        viewSecondPanel.avatar = root.findViewById(R.id.second_call_avatar);
        viewSecondPanel.displayName = root.findViewById(R.id.second_call_uri);
        viewSecondPanel.callTime = root.findViewById(R.id.second_call_time);
        viewSecondPanel.switchBtn = root.findViewById(R.id.second_switch_btn);
        viewSecondPanel.acceptAudioBtn = root.findViewById(R.id.second_call_audio_btn);
        viewSecondPanel.acceptVideoBtn = root.findViewById(R.id.second_call_video_btn);
        viewSecondPanel.rejectBtn = root.findViewById(R.id.second_call_end_btn);

        // Buttons panel
        viewOperationsButtons.panel = root.findViewById(R.id.active_call_operations_panel);
        viewOperationsButtons.speaker = root.findViewById(R.id.active_call_toggle_speaker);
        viewOperationsButtons.mic = root.findViewById(R.id.active_call_toggle_mic);
        viewOperationsButtons.hold = root.findViewById(R.id.active_call_toggle_hold);
        // Starting control states are hold enabled, video disabled, and camera switch and
        // full-screen hidden; onCallsSessionChanged and onVideoSessionChanged change them once the
        // host reports a session.
        viewOperationsButtons.hold.setEnabled(true);
        viewOperationsButtons.video = root.findViewById(R.id.active_call_toggle_video);
        viewOperationsButtons.video.setEnabled(false);

        viewOperationsButtons.videoFullScreenChange = root.findViewById(R.id.video_full_screen);
        viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);

        viewOperationsButtons.videoChangeCamera = root.findViewById(R.id.video_change_camera);
        viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

        // Bottom panel
        viewBottomButtons.panel = root.findViewById(R.id.active_call_bottom_panel);
        viewBottomButtons.chat = root.findViewById(R.id.active_call_chat);
        viewBottomButtons.dialpad = root.findViewById(R.id.active_call_dialpad);
        viewBottomButtons.addOrMergeCall = root.findViewById(R.id.calling_more_add_call);
        viewBottomButtons.transfer = root.findViewById(R.id.calling_more_transfer);
        // Transfer stays hidden; updateTransferCallOption only changes whether it is enabled, not
        // whether it is visible.
        viewBottomButtons.transfer.setVisibility(View.GONE);

        // Answer call panel
        viewMainButtons.panel = root.findViewById(R.id.calling_main_buttons_panel);
        viewMainButtons.acceptCall = root.findViewById(R.id.active_main_accept_call);
        viewMainButtons.acceptVideo = root.findViewById(R.id.active_main_accept_video);
        viewMainButtons.endCall = root.findViewById(R.id.active_main_call_end);

        mDialpad = root.findViewById(R.id.calling_dialpad);
        // Digit-only mode; keys typed here are sent as DTMF tones through DialpadListener rather
        // than building a number to dial.
        mDialpad.setOnlyDigits(true);
        mDialpad.setListener(mDialpadListener);
        mDialpad.setUpCallingDialpad();

        if (getArguments() != null) {
            // Init calls views

            ISipCall call = getArguments().getParcelable("call");
            if (call != null) {
                // onCallAdded comes from the base fragment and receives the call passed to
                // newInstance.
                onCallAdded(call);
            }
        }
        return root;
    }

    /**
     * Only ever hides or disables, never restores. For example a call whose user part is 750 keeps
     * video invisible and chat disabled.
     */
    private void hideButtonsOnGreetings(ISipCall call) {
        SipUri uri = call.getUri();
        if (uri.getUser().equals("750") || uri.getUser().startsWith("950msg")) {
            // no video and no chat for greeting numbers
            viewOperationsButtons.video.setVisibility(View.INVISIBLE);
            viewBottomButtons.chat.setEnabled(false);
        }
    }

    /**
     * Rebinds every click handler on the main, operations and bottom panels. Handlers that capture
     * call act on that call, while chat and transfer look up the active call at tap time. It runs
     * on each onCallsMapChanged so the handlers follow the current active call.
     */
    private void updateActiveCall(final ISipCall call) {
        viewMainButtons.endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(call);
            }
        });
        viewMainButtons.acceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, false);
            }
        });
        viewMainButtons.acceptVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, true);
            }
        });

        call.isVideoRequested();
        // Speaker and mic states are read back from the host rather than kept in this fragment.
        viewOperationsButtons.speaker.setSelected(mCallEvents.isSpeakerOn());
        viewOperationsButtons.speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.changeSpeaker();
            }
        });

        viewOperationsButtons.mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles mute in the host, then repaints the mic button from the host's new
                // value.
                mCallEvents.setMicrophoneMute(!mCallEvents.isMicrophoneMute());
                updateMicButton(call);
            }
        });

        viewOperationsButtons.hold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's return value sets the selected state, so the button shows whatever
                // hold state the host reports.
                viewOperationsButtons.hold.setSelected(mCallEvents.onCallInitHold());
            }
        });

        viewOperationsButtons.video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] perms = {Manifest.permission.CAMERA};
                // Without CAMERA permission nothing is toggled; the permission is requested and
                // the user must tap again once it is granted.
                if (EasyPermissions.hasPermissions(getContext(), perms)) {
                    boolean anotherSelectedState = !viewOperationsButtons.video.isSelected();
                    mCallEvents.initEnableVideo(anotherSelectedState);
                    viewOperationsButtons.video.setSelected(anotherSelectedState);
                } else {
                    EasyPermissions.requestPermissions(getActivity(), "We required Camera permission.", 99, perms);
                }
            }
        });

        viewOperationsButtons.videoChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCameraSwitch();
            }
        });

        viewOperationsButtons.videoFullScreenChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host switches the scaling and returns the new type; SCALE_ASPECT_FILL shows
                // the return-from-full-screen icon and any other type shows the full-screen icon.
                RendererCommon.ScalingType st = mCallEvents.onVideoScalingSwitch();
                if (RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(st)) {
                    viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_return_from_full_screen);
                } else {
                    viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_full_screen);
                }
            }
        });

        viewBottomButtons.addOrMergeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided at tap time. With two calls in the map this merges them, with one it
                // starts adding a call, matching the icon set by updateAddCallOption.
                if (getCallsMap().size() > 1) {
                    mCallEvents.mergeCalls();
                } else {
                    mCallEvents.addCall();
                }
            }
        });

        viewBottomButtons.transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.initTransferring(getActiveCallId());
            }
        });

        viewBottomButtons.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onChatEnter(getActiveCall().getUri(), getActiveCall().getContact());
            }
        });

        viewBottomButtons.dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpad(true);
            }
        });
    }


    /**
     * Both accept buttons are disabled before the host is told, so a second tap cannot send a
     * second accept for the same call.
     */
    public void acceptCall(ISipCall call, boolean withVideo) {
        viewMainButtons.acceptCall.setEnabled(false);
        viewMainButtons.acceptVideo.setEnabled(false);
        mCallEvents.onCallAccept(call.getId(), withVideo);
    }


    public void endCall(ISipCall call) {
        mCallEvents.onCallHangUp(call.getId());
    }

    /**
     * With a null call the button shows as muted; otherwise it mirrors the host's mute flag.
     */
    private void updateMicButton(ISipCall call) {
        boolean micMute = true;
        if (call != null) {
            micMute = mCallEvents.isMicrophoneMute();
        }
        viewOperationsButtons.mic.setSelected(micMute);
    }

    private void updateChatButton(ISipCall call) {
        if (call.isConfirmed()) {
            viewBottomButtons.chat.setEnabled(true);
        } else {
            viewBottomButtons.chat.setEnabled(false);
        }
    }

    private void updateDialpadButton(ISipCall call) {
        viewBottomButtons.dialpad.setEnabled(call.isConfirmed());
    }


    /**
     * Accept buttons are offered only for an unconfirmed call that is not outgoing, and video
     * accept only when video was requested. For example a confirmed incoming call leaves just end
     * call.
     */
    private void updateMainActionButton(ISipCall call) {
        // se è outgoing può solo riagganciare quindi mostro solo il pulsante end call
        if (!call.isConfirmed() && !call.isOutgoingCall()) {
            viewMainButtons.endCall.setVisibility(View.VISIBLE);
            viewMainButtons.acceptCall.setVisibility(View.VISIBLE);
            if (call.isVideoRequested()) {
                viewMainButtons.acceptVideo.setVisibility(View.VISIBLE);
            } else {
                viewMainButtons.acceptVideo.setVisibility(View.GONE);
            }
        } else {
            viewMainButtons.endCall.setVisibility(View.VISIBLE);
            viewMainButtons.acceptCall.setVisibility(View.GONE);
            viewMainButtons.acceptVideo.setVisibility(View.GONE);
        }
    }

    /**
     * While an incoming call is unanswered and not ended, the operations and bottom panels are
     * made invisible so only answer controls remain. Otherwise the accept buttons are hidden and
     * all three panels shown. It runs last in both update paths, so its choices override those
     * made by updateMainActionButton.
     */
    private void showAnswerCallButtonsIfIncomingCall(ISipCall call) {
        if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
            // hide additional buttons and show accept buttons
            viewBottomButtons.panel.setVisibility(View.INVISIBLE);
            viewOperationsButtons.panel.setVisibility(View.INVISIBLE);

            updateMainActionButton(call);
        } else {
            viewMainButtons.acceptCall.setVisibility(View.GONE);
            viewMainButtons.acceptVideo.setVisibility(View.GONE);

            viewOperationsButtons.panel.setVisibility(View.VISIBLE);
            viewMainButtons.panel.setVisibility(View.VISIBLE);
            viewBottomButtons.panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full repaint, skipped when there is no active call. Otherwise it rebinds handlers and
     * refreshes the notification. It then paints the active panel, the second panel and the
     * buttons, and finally the answer layout.
     */
    public void onCallsMapChanged() {
        new StringBuilder("onCallsMapChanged map:").append(Arrays.toString(getCallsMap().values().toArray()));
        final ISipCall call = getActiveCall();
        if (call != null) {
            updateActiveCall(call);

            // Update call notification
            CallNotificationBuilder notificationBuilder = new CallNotificationBuilder();
            notificationBuilder.show(getActivity(), call);

            updateDisplayName(call, viewActivePanel.displayName, true);
            updateAvatar(call, viewActivePanel.avatar);
            updateCallStatus(call, viewActivePanel.callTime);
            // Update second-call stuff if any.
            if (getCallsMap().size() > 1) {
                for (final ISipCall cs : getCallsMap().values()) {
                    if (cs.getId() != call.getId()) {
                        new StringBuilder("second call:").append(cs.getId());
                        initSecondCallViews(cs);
                        updateSecondCallState(cs);
                        updateCallStatus(cs, viewSecondPanel.callTime);
                    }
                }
            } else {
                viewSecondPanel.panel.setVisibility(View.GONE);
            }
            updateMicButton(call);
            updateChatButton(call);
            updateDialpadButton(call);

            // Must follow updateChatButton, which would otherwise enable chat again for greeting
            // numbers once the call is confirmed.
            hideButtonsOnGreetings(call);
            updateMainActionButton(call);

            updateAddCallOption(call, getCallsMap().size() > 1);
            updateTransferCallOption(call);
            showAnswerCallButtonsIfIncomingCall(call);
        }
    }


    /**
     * Ids not in the map are ignored. The new state is stored on the cached call before any view
     * reads it, so the helpers below see the fresh state.
     */
    public void onCallStateChanged(final int callId, int state) {
        new StringBuilder("onCallStateChanged id:").append(callId).append(" state:").append(state);

        ISipCall call = getCallsMap().get(callId);
        if (call != null) {
            call.setState(state);
            if (callId == getActiveCallId()) {
                updateMainActionButton(call);
                updateDialpadButton(call);
                updateAddCallOption(call, getCallsMap().size() > 1);
                updateTransferCallOption(call);
                updateChatButton(call);
                showAnswerCallButtonsIfIncomingCall(call);

                updateCallStatus(call, viewActivePanel.callTime);
                new CallNotificationBuilder().show(getActivity(), call);
                // The second panel becomes tappable once the active call is confirmed or ended;
                // while the active call is still ringing it is not clickable.
                viewSecondPanel.panel.setClickable(call.isEnded() || call.isConfirmed());
            } else {
                updateSecondCallState(call);
                updateCallStatus(call, viewSecondPanel.callTime);
                // For a non-active call, switching by tapping the panel is allowed only once that
                // call is confirmed.
                viewSecondPanel.panel.setClickable(call.isConfirmed());
            }
        }
    }


    /**
     * Removal of the active call is not passed to the base fragment; only other calls go through
     * the base removal.
     */
    public void onCallRemoved(ISipCall call) {
        if (call.getId() != getActiveCallId()) {
            super.onCallRemoved(call);
        }
    }


    /**
     * calls is true when more than one call exists. A confirmed call shows the merge icon with two
     * calls and the add icon with one. For an unconfirmed call the button is disabled and its icon
     * left as it was.
     */
    private void updateAddCallOption(ISipCall call, boolean calls) {
        if (call.isConfirmed()) {
            if (calls) {
                viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.ic_calling_merge_call_active);
                viewBottomButtons.addOrMergeCall.setEnabled(true);
            } else {
                viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.button_calling_add_call);
                viewBottomButtons.addOrMergeCall.setEnabled(true);
            }
        } else {
            viewBottomButtons.addOrMergeCall.setEnabled(false);
        }
    }

    private void updateTransferCallOption(ISipCall call) {
        if (call.isConfirmed()) {
            // Transfer call option is only available with active calls
            viewBottomButtons.transfer.setEnabled(true);
        } else {
            viewBottomButtons.transfer.setEnabled(false);
        }
    }


    /**
     * Rebinds the accept and reject handlers to this call each time, so they target the call
     * currently shown in the panel.
     */
    private void initSecondCallViews(final ISipCall secondCall) {
        viewSecondPanel.panel.setVisibility(View.VISIBLE);
        updateDisplayName(secondCall, viewSecondPanel.displayName, false);
        updateAvatar(secondCall, viewSecondPanel.avatar);
        viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(), false);
            }
        });
        viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(), true);
            }
        });
        viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallHangUp(secondCall.getId());
            }
        });
    }


    /**
     * A ringing incoming second call gets audio accept and reject buttons and loses the panel
     * click. Any other state shows the switch icon and makes the whole panel a switch target.
     * Video accept is hidden in both branches.
     */
    private void updateSecondCallState(ISipCall call) {
        if (call.isIncomingCall() && call.isRinging()) {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            viewSecondPanel.rejectBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.switchBtn.setVisibility(View.GONE);
            viewSecondPanel.panel.setOnClickListener(null);
        } else {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            viewSecondPanel.rejectBtn.setVisibility(View.GONE);
            viewSecondPanel.switchBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // drop ended calls before switching
                    final Iterator i = getCallsMap().values().iterator();
                    while (i.hasNext()) {
                        ISipCall call = (ISipCall) i.next();
                        if (call.isEnded()) {
                            i.remove();
                        }
                    }
                    mCallEvents.switchCall();
                }
            });
        }
    }

    public boolean isDialpadVisible() {
        return mDialpad.getVisibility() == View.VISIBLE;
    }

    /**
     * Vibration and key tones are applied from settings on every show, since hideDialpad turns
     * both off.
     */
    public void showDialpad(boolean withAnimation) {
        if (!isDialpadVisible()) {
            mDialpad.setVisibility(View.VISIBLE);
            if (withAnimation) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation2);
                mDialpad.startAnimation(anim);
            }
            Settings settings = VippieApplication.getSettings();
            mDialpad.setVibration(settings.isButtonsVibrationEnabled());
            mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
        }
    }

    /**
     * Feedback is turned off before hiding, so a hidden pad makes no tones or vibration.
     */
    public void hideDialpad(boolean withAnimation) {
        if (isDialpadVisible()) {
            mDialpad.setVibration(false);
            mDialpad.setSounds(false);

            if (withAnimation) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation);
                mDialpad.startAnimation(anim);
            }
            mDialpad.setVisibility(View.GONE);
        }
    }

    /**
     * Toggle shared by the dialpad button and the pad's own hide request.
     */
    private void dialpad(boolean withAnimation) {
        if (isDialpadVisible()) {
            hideDialpad(withAnimation);
        } else {
            showDialpad(withAnimation);
        }
    }

    @Override
    public void onCallsSessionChanged(boolean hasActiveCall, int activeCallId, boolean localVideoOn) {
        super.onCallsSessionChanged(hasActiveCall, activeCallId, localVideoOn);

        // With an active call, video is enabled unless its URI is external, and in that case hold
        // keeps whatever state it had. getActiveCall must be non-null whenever hasActiveCall is
        // true. Without an active call, hold and video are disabled only when activeCallId matches
        // this fragment's active call id.
        if (hasActiveCall) {
            ISipCall activeCall = getActiveCall();
            if (activeCall.getUri().isExternal()) {
                viewOperationsButtons.video.setEnabled(false);
            } else {
                viewOperationsButtons.hold.setEnabled(true);
                viewOperationsButtons.video.setEnabled(true);
            }
        } else {
            if (activeCallId == getActiveCallId()) {
                viewOperationsButtons.hold.setEnabled(false);
                viewOperationsButtons.video.setEnabled(false);
            }
        }
    }


    @Override
    public void onVideoSessionChanged(boolean isVideoOn, boolean allowFullScreenVideoView) {
        // The camera switch shows only while video is on. The full-screen toggle shows while video
        // is on, or while it is off if allowFullScreenVideoView is true.
        if (isVideoOn) {
            viewOperationsButtons.video.setSelected(true);
            viewOperationsButtons.videoChangeCamera.setVisibility(View.VISIBLE);
            viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);

        } else {
            viewOperationsButtons.video.setSelected(false);
            viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

            if (allowFullScreenVideoView) {
                viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
            } else {
                viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lets the host push speaker changes, since the speaker click only asks the host to change and
     * does not repaint the button itself.
     */
    public void onSpeakerChanged(boolean selected) {
        viewOperationsButtons.speaker.setSelected(selected);
    }

    /**
     * Forwards typed digits as DTMF and closes the pad when asked; the other callbacks do nothing
     * during a call.
     */
    class DialpadListener implements Dialpad.DialpadListener {

        private DialpadListener() {
        }

        @Override
        public void onNumberChanged(String number, int eventType) {
            // Only event type 0 is acted on; for example with number "12#" the substring sent is
            // "#". The number must hold at least one character.
            if (eventType == 0) {
                // send the last entered digit as DTMF
                int len = number.length();
                mCallEvents.sendDTMF(number.substring(len - 1, len));
            }
        }

        @Override
        public void onHideDialpad() {
            // Passes false, so the pad hides without animation.
            dialpad(false);
        }

        @Override
        public void onKeyPressed(int toneCode) {
        }

        @Override
        public void isVippieNumber(boolean isVippie) {
        }

        @Override
        public void onVoiceMail() {
        }

        @Override
        public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
        }
    }


    // View holders classes

    class ViewCallPanel {
        /**
         * avatar, displayName and callTime are bound for both panels; the four button fields are
         * bound only for the second panel.
         */
        private ImageView avatar;
        private TextView displayName;
        private Chronometer callTime;
        private ImageView acceptAudioBtn;
        private ImageView acceptVideoBtn;
        private ImageView rejectBtn;
        private ImageView switchBtn;
        private View panel;

        private ViewCallPanel() {
        }
    }

    /**
     * The selected state of each toggle is what shows it as on or off.
     */
    class ViewOperationsButtons {
        public View panel;
        public ImageView speaker;
        public ImageView mic;
        public ImageView hold;
        public ImageView video;
        public ImageView videoChangeCamera;
        public ImageView videoFullScreenChange;

        private ViewOperationsButtons() {
        }
    }

    /**
     * Which of these are visible is decided by updateMainActionButton and
     * showAnswerCallButtonsIfIncomingCall.
     */
    class ViewMainButtons {
        public View panel;
        public ImageView endCall;
        public ImageView acceptCall;
        public ImageView acceptVideo;

        private ViewMainButtons() {
        }
    }

    /**
     * Their enabled states follow whether the active call is confirmed; chat can also be disabled
     * by hideButtonsOnGreetings.
     */
    class ViewBottomButtons {
        public View panel;
        public ImageView chat;
        public ImageView dialpad;
        public ImageView addOrMergeCall;
        public ImageView transfer;

        private ViewBottomButtons() {
        }
    }
}
