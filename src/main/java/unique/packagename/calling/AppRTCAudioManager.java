package unique.packagename.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipMediaManager;

/**
 * AppRTCAudioManager manages all audio related parts of a call.
 * 
 */
public class AppRTCAudioManager {
	
	private final static String TAG = "AppRTCAudioManager";
	private boolean initialized = false;
	private AudioManager audioManager;
	
	// Saved audio states that are modified in this class.
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;
	
	private AudioDevice defaultAudioDevice;
	private AudioMode currentMode = AudioMode.NONE;
	private boolean playMusicOnHold = true;
	private SipMediaManager mMediaManager;
	
	private boolean isModeChangedBeforeInit = false;
	
	// Contains a list of available audio devices. A Set collection is used to
	// avoid duplicate elements.
	private final Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();
	private BroadcastReceiver wiredHeadsetReceiver;
	private AudioDevice selectedAudioDevice;
	
	private OnAudioDeviceStateChanged onDeviceStateChanged;
	
	/**
	 * Toggling needs two devices; with only a wired headset, or only a speaker, this does nothing.
	 */
	public void changeSpeaker(){
		if(initialized && audioDevices.size() < 2)
			return;
		if (initialized){
			AudioDevice device;
			switch (selectedAudioDevice){
				case EARPIECE: {
					device = AudioDevice.SPEAKER_PHONE;
					break;
				}
				case SPEAKER_PHONE: {
					device = AudioDevice.EARPIECE;
					break;
				}
				default: {
					device = selectedAudioDevice;
					break;
				}
			};
			setAudioDevice(device);
		} else {
			// Before init there is no selected device yet, so the toggle is only recorded and
			// init() applies it. Two calls cancel each other out.
			isModeChangedBeforeInit = !isModeChangedBeforeInit;
		}
	}
	
	public interface OnAudioDeviceStateChanged {
		public void onSpeakerChanged(boolean isOn);
	}
	
	public enum AudioDevice {
		SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
	}
	
	public enum AudioMode {
		NONE, RINGING, DIALING, ACTIVE, STOP, CLOSE;
	}

	/* Construction */
	static AppRTCAudioManager create(Context context, OnAudioDeviceStateChanged onDeviceStateChanged) {
		return new AppRTCAudioManager(context,onDeviceStateChanged);
	}

	private AppRTCAudioManager(Context context, OnAudioDeviceStateChanged onDeviceStateChanged) {
		this.onDeviceStateChanged = onDeviceStateChanged;
		audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		AppRTCUtils.logDeviceInfo(TAG);
	}
	
	public void init(Context context, boolean isSpeakerUsed) {
		// A second init() would overwrite the saved states with in-call values, and close() would
		// then restore those.
		if (initialized)
			return;
		// Store current audio state so we can restore it when close() is called.
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();
		// Set audio mode to voice call, voice communication with echo canceler
		// (if available).
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		
		// Always disable microphone mute during a call.
		setMicrophoneMute(false);
		
		// Apply a speaker toggle requested before init
		if (isModeChangedBeforeInit) {
			isSpeakerUsed = !isSpeakerUsed;
			isModeChangedBeforeInit = false;
		}
		
		// The requested speaker state decides the default; without an earpiece it is the speaker
		if (isSpeakerUsed || !hasEarpiece(context)){
			defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
		} else {
			defaultAudioDevice = AudioDevice.EARPIECE;
		}
		
		// Must follow the default choice, because the device selection falls back to
		// defaultAudioDevice.
		this.updateAudioDeviceState(context, hasWiredHeadset());
		
		// Listen for Plug in and out for wired headset socket
		this.registerForWiredHeadsetIntentBroadcast(context);

		mMediaManager = new SipMediaManager(context);
		
		// Set last, so changeSpeaker() keeps recording toggles until the whole setup has run.
		initialized = true;
	}
	
	public void close(Context context) {
		// Resetting to NONE first makes the CLOSE branch below always stop the tones and play the
		// short beep, even on a repeated close().
		setAudioMode(AudioMode.NONE, true, null);
		if (initialized){
			unregisterForWiredHeadsetIntentBroadcast(context);
			// Restore previously stored audio states.
			setSpeakerphoneOn(savedIsSpeakerPhoneOn);
			setMicrophoneMute(savedIsMicrophoneMute);
			// Restore previous Audio mode
			audioManager.setMode(savedAudioMode);
			initialized = false;
		}
		// Releases the transient focus that RINGING requests with a null listener.
		audioManager.abandonAudioFocus(null);
		setAudioMode(AudioMode.CLOSE, true, null);
	}
	
