/*
 * Switches the device's audio setup between ringing, in-call and normal states in response to
 * app-local broadcasts. The static broadcast helpers send one of three actions. The registered
 * receiver passes each action to a thread pool, which records it as the last action and applies
 * the matching state. A bluetooth disconnect submits a null action, which re-applies the last
 * state and may accept the current call through the attached activity. init must run before any
 * action is handled or setAudioNormal is called, because it creates the executor; release shuts
 * the executor down. Per-device Configuration flags skip the muting steps or add tone and mode
 * tweaks.
 */
package com.jalvatra.media.audio;

import static com.jalvatra.media.audio.AudioDeviceConfiguration.getConfigurationForThisDevice;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.jalvatra.media.audio.AudioDeviceConfiguration.Configuration;
import com.jalvatra.media.audio.bluetooth.Bluetooth;
import com.jalvatra.media.audio.bluetooth.IBluetoothListener;
import com.jalvatra.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.util.VersionManager;

//Should observe connect/disconnect bluetooth device
public class AudioController {

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed controller, or
	 * null before any is built.
	 */
	public static AudioController instance;

	/**
	 * Each action string serves both as a broadcast intent action and as the value remembered in
	 * mLastAction.
	 */
	public static final String ACTION_AUDIO_RINGING = "com.jalvatra.audio.RINGING";
	public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.IN_CALL";
	public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.NORMAL";

	/**
	 * Created in init with five threads, so submitted action tasks may run in parallel rather than
	 * strictly in arrival order.
	 */
	private ScheduledExecutorService mExecutor;
	/**
	 * Last non-null action received; a null value is treated as ACTION_AUDIO_NORMAL when the state
	 * is applied.
	 */
	private String mLastAction;

	private AudioManager mAudioManager;
	private Context mContext;

	private BroadcastReceiver receiver;
	private CallActivity activity;
	private Bluetooth mBluetooth;
	private AudioManager.OnAudioFocusChangeListener mFocusListener;
	/**
	 * Pending delayed re-application of normal mode from setAudioNormal; setAudioInCall cancels
	 * it.
	 */
	private ScheduledFuture<?> mNormalReset;

