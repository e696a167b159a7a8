/*
 * Picks audio settings for the running handset from a fixed table of per-model overrides. The
 * static initializer fills a map from Device keys (lower-case model plus a platform version or
 * "any") to Configuration objects built with chained setters. getConfigurationForThisDevice tries
 * the exact model and version first, then the model's "any" entry, then a default Configuration,
 * and caches whichever it finds. Configuration keeps raw codes and resolves them when asked, using
 * reflection on AudioManager and MediaRecorder to find constants that older platforms lack.
 * SoundPreprocessingConfig holds noise-suppression and dereverb values that some entries attach.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import unique.packagename.util.VersionManager;

public class PJSIPAudioDevices {
	/**
	 * Returned when no table entry matches; its hack bits come from VersionManager.isSamsung() at
	 * class-load time.
	 */
	private static final Configuration DEFUALT_CONFIGURATION = new Configuration();
	/**
	 * Filled once by init(); a key matches only when both its model and platform strings are
	 * equal.
	 */
	private static HashMap<Device, Configuration> sConfigurations = new HashMap<Device, Configuration>();
	/**
	 * Null until the first getConfigurationForThisDevice call, which fills it.
	 */
	private static Configuration sConfiguration;
	/**
	 * Must stay declared above the static block: static initializers run in textual order, so if
	 * it moved below, init() would read null and the entries using it would get no preprocessing
	 * config.
	 */
	private static SoundPreprocessingConfig SND_PREPROCESS_REDUCE_NOISE = new SoundPreprocessingConfig(40, 0.8f, 0.6f);

	static {
		// Runs after the fields above are assigned, so sConfigurations and
		// SND_PREPROCESS_REDUCE_NOISE are non-null here.
		init();
	}
	
	/**
	 * Each configuration() call starts from fresh defaults, so a versioned entry holds only what
	 * its own chain sets and inherits nothing from the model's "any" entry; for example, the
	 * gt-i9000 "2.2" entry lacks HACK_SGS even though the "any" entry has it.
	 */
	private static void init() {	
		//Per-device overrides, keyed by lower-case model and optionally platform version
		add(device("gt-i9000"), configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9000", "2.2"), configuration().addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-i9000", "2.2.1"), configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.8f));
		add(device("gt-i9000", "2.3.3"), configuration().addHacks(Configuration.HACK_SGS).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.2f).sound(SND_PREPROCESS_REDUCE_NOISE));
		add(device("gt-i9000", "2.3.4"), configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.8f));
		// The removeHacks call clears a bit that a fresh Configuration never sets, so this entry
		// ends with HACK_TONE, plus HACK_SPEAKER on Samsung.
		add(device("gt-i9000", "2.3.6"), configuration().removeHacks(Configuration.HACK_SGS).addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_NORMAL).micLevel(0.8f).sound(SND_PREPROCESS_REDUCE_NOISE));
		add(device("shv-e110"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("shv-e160"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9001"), configuration().addHacks(Configuration.HACK_SGS).audioMode(Configuration.AUDIO_MODE_NORMAL).audioSource(Configuration.AUDIO_SOURCE_MIC));
		add(device("gt-i9001", "2.3.3"), configuration().addHacks(Configuration.HACK_SGS).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_NORMAL).audioSource(Configuration.AUDIO_SOURCE_MIC));
		add(device("gt-i9003"), configuration().addHacks(Configuration.HACK_SGS));
		add(device("gt-i9070"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_16K));

		add(device("gt-i9100"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("shv-e110s"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9100", "2.3.3"), configuration().openSL(Configuration.OPENSL_FORCE_USE));
		add(device("gt-i9100", "4.0.3"), configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(2f));

		add(device("gt-s5300"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL).setSampleRateFrequency(Configuration.SAMPLE_RATE_44K));
		add(device("gt-s5360"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL).setSampleRateFrequency(Configuration.SAMPLE_RATE_44K));
		add(device("gt-s5361"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s5362"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s5363"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
		add(device("gt-s6102"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
		
		add(device("gt-p1000"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-p1010"), configuration().openSL(Configuration.OPENSL_DONT_USE));

		add(device("nexus s"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("nexus s 4g"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("desire"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("desire hd", "2.3.3"), configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(0.4f).sound(SND_PREPROCESS_REDUCE_NOISE));
		
		add(device("mb525"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("mb860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("me860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("lt26i"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-i5800"), configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
		add(device("m18a"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("sch-i510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("sch-i520"), configuration().openSL(Configuration.OPENSL_DONT_USE));

		add(device("adr6400l"), configuration().openSL(Configuration.OPENSL_DONT_USE));

		add(device("thunderbolt"), configuration().openSL(Configuration.OPENSL_DONT_USE));

		add(device("gt-p7510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("htc one x", "4.0.4"), configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
	}
	
	private static Device device(String model) {
		return new Device(model);
	}
	
	private static Device device(String model, String platform) {
		return new Device(model, platform);
	}
	
	private static Configuration configuration() {
		return new Configuration();
	}
	
	/**
	 * A later add with an equal key replaces the earlier entry after logging an error, so the last
	 * one wins.
	 */
	private static void add(Device device, Configuration configuration) {
		if(sConfigurations.containsKey(device)) {
			Log.e("PJSIPAudioDevices duplicate configuration detected for " + device);
		}
		sConfigurations.put(device, configuration);
	}
	
	/**
	 * Map key combining a model string with a platform version string.
	 */
	public static class Device {
		/**
		 * Platform for entries that cover every version of a model; the fallback lookup in
		 * getConfigurationForThisDevice builds keys with the literal "any", so the two must stay
		 * equal.
		 */
		private static final String PLATFORM_ANY = "any";
		private String mModel;
		private String mPlatform; 
		
		public Device(String model) {
			mModel = model;
			mPlatform = PLATFORM_ANY;
		}
		
		public Device(String model, String platform) {
			mModel = model;
			mPlatform = platform;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Device)) {
				return false;
			} else {
				if (o == this) {
					return true;
				} else {
					Device e = (Device) o;
					// A null platform (for example from getPlatformVersion) compares false, so the
					// lookup still reaches the "any" entry; a null model would throw in equals or
					// hashCode.
					return mModel.equals(e.mModel) && mPlatform != null && mPlatform.equals(e.mPlatform);
				}
			}
		}
		
		@Override
		public int hashCode() {
			// Only the model is hashed, so all versions of one model land in one bucket; this
			// agrees with equals because equal devices always have equal models.
			return mModel.hashCode();
		}
		
		@Override
		public String toString() {
			return String.format("Model:%s Platform:%s", mModel, mPlatform);
		}
	}
	
	public static class Configuration {
		public static final int SAMPLE_RATE_DEFAULT = -1;
		public static final int SAMPLE_RATE_8K = 8000;
		public static final int SAMPLE_RATE_16K = 16000;
		public static final int SAMPLE_RATE_32K = 32000;
		public static final int SAMPLE_RATE_44K = 44100;
		public static final int SAMPLE_RATE_48K = 48000;
		
		private static final int[] SAMPLE_RATES = {SAMPLE_RATE_48K, SAMPLE_RATE_44K, SAMPLE_RATE_32K, 22050, SAMPLE_RATE_16K, 11025, SAMPLE_RATE_8K};
		
		/**
		 * Sentinel meaning the mode is decided at runtime by detectAudioMode.
		 */
		public static final int AUDIO_MODE_AUTO = -1;
		public static final int AUDIO_MODE_NORMAL = AudioManager.MODE_NORMAL; 
		public static final int AUDIO_MODE_IN_CALL = AudioManager.MODE_IN_CALL;

		public static final int REC_CHANNEL_DEFAULT = 0;
		public static final int REC_CHANNEL_MONO = 1;
		
		/**
		 * Bit flags, each a distinct power of two, combined with OR into mHacks.
		 */
		public static final int HACK_SGS = 1;
		public static final int HACK_TONE = 2;
		public static final int HACK_SPEAKER = 4;
		public static final int HACK_SONY = 8;
		
		public static final int ENCODING_DEFAULT = 0;
		public static final int ENCODING_16BIT = 1;
		
		/**
		 * Three-way policy read by useOpenSL.
		 */
		public static final int OPENSL_DONT_USE = 0;
		public static final int OPENSL_USE_IF_AVAIL = 1;
		public static final int OPENSL_FORCE_USE = 2;
		
		public static final int AUDIO_SOURCE_AUTO = -1;
		public static final int AUDIO_SOURCE_MIC = 0;
		
		private int mSampleRateFrequency = SAMPLE_RATE_16K;
		private int mAudioMode = AUDIO_MODE_AUTO;
		private int mOpenSL = OPENSL_USE_IF_AVAIL; 
		private float mMicLevel = 1.0f;
		/**
		 * Evaluated for each new instance, so every table entry starts with HACK_SPEAKER on
		 * Samsung devices.
		 */
		private int mHacks = VersionManager.isSamsung() ? HACK_SPEAKER : 0;  
		private SoundPreprocessingConfig mSndPreprocessingConfig;
		private int mAudioSource = AUDIO_SOURCE_AUTO;
		private int mRecChannel = REC_CHANNEL_MONO;
		private int mEncoding = ENCODING_16BIT;
		private boolean mAudioFocus = false;
		
		private static final float HIGH_END_DEVICE_MIPS_THRESHOLD = 800f;
		
		public Configuration openSL(int usesOpenSL) {
			mOpenSL = usesOpenSL;
			return this;
		}
		
		public Configuration audioMode(int audioMode) {
			mAudioMode = audioMode;
			return this;
		}
		
		/**
		 * Returns the stored code without resolving AUTO, unlike getAudioMode.
		 */
		int audioMode() {
			return mAudioMode;
		}
		
		public Configuration micLevel(float micLevel) {
			mMicLevel = micLevel;
			return this;
		}
		
		public Configuration addHacks(int hacks) {
			mHacks |= hacks;
			return this;
		}
		
		public Configuration removeHacks(int hacks) {
			// Clears exactly the given bits; for example, mHacks 7 with HACK_SGS (1) removed
			// becomes 6.
			mHacks &= ~hacks; //NOT
			return this;
		}
		
		public Configuration sound(SoundPreprocessingConfig config) {
			mSndPreprocessingConfig = config;
			return this;
		}
		
		public Configuration audioSource(int audioSource) {
			mAudioSource = audioSource;
			return this;
		}

		public Configuration setSampleRateFrequency(int sampleRateFrequency) {
			mSampleRateFrequency = sampleRateFrequency;
			return this;
		}
		
		int audioSource() {
			return mAudioSource;
		}
		
		public int getAudioMode() {
			// Codes other than NORMAL and IN_CALL are treated like AUTO.
			switch (mAudioMode) {
			case AUDIO_MODE_AUTO:
				return detectAudioMode();
			case AUDIO_MODE_NORMAL:
				return Configuration.AUDIO_MODE_NORMAL;
			case AUDIO_MODE_IN_CALL:
				return Configuration.AUDIO_MODE_IN_CALL;
			default:
				return detectAudioMode();
			}
		}
		
		public float getMicLevel() {
			return mMicLevel;
		}
		
		public boolean isHackEnabled(int hack) {
			// True if any bit of the argument is set; passing HACK_SGS | HACK_TONE (3) returns
			// true when either bit is present.
			return (hack & mHacks) > 0;
		}
		
		public boolean supportsOpenSL() {
			return VersionManager.getApiLevel() >= 9; //Check for Gingerbread and up
		}
		
		public boolean useOpenSL() {
			// Forcing skips the API-level check, so it returns true even below level 9.
			if (mOpenSL == OPENSL_FORCE_USE) {
				return true;
			}
			return supportsOpenSL() && mOpenSL == OPENSL_USE_IF_AVAIL;
		}
		
		int openSL() {
			return mOpenSL;
		}
		
		public SoundPreprocessingConfig getSoundPreprocessingConfig() {
			return mSndPreprocessingConfig;
		}
		
		/**
		 * Tries MODE_IN_COMMUNICATION, then MODE_IN_CALL_NETWORK. Nothing is cached, so each
		 * getAudioMode call on an AUTO configuration repeats the reflection and logging.
		 */
		private int detectAudioMode() {
			int audioMode = 0;
			boolean detectionDone = false;
			try {
				audioMode = getModeInCommunicationValue();
				detectionDone = true;
				Log.d("PJSIPAudio MODE_IN_COMMUNICATION present");
			} catch (Exception e) {
				Log.w("Error while obtaining MODE_IN_COMMUNICATION: " + e);
			}
			
			if (!detectionDone) {
				try {
					audioMode = getModeInCallNetworkValue();
					detectionDone = true;
					Log.d("PJSIPAudio MODE_IN_CALL_NETWORK present");
				} catch (Exception e) {
					Log.w("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
				}
			}
			
			if (!detectionDone) {
				// Net effect when both lookups fail: non-Samsung devices get AUDIO_MODE_IN_CALL,
				// while Samsung devices keep the initial 0 whatever useOpenSL returns.
				if (!VersionManager.isSamsung() || useOpenSL()) {
					if (!VersionManager.isSamsung()) {
						audioMode = AUDIO_MODE_IN_CALL;
					}
				}
			}
			
			return audioMode;
		}
		
		private static int getModeInCommunicationValue() {
			try {
				Field f = AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION");
				// The field is static, so reflection ignores the object argument.
				return f.getInt(AudioManager.class);
			} catch (Exception e) {
				Log.w("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + e);
				// Rethrown so that detectAudioMode's catch moves on to the next probe.
				throw new RuntimeException(e);
			}
		}
		
		private static int getModeInCallNetworkValue() {
			try {
				Field f = AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK");
				return f.getInt(AudioManager.class);
			} catch (Exception e) {
				Log.w("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
				throw new RuntimeException(e);
			}
		}
		
		public int getAudioSource() {
			// Any explicit source, AUDIO_SOURCE_MIC included, maps to MediaRecorder's MIC; only
			// AUTO probes for VOICE_COMMUNICATION.
			if (mAudioSource != AUDIO_SOURCE_AUTO) {
				return MediaRecorder.AudioSource.MIC;
			}
			return getVoiceCommunicationAudioSourceIfAvailable();
		}
		
		private static int getVoiceCommunicationAudioSourceIfAvailable() {
			try {
				Field f = MediaRecorder.AudioSource.class.getDeclaredField("VOICE_COMMUNICATION");
				return f.getInt(MediaRecorder.AudioSource.class);
			} catch (Exception e) {
				Log.d("PJSIPAudio VOICE_COMMUNICATION feature are not present. Use default. Reason:" + e.getMessage());
				// Platforms without the constant fall back to the plain microphone.
				return MediaRecorder.AudioSource.MIC;
			}
		}
		
		public Configuration recChannel(int channel) {
			mRecChannel = channel;
			return this;
		}
		
		int recChannel() {
			return mRecChannel;
		}
		
		public int getRecChannel() {
			// Maps the internal channel code to an AudioFormat input-channel mask; unknown codes
			// give the default mask.
			switch (mRecChannel) {
			case REC_CHANNEL_DEFAULT:
				return AudioFormat.CHANNEL_IN_DEFAULT;
			case REC_CHANNEL_MONO:
				return AudioFormat.CHANNEL_IN_MONO;
			default:
				return AudioFormat.CHANNEL_IN_DEFAULT;
			}
		}

		public Configuration encoding(int encoding) {
			mEncoding = encoding;
			return this;
		}
		
		public int getEncoding() {
			// Maps the internal encoding code to an AudioFormat constant; unknown codes give
			// ENCODING_DEFAULT.
			switch (mEncoding) {
			case ENCODING_DEFAULT:
				return AudioFormat.ENCODING_DEFAULT;
			case ENCODING_16BIT:
				return AudioFormat.ENCODING_PCM_16BIT;
			default:
				return AudioFormat.ENCODING_DEFAULT;
			}
		}
		
		public Configuration audioFocus(boolean enable) {
			mAudioFocus = enable;
			return this;
		}
		
		public boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}
		
		public int getSampleRateFrequency() {
			return mSampleRateFrequency;
		}
		
		@Override
		public String toString() {
			// Calls getAudioMode, so logging an AUTO configuration also runs mode detection.
			return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", getAudioMode(), supportsOpenSL(), mOpenSL, mHacks, mMicLevel);
		}
	} 
	
	public static class SoundPreprocessingConfig {
		private int mNoiseSuppression;
		private float mDereverbLevel;
		private float mDereverbDecay;
		
		/**
		 * Values are stored as given, without range checks.
		 */
		public SoundPreprocessingConfig(int noiseSuppresion, float dereverbLevel, float dereverbDecay) {
			mNoiseSuppression = noiseSuppresion;
			mDereverbLevel = dereverbLevel;
			mDereverbDecay = dereverbDecay;
		}
		
		public int getNoiseSuppresion() {
			return mNoiseSuppression;
		}
		
		public float getDereverbLevel() {
			return mDereverbLevel;
		}
		
		public float getDereverbDecay() {
			return mDereverbDecay;
		}
	
		@Override
		public String toString() {
			return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", mNoiseSuppression, mDereverbLevel, mDereverbDecay);
		}
	}
	
	public static Configuration getConfigurationForThisDevice() {
		// The lookup runs once; later calls return the cached object even if VersionManager would
		// now report other values.
		if (sConfiguration == null) { 
			String platform = VersionManager.getPlatformVersion();
			String model = VersionManager.getModel();
			// A null model becomes the empty string so that toLowerCase and hashCode don't throw;
			// an empty model matches no entry and yields the default.
			if (model == null) {
				model = "";
			}
			
			// Locale.US keeps lower-casing independent of the device locale, so table keys such as
			// "gt-i9000" match whatever the user's language.
			model = model.toLowerCase(Locale.US);
			Device d = new Device(model, platform);
			// Exact match first; for example, "GT-I9000" on "2.3.3" becomes "gt-i9000"/"2.3.3" and
			// hits that versioned entry.
			Configuration config = sConfigurations.get(d);
			if (config == null) {
				// On "2.3.5" there is no versioned entry, so this lookup returns the gt-i9000
				// "any" entry instead.
				d = new Device(model, "any");
				config = sConfigurations.get(d);	
			}
			// Unknown models get the shared default, so every unlisted device receives the same
			// instance.
			sConfiguration = config != null ? config : DEFUALT_CONFIGURATION;
		}
		return sConfiguration;
	}
}