	/**
	 * Changes default audio device.
	 */
	public boolean setAudioDevice(AudioDevice device) {
		// Returns false when the device is already selected, so repeated state updates do no work.
		if (selectedAudioDevice == device){
			return false;
		}
		
		// Speakerphone routing changes only when both earpiece and speaker exist. Otherwise the
		// device is just recorded, and unless it is the wired headset it also becomes the new default.
		boolean redirect = audioDevices.size() >= 2 && audioDevices.contains(AudioDevice.EARPIECE) 
									&& audioDevices.contains(AudioDevice.SPEAKER_PHONE);
		
		if (redirect){
			switch (device) {
				case SPEAKER_PHONE:
					setSpeakerphoneOn(true);
					selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
					break;
				case EARPIECE:
					setSpeakerphoneOn(false);
					selectedAudioDevice = AudioDevice.EARPIECE;
					break;
				case WIRED_HEADSET:
					setSpeakerphoneOn(false);
					selectedAudioDevice = AudioDevice.WIRED_HEADSET;
					break;
				default:
					Log.e(TAG, "Invalid audio device selection");
					break;
			}
		} else {
			selectedAudioDevice = device;
			if (device != AudioDevice.WIRED_HEADSET)
				defaultAudioDevice = device;
		}
		return true;
	}

	/**
	 * Returns current set of available/selectable audio devices.
	 */
	public Set<AudioDevice> getAudioDevices() {
		// A copy, so callers can neither change the set nor see later updates to it.
		return Collections.unmodifiableSet(new HashSet<AudioDevice>(audioDevices));
	}
	
	/**
	 * Returns the currently selected audio device.
	 */
	public AudioDevice getSelectedAudioDevice() {
		return selectedAudioDevice;
	}
	
