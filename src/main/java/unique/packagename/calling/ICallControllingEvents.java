/*
 * Actions the call fragments ask of the hosting call activity: answering and ending calls, hold,
 * audio routing, video, multi-call handling, DTMF and opening a chat.
 */
package unique.packagename.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * Actions the call fragments ask of the activity that hosts them.
 */
public interface ICallControllingEvents {

    void onCallAccept(int callId, boolean withVideo);

    void onCallHangUp(int callId);

    /**
     * Hangs up the call and makes another call the active one.
     */
    void onCallHangUpAndChangeActive(int callId);

    /**
     * Toggles hold on the active call; returns true when hold was requested.
     */
    boolean onCallInitHold();

    boolean isMicrophoneMute();

    void setMicrophoneMute(boolean mute);

    boolean isSpeakerOn();

    void changeSpeaker();

    /**
     * Turns local video on or off as videoEnable says.
     */
    void initEnableVideo(boolean videoEnable);

    void onCameraSwitch();

    /**
     * Switches the fullscreen video between fit and fill; returns the scaling now used.
     */
    RendererCommon.ScalingType onVideoScalingSwitch();

    /**
     * Starts adding another call alongside the current one.
     */
    void addCall();

    void mergeCalls();

    void switchCall();

    void initTransferring(int callId);

    void sendDTMF(String digits);

    void onChatEnter(SipUri phoneToChat, Contact contactFrom);
}
