/*
 * Plays the call-related sounds and vibrations for the SIP layer: incoming-call ringing,
 * vibration-only knocking, looping dialing, on-hold and beep tones, and one-shot message sounds.
 * It also steps the volume of the voice-call and ring streams. Ringing and knocking each run a
 * MediaPlayerRingtoneThread, which starts vibrating when started and then polls the ringer mode
 * while it plays; the two fields can point at the same thread. Dialing, on-hold music and the
 * looping beep share the single mMediaPlayer field, so only one of them plays at a time, and any
 * of their stop methods ends whichever one is playing. Ringtone and vibration come from
 * per-contact policies, falling back to the "settings_global" policy when custom notification is
 * off.
 */
package unique.packagename.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jalvatra.sip.AbstractSipMediaManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.IOException;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

public class SipMediaManager extends AbstractSipMediaManager {
	protected Context mContext;

	/**
	 * Ringing thread for an incoming call, null when not ringing. startRinging also stores it in
	 * mKnockingThread, so startKnocking does nothing while the phone rings.
	 */
	protected MediaPlayerRingtoneThread mRingingThread;
	protected MediaPlayerRingtoneThread mKnockingThread;
	/**
	 * Shared by the dialing tone, on-hold music and looping beep; each of their start methods does
	 * nothing while it is non-null.
	 */
	protected MediaPlayer mMediaPlayer;

	protected AudioManager mAudioManager;
	protected Vibrator mVibrator;

	public SipMediaManager(Context context) {
		this.mContext = context;
		mAudioManager = (AudioManager) this.mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Steps the in-call voice stream one notch and shows the system volume panel; the ring methods
	 * below do the same on the ring stream.
	 */
	@Override
	public void incVoiceVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				AudioManager.ADJUST_RAISE,
		
				AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decVoiceVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

	}

	@Override
	public void incRingVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decRingVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	private Uri getVippieRingtoneUri() {
		return getRawResource(R.raw.incoming_call);
	}

	private Uri getVippieSmsRingtoneUri() {
		return getRawResource(R.raw.incoming_sms);
	}

	private Uri getVippieOutgoingSmsRingtoneUri() {
		return getRawResource(R.raw.sent_sms);
	}

	/**
	 * Does nothing while a ringing thread exists. If the caller's policy mutes them, the thread
	 * gets a null URI and TYPE_OFF, so it plays no sound. With custom notification on, the
	 * caller's ringtone and vibration are used; otherwise the global policy's are.
	 */
	@Override
	public void startRinging(SipUri displayedSipUri) {
		if (null == mRingingThread) {
            Log.d("SipAudioManager: is default vippie ringtone enabled?: " + VippieApplication.getSettings().isVippieRingtoneOn());

            PoliciesRepository policiesRepository = new PoliciesRepository();
			Uri ringtoneUri = null;
			VibrationPreference.Type vibrationType = VibrationPreference.Type.TYPE_OFF;

			// The policy is looked up by the user part of the displayed URI, with type 0.
			Policy policy = policiesRepository.fetch(displayedSipUri.getUser(), 0);
			if(!policy.isMuteEnabledAndValidate()) {
				if(policy.enableCustomNotification()) {
					ringtoneUri = policy.getCallRingtoneUri();
					vibrationType = policy.getCallVibrateType();
				} else {
					Policy globalPolicy = policiesRepository.fetch("settings_global", 0);
					ringtoneUri = globalPolicy.getCallRingtoneUri();
					vibrationType = globalPolicy.getCallVibrateType();
				}
			}

			mRingingThread = new MediaPlayerRingtoneThread(ringtoneUri, vibrationType);
			mRingingThread.start();
			// Sharing the thread means stopKnocking also ends the ringing, and startKnocking
			// cannot start a second thread during it.
			mKnockingThread = mRingingThread;
		}
	}

	@Override
	public void stopRinging() {
		if (null != mRingingThread) {
			mRingingThread.stopPlaying();
			// Knocking is cleared only when it is this same thread; a separate knocking thread
			// keeps running.
			if (mKnockingThread == mRingingThread) {
				mKnockingThread = null;
			}
			mRingingThread = null;
		}

	}

	/**
	 * Knocking passes a null URI, so the thread only vibrates, with the default pattern, and only
	 * if the ringer is not silent.
	 */
	@Override
	public synchronized void startKnocking() {
		if(mKnockingThread == null) {
			mKnockingThread = new MediaPlayerRingtoneThread(null, VibrationPreference.Type.TYPE_DEFAULT);
			mKnockingThread.start();
		}
	}