	/* Receiver which handles changes in wired headset availability. */
	private void registerForWiredHeadsetIntentBroadcast(Context context) {
		// Registers one receiver at most. ACTION_HEADSET_PLUG is sticky, so the current plug state
		// arrives right after registering.
		if (wiredHeadsetReceiver != null)
			return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		wiredHeadsetReceiver = new BroadcastReceiver() {
			private static final int STATE_UNPLUGGED = 0;
			private static final int STATE_PLUGGED = 1;
			private static final int HAS_NO_MIC = 0;
			private static final int HAS_MIC = 1;
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras count as unplugged and without a microphone.
				final int state = intent.getIntExtra("state", STATE_UNPLUGGED);
				final int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
				final String name = intent.getStringExtra("name");
				StringBuilder sb = new StringBuilder();
				sb.append("BroadcastReceiver.onReceive").append(AppRTCUtils.getThreadInfo()).append(
													": a=").append(intent.getAction());
				sb.append(", s=").append(state == STATE_UNPLUGGED ? "unplugged" : "plugged");
				sb.append(", m=").append(microphone == HAS_MIC ? "mic" : "no mic");
				sb.append(", n=").append(name);
				sb.append(", sb=").append(isInitialStickyBroadcast());
				boolean hasWiredHeadset = (state == STATE_PLUGGED) ? true : false;
				switch (state) {
					case STATE_UNPLUGGED:
						updateAudioDeviceState(context, hasWiredHeadset);
						break;
					case STATE_PLUGGED:
						// A plug event while the headset is already selected would only reselect
						// it.
						if (selectedAudioDevice != AudioDevice.WIRED_HEADSET){
							updateAudioDeviceState(context, hasWiredHeadset);
						}
						break;
					default:
						Log.e(TAG, "Invalid state");
						break;
				}
			}
		};
		context.registerReceiver(wiredHeadsetReceiver, filter);
	}

	/* Unregister receiver for broadcasted ACTION_HEADSET_PLUG intent. */
	private void unregisterForWiredHeadsetIntentBroadcast(Context context) {
		if (wiredHeadsetReceiver == null) 
			return;
		if (context instanceof Activity){
			context.unregisterReceiver(wiredHeadsetReceiver);
		}
		// The reference is dropped even when the context is not an Activity, so the next init()
		// registers a new receiver.
		wiredHeadsetReceiver = null;
	}
	
	private void setSpeakerphoneOn(boolean on) {
		// The listener hears every request, including ones that leave the speaker unchanged.
		if (onDeviceStateChanged != null){
			onDeviceStateChanged.onSpeakerChanged(on);
		}
		if (audioManager.isSpeakerphoneOn() == on)
			return;
		audioManager.setSpeakerphoneOn(on);
	}
	
	/** Sets the microphone mute state. */
	public void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) 
			return;
		audioManager.setMicrophoneMute(on);
	}
	
	/** Gets the current microphone mute state. */
	public boolean isMicrophoneMute() {
		return audioManager.isMicrophoneMute();
	}
	
	private boolean hasEarpiece(Context context) {
		// The telephony feature is used as the sign that the device has an earpiece.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Checks whether a wired headset is connected or not.
	 */
	@Deprecated
	private boolean hasWiredHeadset() {
		return audioManager.isWiredHeadsetOn();
	}
	
	public void updateAudioDeviceState() {
		// Update the set of available audio devices.
		audioDevices.add(AudioDevice.EARPIECE);
	}
	
	public void updateAudioDeviceState(Context context, boolean hasWiredHeadset) {
		// Update the set of available audio devices.
		audioDevices.clear();
		if (hasWiredHeadset) {
			// If a wired headset is connected, then it is the only possible option.
			audioDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			// No wired headset, hence the audio-device list can contain speaker
			// phone (on a tablet), or speaker phone and earpiece (on mobile phone).
			audioDevices.add(AudioDevice.SPEAKER_PHONE);
			if (hasEarpiece(context)) {
				audioDevices.add(AudioDevice.EARPIECE);
			}
		}
		// Switch to correct audio device given the list of available audio devices.
		if (hasWiredHeadset) {
			setAudioDevice(AudioDevice.WIRED_HEADSET);
		} else  if (audioDevices.contains(defaultAudioDevice)) {
			setAudioDevice(defaultAudioDevice);
		} else {
			setAudioDevice(AudioDevice.SPEAKER_PHONE);
		}
	}
	
	/**
	 * True if the mobile hands-free state is enabled (on speakers)
	 */
	public boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}
	
	
	/**
	 * Sets mode for the ringtones and for dialed tones
	 *
	 * @param mode the new audio mode
	 */
	public void setAudioMode(AudioMode mode, boolean short_beepbeep, SipUri who) {
		ISipMediaManager mediaManager = VippieApplication.getSipManager().getMediaManager();
		switch (mode) {
			case RINGING:
				// A short beep replaces the ringtone and requests no audio focus.
				if(short_beepbeep){
					mediaManager.startBeepBeep();
				} else {
					mediaManager.startRinging(who);
					audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				}
				break;
			case DIALING:
				mediaManager.startDialing();
				break;
			case ACTIVE:
				// A repeated ACTIVE switches hold music. Here short_beepbeep set to true, or hold
				// music disabled, stops it.
				if(currentMode == AudioMode.ACTIVE){
					if(playMusicOnHold && !short_beepbeep){
						mediaManager.startPlayOnHoldMusic();
					} else {
						mediaManager.stopPlayOnHoldMusic();
					}
				} else{
					// Stop all tones once the call becomes active.
					mediaManager.stopRinging();
					mediaManager.stopKnocking();
					mediaManager.stopDialing();
					mediaManager.stopBeepBeep();
				}
				break;
			case STOP:
				// STOP and CLOSE skip the tone shutdown when already in that mode.
				if(currentMode != AudioMode.STOP){
					mediaManager.stopRinging();
					mediaManager.stopKnocking();
	       			mediaManager.stopDialing();
	       			mediaManager.stopBeepBeep();
				}
				break;
			case CLOSE:
				if(currentMode!=AudioMode.CLOSE){
					mediaManager.stopRinging();
					mediaManager.stopKnocking();
					mediaManager.stopDialing();
					mediaManager.stopBeepBeep();
					mediaManager.playBeepBeepShort();
				}
				break;
			default:
				break;
		}
		// Recorded for every mode, NONE included, so the guards above compare against the last
		// call.
		currentMode = mode;
	}
	
	public void setPlayMusicOnHold(boolean enabled){
		playMusicOnHold = enabled;
		// Disabling stops the music at once. Enabling starts it only at the next repeated ACTIVE.
		if(!playMusicOnHold){
			VippieApplication.getSipManager().getMediaManager().stopPlayOnHoldMusic();
		}
	}
}