	public AudioController(Context context) {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d("AudioController action: " + action);
				scheduleActionHandle(action);
			}
		};

		mContext = context;
		mBluetooth = new Bluetooth(context);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		instance = this;
	}

	public void init() {
		Log.d("AudioController initializing...");

		// Created before the receiver is registered, so a broadcast that arrives at once finds an
		// executor to submit to.
		mExecutor = Executors.newScheduledThreadPool(5);
		registerBroadcastReceiver();

		mBluetooth.init();
		mBluetooth.setListener(bluetoothListener);

		Log.d("AudioController initialized");
	}

	public void release() {
		Log.d("AudioController releasing...");

		if (mBluetooth != null) {
			mBluetooth.setListener(null);
			mBluetooth.release();
		}

		unregisterBroadcastReceiver();
		releaseExecutor();

		Log.d("AudioController released");
	}

	private void releaseExecutor() {
		try {
			// Drops queued tasks, including a pending normal-mode reset. Later submits are
			// rejected: scheduleActionHandle catches this, but setAudioNormal does not.
			mExecutor.shutdownNow();
		} catch (Exception e) {
			Log.w("AudioController release executor error: " + e);
		}
	}

	public void setAudioInCall() {
		final Configuration configuration = getConfigurationForThisDevice();

		Log.i(String.format("AudioController device %s model: %s (%s)", VersionManager.getManufacturer(),
				VersionManager.getModel(), VersionManager.getPlatformVersion()));
		Log.i("AudioController configuration " + configuration);

		if (mNormalReset != null) {
			// With false, a reset that is already running may finish, but a pending one will no
			// longer force normal mode over the call mode set below.
			mNormalReset.cancel(false);
		}

		// The steps run in a fixed order: mute music, unmute the microphone, take focus, set the
		// mode, then unmute the voice call stream.
		muteNonCallStreams(configuration);
		setMicrophoneMute(configuration, false);
		requestAudioFocus(configuration);
		setAudioMode(configuration);
		unmuteCallStream(configuration);
	}

	private void setMicrophoneMute(Configuration configuration, boolean mute) {
		// With the Sony flag the microphone mute state is never touched, in either direction.
		if (configuration.isHackEnabled(Configuration.HACK_SONY)) {
			return;
		}
		mAudioManager.setMicrophoneMute(mute);
	}

	private void unmuteCallStream(Configuration configuration) {
		if (configuration.isHackEnabled(Configuration.HACK_SONY)) {
			return;
		}
		mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
	}

	private void requestAudioFocus(Configuration configuration) {
		if (!configuration.isAudioFocusEnabled()) return;

		try {
			Log.d("AudioController requesting audio focus");

			AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					Log.d("AudioController onAudioFocusChange: " + focusChange);
				}
			};

			// Kept so that abandonAudioFocus can release focus with the same listener object.
			mFocusListener = listener;
			int requestAudioFocus = mAudioManager.requestAudioFocus(listener, // listener
					AudioManager.STREAM_VOICE_CALL, // stream type
					AudioManager.AUDIOFOCUS_GAIN); // duration hint
			Log.d("AudioController requested audio focus result: " + requestAudioFocus);

		} catch (Exception e) {
			Log.w("AudioController request audio focus error: " + e);
		}
	}

	private void abandonAudioFocus(Configuration configuration) {
		if (!configuration.isAudioFocusEnabled()) return;

		// Abandons focus with the listener used in the request.
		int result = mAudioManager.abandonAudioFocus(mFocusListener); // listener
		Log.d("AudioController abandoned audio focus result: " + result);
	}

	private void setAudioModeBasingOnLastAction() {
		// Example: a bluetooth disconnect before any broadcast leaves mLastAction null, which
		// leads to setAudioNormal plus disableBluetooth.
		final String action = (mLastAction == null ? ACTION_AUDIO_NORMAL : mLastAction);

		if (ACTION_AUDIO_IN_CALL.equals(action)) {
			setAudioInCall();
		}
		if (ACTION_AUDIO_NORMAL.equals(action)) {
			setAudioNormal();
			disableBluetooth();
		}
		if (ACTION_AUDIO_RINGING.equals(action)) {
			setAudioRinging();
		}
	}

	public void setAudioNormal() {
		final Configuration configuration = getConfigurationForThisDevice();

		abandonAudioFocus(configuration);
		// Normal mode is set at once, even when bluetooth is connected, unlike the in-call path.
		setAudioMode(AudioManager.MODE_NORMAL);
		unmuteNonCallStreams(configuration);

		Runnable action = new Runnable() {
			@Override
			public void run() {
				setAudioMode(AudioManager.MODE_NORMAL);
				// If the mode read back is still not normal, it is set a second time directly.
				if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
			}
		};
		// After five seconds the normal mode is applied again and re-checked, unless a new call
		// has started meanwhile. The executor must be initialised
		// first, so this throws if init() has not run.
		mNormalReset = mExecutor.schedule(action, 5000, TimeUnit.MILLISECONDS);
	}

	public void setAudioRinging() {
		// Ringing only tries to connect bluetooth and leaves the audio mode and stream mutes
		// unchanged.
		enableBluetoothIfAvailable();
	}

	private void muteNonCallStreams(Configuration configuration) {
		if (configuration.isHackEnabled(Configuration.HACK_SONY)) {
			return;
		}
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}

	private void unmuteNonCallStreams(Configuration configuration) {
		if (configuration.isHackEnabled(Configuration.HACK_SONY)) {
			return;
		}
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	private void setAudioMode(Configuration configuration) {
		Log.d("AudioController set audio mode for configuration");

		// The tone step runs even when bluetooth is connected; only the mode change below is
		// skipped.
		applyToneHackIfNeeded(configuration);

		if (!mBluetooth.connected()) {
			int audioMode = configuration.getAudioMode();
			// Example: with a configured mode other than MODE_IN_CALL and the SGS flag set, the
			// device switches to MODE_IN_CALL first and then to the configured mode on the next
			// line.
			applyGalaxyHackIfNeeded(configuration);
			setAudioMode(audioMode);
		} else {
			Log.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
		}
	}

	private void applyGalaxyHackIfNeeded(Configuration configuration) {
		int audioMode = configuration.getAudioMode();
		boolean galaxyHack = configuration.isHackEnabled(Configuration.HACK_SGS);

		//hack for galaxy devices
		if (audioMode != AudioManager.MODE_IN_CALL && galaxyHack) {
			Log.i("AudioController applying galaxy hack");
			setAudioMode(AudioManager.MODE_IN_CALL);
		}
	}

	private void applyToneHackIfNeeded(Configuration configuration) {
		boolean toneHack = configuration.isHackEnabled(Configuration.HACK_TONE);

		if (toneHack) {
			// A short tone is started and stopped at once on the voice call stream, and the
			// generator is released before the mode is set.
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
			tone.startTone(41);
			tone.stopTone();
			tone.release();
		}
	}

	private void scheduleActionHandle(final String action) {
		try {
			mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					// Null comes only from the bluetooth disconnect path. It leaves mLastAction as
					// it was, so the previous state is applied again.
					if (action == null && activity != null) {
						activity.acceptCurrentCall();
					}
					if (action != null) {
						mLastAction = action;
					}
					setAudioModeBasingOnLastAction();
				}
			});
		} catch (Exception e) {
			Log.w("AudioController submit action error: " + e);
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_AUDIO_RINGING);
		filter.addAction(ACTION_AUDIO_IN_CALL);
		filter.addAction(ACTION_AUDIO_NORMAL);

		try {
			// From API level 33, the receiver is registered as not exported. The actions are only
			// ever sent with this app's package set.
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
			Log.w("AudioController error registering broadcast receiver: " + e);
		}
	}

	private void unregisterBroadcastReceiver() {
		try {
			mContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.w("AudioController error unregistering broadcast receiver: " + e);
		}
	}

	public static void broadcastAudioRinging(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_RINGING);
		sendBroadcast(context, intent);
	}

	public static void broadcastAudioInCall(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_IN_CALL);
		sendBroadcast(context, intent);
	}

	public static void broadcastAudioNormal(Context context) {
		Intent intent = new Intent(ACTION_AUDIO_NORMAL);
		sendBroadcast(context, intent);
	}

	private static void sendBroadcast(Context context, Intent intent) {
		try {
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.w(String.format("AudioController error sending broadcast:%s e:%s", intent.getAction(), e));
		}
	}

	private void handleBluetoothConnected() {
		Log.i("AudioController handle bluetooth connected");
	}

	private void setAudioMode(int mode) {
		Log.v("AudioController setting audio manager mode: " + mode);
		mAudioManager.setMode(mode);
	}

	private void handleBluetoothDisconnected() {
		Log.w("AudioController handle bluetooth disconnected");
		scheduleActionHandle(null);
	}

	/**
	 * Initialised with the instance, before the constructor body runs, so it already exists when
	 * init hands it to mBluetooth.
	 */
	private IBluetoothListener bluetoothListener = new IBluetoothListener() {
		@Override
		public void onBluetoothConnected(boolean connected) {
			if (connected) {
				handleBluetoothConnected();
			} else {
				handleBluetoothDisconnected();
			}
		}
	};

	/**
	 * try to connect to BT unit if one exist.
	 */
	private void enableBluetoothIfAvailable() {
		Log.d("Bluetooth checking...");
		// These two values are only logged. Whether a connection is attempted depends solely on
		// the default adapter existing and being on.
		boolean supported = Bluetooth.isBluetoothSupported();
		boolean enabled = VippieApplication.getSettings().isBluetoothEnable();
		Log.d(String.format("Bluetooth supported:%b enabled:%b", supported, enabled));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) return;

		mBluetooth.connect(true);
	}

	public void disableBluetooth() {
		// Disconnects only when a connection exists, so calling it in the normal state with no
		// headset does nothing.
		if (!mBluetooth.connected()) return;
		mBluetooth.connect(false);
	}

	public static AudioController getInstance() {
		return instance;
	}

	/**
	 * The activity is used only by the null-action path to accept the current call; until this is
	 * called, that step is skipped.
	 */
	public void initActivity(CallActivity activity) {
		this.activity = activity;
	}
}