	@Override
	public synchronized void stopKnocking() {
		if(mKnockingThread != null) {
			mKnockingThread.stopPlaying();
			mKnockingThread = null;
		}
	}

	/**
	 * Returns a started, looping player on the voice-call stream at 80% volume. If the resource
	 * cannot be loaded it returns null, so the caller's field stays null and a later start tries
	 * again.
	 */
	@SuppressWarnings("deprecation")
	private MediaPlayer startLoopingPlayer(int resourceId) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

		try {
			mediaPlayer.setDataSource(mContext, getRawResource(resourceId));
			mediaPlayer.prepare();
			mediaPlayer.setVolume(0.8f, 0.8f);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IOException e) {
			Log.e(e);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		return mediaPlayer;
	}

	@Override
	public synchronized void startDialing() {
		Log.d("SipAudioManager - Start dialing");
		if (mMediaPlayer == null) {
			mMediaPlayer = startLoopingPlayer(R.raw.dialing);
		}
	}

	private Uri getRawResource(int resourceId) {
		return Uri.parse(String.format("android.resource://%s/%d",
				mContext.getPackageName(),
				resourceId));
	}

	/**
	 * Stops and releases whatever player the shared field holds, which may also be on-hold music
	 * or the beep. Exceptions from stop or release are ignored.
	 */
	@Override
	public synchronized void stopDialing() {
		Log.d("SipAudioManager - Stop dialing");
		if (mMediaPlayer != null) {
			try{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			catch(Exception e){}
		}
	}

	@Override
	public void startPlayOnHoldMusic() {
		if (mMediaPlayer == null) {
			mMediaPlayer = startLoopingPlayer(R.raw.onhold);
		}
	}

	@Override
	public void stopPlayOnHoldMusic() {
		if (mMediaPlayer != null) {
			try{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch(Exception e) {
				Log.e("Smth is wrong with stop play music on hold", e);
			}
		}
	}

	@Override
	public void onAccounts(ISipManager sipService) {}

	/**
	 * Always vibrates once first (unless silent), even when no policy is found or the policy is
	 * muted. Without custom notification, the global policy of the same type supplies the message
	 * sound.
	 */
	@Override
	public void playNotification(String userId, String groupId) {
		SipMediaManager.knockOneTime(mContext);

		Log.d("SipAudioManager: is default vippie sms ringtone enabled?: " + VippieApplication.getSettings().isVippieSmsRingtoneOn());
		Policy policy = getPolicy(userId, groupId);
		if(policy == null) {
			return;
		}

		if(policy.isMuteEnabledAndValidate()) {
			return;
		}

		if(!policy.enableCustomNotification()) {
			policy = new PoliciesRepository().fetch("settings_global", policy.getType());
		}

		// getRingtoneForUri falls back to the default notification sound when the URI yields no
		// ringtone.
		Ringtone ringtone = getRingtoneForUri(policy.getMessageRingtoneUri());
		ringtone.play();
	}

	/**
	 * Returns null when both ids are empty. When both are given, the group lookup (type 1) runs
	 * last and wins over the user's (type 0).
	 */
	private Policy getPolicy(String userId, String groupId) {
		Policy userOfGroupPolicy = null;
		PoliciesRepository policiesRepository = new PoliciesRepository();
		if(!TextUtils.isEmpty(userId)) {
			userOfGroupPolicy = policiesRepository.fetch(userId, 0);
		}

		if(!TextUtils.isEmpty(groupId)) {
			userOfGroupPolicy = policiesRepository.fetch(groupId, 1);
		}
		return userOfGroupPolicy;
	}

	private Ringtone getRingtoneForUri(Uri uri) {
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
		if(ringtone == null) {
			ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return ringtone;
	}

	/**
	 * The sent-message sound is a bundled raw resource, with the default notification sound as
	 * fallback.
	 */
	@Override
	public void playMessageSent() {
		Uri customRingtoneUri = getVippieOutgoingSmsRingtoneUri();
		Ringtone ringtone = null;

		if(customRingtoneUri != null) {
			ringtone = getRingtoneForUri(customRingtoneUri);
		}

		if(ringtone != null) ringtone.play();

	}

	/**
	 * One ringing or knocking session. stopPlaying only clears the flag; the thread itself
	 * releases the player and cancels vibration once its polling loop sees the flag cleared,
	 * within about 100 ms.
	 */
	class MediaPlayerRingtoneThread extends Thread {
		private boolean mPlaying = false;
		private Uri mRingtoneUri = null;
		private MediaPlayer mMediaPlayer = null;
		private VibrationPreference.Type mVibrationType;

		public MediaPlayerRingtoneThread(Uri ringtoneUri, @NonNull VibrationPreference.Type vibrationType) {
			mRingtoneUri = ringtoneUri;
			mVibrationType = vibrationType;
		}

		public synchronized void stopPlaying() {
			mPlaying = false;
		}

		/**
		 * Sets the flag before the thread runs, so run sees it. Vibration starts here: the pattern
		 * from the vibration type repeats from index 0 until stopMediaPlayer cancels it. There is
		 * no vibration in silent mode.
		 */
		@Override
		public synchronized void start() {
			mPlaying = true;

			if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				mVibrator.vibrate(mVibrationType.getVibrationTime(), 0);
			}
			super.start();
		}

		@Override
		public void run() {
			// stopPlaying may have been called between start and run; then nothing is played and
			// the vibrator is cancelled.
			if (!mPlaying) {
				stopMediaPlayer();
				return;
			}

			// The ringer mode is polled every 100 ms. When it changes back to normal, the player
			// is started, which does nothing if one already exists or the URI is null.
			int prevMode = mAudioManager.getRingerMode();
			startMediaPlayer();

			// The outer loop resumes polling after an IllegalStateException or an interrupt, so
			// only stopPlaying ends the session.
			while (mPlaying) {
				try {
					while (mPlaying) {
						Thread.sleep(100);
						int mode = mAudioManager.getRingerMode();
						if (prevMode != mode) {
							if (mode == AudioManager.RINGER_MODE_NORMAL) {
								startMediaPlayer();
							}
							prevMode = mode;
						}
					}
				} catch (IllegalStateException e) {
					Log.e(e);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			stopMediaPlayer();
		}

		private void startMediaPlayer() {
			if(mRingtoneUri == null) {
				return;
			}

			if (mMediaPlayer == null) {
                int streamType;
                // Plays on the voice-call stream when the Bluetooth setting is on, and on the ring
                // stream otherwise.
                streamType = VippieApplication.getSettings().isBluetoothEnable() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
				mMediaPlayer = playWithMediaPlayer(mRingtoneUri, streamType, true);
			}
		}

		private void stopMediaPlayer() {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}
	}

	private MediaPlayer playWithMediaPlayer(Uri uri, int streamType) {
		return playWithMediaPlayer(uri, streamType, false);
	}

	/**
	 * Creates, prepares and starts a player for the URI. Looping players are kept and released by
	 * their owner; non-looping ones release themselves on completion. Any exception during setup
	 * releases the player.
	 */
	private MediaPlayer playWithMediaPlayer(Uri ringtone, final int streamType, final boolean loopingPlayer) {
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			Log.d("SipAudioManager playing with media player: " + ringtone);
			mediaPlayer.setDataSource(mContext, ringtone);
			mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (!loopingPlayer) {
						Log.d("SipAudioManager releasing media player on completion");
						releaseMediaPlayer(mp);
					}
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setLooping(loopingPlayer);

		} catch (Exception testException) {
			Log.w("SipAudioManager error starting media player");
			releaseMediaPlayer(mediaPlayer);
		}
		return mediaPlayer;
	}

	private Context getService() {
		return SipManager.getService();
	}

	private void releaseMediaPlayer(MediaPlayer mediaPlayer)  {
		if(mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				Log.w("SipAudioManager error stoping media player: "+e);
			}
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				Log.w("SipAudioManager error releasing media player: " + e);
			}
		}
	}

    /**
     * Vibrates once for 200 ms unless the ringer is in silent mode.
     */
    public static void knockOneTime(Context context) {
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null && isKnockingAllowed(context)) {
            mVibrator.vibrate(200);
        }
    }

    public static boolean isKnockingAllowed(Context context) {
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

	/**
	 * One-shot beep on the voice-call stream; the player releases itself on completion and is not
	 * kept in any field.
	 */
	@Override
	public void playBeepBeepShort() {
		playWithMediaPlayer(R.raw.beepbeep1s,  AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public void startBeepBeep() {
		Log.d("SipAudioManager - startBeepBeep");
		if (mMediaPlayer == null) {
			mMediaPlayer = startLoopingPlayer(R.raw.beepbeep4s);
		}
	}

	@Override
	public void stopBeepBeep() {
		Log.d("SipAudioManager - stopBeepBeep");
		if (mMediaPlayer != null) {
			try{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}catch(Exception e){}
		}
	}

	private void playWithMediaPlayer(int resourceId, int streamType) {
		playWithMediaPlayer(getRawResource(resourceId), streamType);
	}
}
