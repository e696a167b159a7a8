/*
 * Chooses per-handset audio settings by looking the current phone model and OS version up in a
 * static table. A static initializer fills sConfigurations with Device keys mapped to
 * Configuration objects built by chained setters. getConfigurationForThisDevice then tries an
 * exact model-and-version key, then a model-only key, then a shared default, and caches the answer
 * for the life of the process. Configuration stores raw choices and turns them into platform
 * constants when read, probing AudioManager and MediaRecorder by reflection for constants that may
 * be absent. Device supplies key equality, and SoundPreprocessingConfig carries noise and dereverb
 * values that some entries attach.
 */
package com.jalvatra.media.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import unique.packagename.util.VersionManager;

public class AudioDeviceConfiguration
{
	/**
	 * Returned for any model with no table entry. It is one shared instance, so every such device
	 * gets the same object, including the HACK_SPEAKER bit when isSamsung() was true at class
	 * load.
	 */
	private final static Configuration DEFUALT_CONFIGURATION = new Configuration();

	/**
	 * Device hashes by model only, so all platform variants of one model land in the same bucket
	 * and are told apart by equals.
	 */
	private static HashMap<Device, Configuration> sConfigurations = new HashMap<Device, Configuration>();
	/**
	 * Null until the first lookup; after that it holds the chosen Configuration and the table is
	 * not consulted again.
	 */
	private static Configuration sConfiguration = null;

	/**
	 * Declared before the static block, so it is already set when init() passes it to sound();
	 * placed below the block it would still be null there. Several entries share this one object,
	 * and its fields are only set in its constructor.
	 */
	private static SoundPreprocessingConfig SND_PREPROCESS_REDUCE_NOISE = new SoundPreprocessingConfig(
			40, 0.8f, 0.6f
	);

	static {

		// Runs once at class load, after the static fields above have been initialized in textual
		// order.
		init();
	}
	
	/**
	 * A Device built from a model alone gets the "any" platform and acts as that model's fallback.
	 * Model strings must be lower case, because the lookup lower-cases the reported model before
	 * comparing.
	 */
	private static void init()
	{
		add(device("gt-i9000"), configuration().addHacks(Configuration.HACK_SGS|Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9000", "2.2"), configuration().addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_NORMAL));
		add(device("gt-i9000", "2.2.1"), configuration().addHacks(Configuration.HACK_SGS|Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_IN_CALL).micLevel(0.8f));
		add(device("gt-i9000", "2.3.3"), configuration().addHacks(Configuration.HACK_SGS).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_IN_CALL).micLevel(0.2f).sound(SND_PREPROCESS_REDUCE_NOISE));
		add(device("gt-i9000", "2.3.4"), configuration().addHacks(Configuration.HACK_SGS|Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_IN_CALL).micLevel(0.8f));
		// Bits combine in call order: starting from 4 where isSamsung() is true, removeHacks(1)
		// leaves 4 and addHacks(2) gives 6.
		add(device("gt-i9000", "2.3.6"), configuration().removeHacks(Configuration.HACK_SGS).addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_NORMAL).micLevel(0.8f).sound(SND_PREPROCESS_REDUCE_NOISE));
		add(device("shv-e110"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("shv-e160"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9001"), configuration().addHacks(Configuration.HACK_SGS).audioMode(AudioManager.MODE_NORMAL).audioSource(Configuration.AUDIO_SOURCE_MIC));
		add(device("gt-i9001", "2.3.3"), configuration().addHacks(Configuration.HACK_SGS).openSL(Configuration.OPENSL_DONT_USE).audioMode(AudioManager.MODE_NORMAL).audioSource(Configuration.AUDIO_SOURCE_MIC));
		add(device("gt-i9003"), configuration().addHacks(Configuration.HACK_SGS));
		add(device("gt-i9070"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_16K));
		add(device("shv-e110s"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-i9100", "2.3.3"), configuration().openSL(Configuration.OPENSL_FORCE_USE));
		add(device("gt-i9100", "4.0.3"), configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(2f));
		add(device("gt-s5300"), configuration().audioMode(AudioManager.MODE_IN_CALL).setSampleRateFrequency(Configuration.SAMPLE_RATE_44K));
		add(device("gt-s5360"), configuration().audioMode(AudioManager.MODE_IN_CALL).setSampleRateFrequency(Configuration.SAMPLE_RATE_44K));
		add(device("gt-s5361"), configuration().audioMode(AudioManager.MODE_NORMAL));
		add(device("gt-s5362"), configuration().audioMode(AudioManager.MODE_NORMAL));
		add(device("gt-s5363"), configuration().audioMode(AudioManager.MODE_IN_CALL));
		add(device("gt-s6102"), configuration().audioMode(AudioManager.MODE_IN_CALL));
		add(device("gt-p1000"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-p1010"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("nexus s"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("nexus s 4g"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("desire"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("desire hd", "2.3.3"), configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(.4f).sound(SND_PREPROCESS_REDUCE_NOISE));
		add(device("mb525"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(AudioManager.MODE_NORMAL));
		add(device("mb860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(AudioManager.MODE_NORMAL));
		add(device("me860"), configuration().removeHacks(Configuration.HACK_TONE).audioMode(AudioManager.MODE_NORMAL));
		add(device("lt26i"), configuration().audioMode(AudioManager.MODE_NORMAL));
		add(device("gt-i5800"), configuration().audioMode(AudioManager.MODE_IN_CALL));
		add(device("m18a"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("sch-i510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("sch-i520"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("adr6400l"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("thunderbolt"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("gt-p7510"), configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("htc one x", "4.0.4"), configuration().audioMode(AudioManager.MODE_NORMAL));
		add(device("huawei y300-0100"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
		add(device("huawei g510-0200"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
        add(device("combo"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
        add(device("lg-e610"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
        // Model-only fallback for gt-i9100. Platforms 2.3.3 and 4.0.3 match their own entries
        // above, which start from fresh defaults and so do not get this 32 kHz rate.
        add(device("gt-i9100"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
		add(device("st26i"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
		add(device("mt500"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
		add(device("n818"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
		add(device("swipe sonic"), configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_32K));
	}
	
	private static Device device(String model)
	{
		return new Device(model);
	}

	private static Device device(String model, String platform)
	{
		return new Device(model, platform);
	}

	private static Configuration configuration()
	{
		return new Configuration();
	}

	/**
	 * An equal key replaces the earlier entry; the duplicate is only logged, not rejected.
	 */
	private static void add(Device d, Configuration c)
	{
		if(sConfigurations.containsKey(d))
		{
			Log.e("PJSIPAudioDevices duplicate configuration detected for " + d);
		}

		sConfigurations.put(d, c);
	}
	
	/**
	 * Example: model "GT-I9000" on "2.3.3" becomes "gt-i9000"/"2.3.3" and hits its exact entry. On
	 * "2.3.5" the exact lookup misses and the "gt-i9000"/"any" entry is used. An unknown model
	 * gets DEFUALT_CONFIGURATION.
	 */
	public static Configuration getConfigurationForThisDevice()
	{
		if(sConfiguration == null)
		{
			String platform = VersionManager.getPlatformVersion();
			String model = VersionManager.getModel();
			
			if(model == null)
			{
				// An empty model matches no entry in the table, so it ends at the default.
				model = "";
			}

			// A fixed locale keeps case mapping independent of the user's language setting, so
			// letters such as "I" lower-case to the ASCII forms used in the table.
			model = model.toLowerCase(Locale.US);

			Device d = new Device(model, platform);
			Log.d("AudioDeviceConfiguration Current device:" + d);

			Configuration c = sConfigurations.get(d);
			
			if(c == null)
			{
				// Second attempt with the model alone, which matches entries registered through
				// device(model).
				d = new Device(model, Device.PLATFORM_ANY);
				c = sConfigurations.get(d);
			}
			
			if(c == null)
			{
				sConfiguration = DEFUALT_CONFIGURATION;
			}
			else
			{
				sConfiguration = c;
			}
		}
		
		return sConfiguration;
	}
	
	/**
	 * Defaults are 16 kHz, automatic audio mode and source, OpenSL when available, mic level 1,
	 * mono 16-bit recording, no audio focus and no preprocessing. Setters return this so init()
	 * can chain them. The package-private getters return the stored values, while the public get
	 * methods map them to platform constants.
	 */
	public static class Configuration
	{
		public final static int OPENSL_DONT_USE = 0;
		public final static int OPENSL_USE_IF_AVAIL = 1;
		public final static int OPENSL_FORCE_USE = 2;

		public static final int AUDIO_MODE_AUTO = -1;

		public static final int AUDIO_SOURCE_AUTO = -1;
		public static final int AUDIO_SOURCE_MIC = 0;

		public final static int HACK_SGS = 1;
		public final static int HACK_TONE = 2;
		public final static int HACK_SPEAKER = 4;
		public final static int HACK_SONY = 8;

		public static final int AUDIO_MODE_NORMAL = AudioManager.MODE_NORMAL;
		public static final int AUDIO_MODE_IN_CALL = AudioManager.MODE_IN_CALL;

		private static final float HIGH_END_DEVICE_MIPS_THRESHOLD = 800.f;

		public static final int ENCODING_DEFAULT = 0;
		public static final int ENCODING_16BIT = 1;

		public static final int REC_CHANNEL_DEFAULT = 0;
		public static final int REC_CHANNEL_MONO = 1;

		public static final int SAMPLE_RATE_DEFAULT = -1;
		public static final int SAMPLE_RATE_8K = 8000;
		public static final int SAMPLE_RATE_16K = 16000;
		public static final int SAMPLE_RATE_32K = 32000;
		public static final int SAMPLE_RATE_44K = 44100;
		public static final int SAMPLE_RATE_48K = 48000;

		private static final int [] SAMPLE_RATES = new int[] { SAMPLE_RATE_48K, SAMPLE_RATE_44K, SAMPLE_RATE_32K,
				22050, SAMPLE_RATE_16K, 11025, SAMPLE_RATE_8K
		};

		private int mSampleRateFrequency = SAMPLE_RATE_16K;

		private int mAudioMode = AUDIO_MODE_AUTO;
		private int mOpenSL = OPENSL_USE_IF_AVAIL;
		private float mMicLevel = 1.f;
		/**
		 * Evaluated per instance at construction, so every Configuration, including the default,
		 * may start with the speaker bit set.
		 */
		private int mHacks = VersionManager.isSamsung() ? HACK_SPEAKER : 0;

		private int mAudioSource = AUDIO_SOURCE_AUTO;
		private int mRecChannel = REC_CHANNEL_MONO;
		private int mEncoding = ENCODING_16BIT;

		private boolean mAudioFocus = false;

		private SoundPreprocessingConfig mSndPreprocessingConfig;

		public Configuration openSL(int value)
		{
			mOpenSL = value;
			return this;
		}
		
		public Configuration audioMode(int value)
		{
			mAudioMode = value;
			return this;
		}
		
		int audioMode()
		{
			return mAudioMode;
		}
		
		public Configuration micLevel(float value)
		{
			mMicLevel = value;
			return this;
		}

		public Configuration addHacks(int value)
		{
			// OR-ing keeps bits already present, such as the speaker bit set by the field
			// initializer.
			mHacks |= value;
			return this;
		}
		
		public Configuration removeHacks(int value)
		{
			// Clears only the given bits; clearing a bit that is not set leaves mHacks unchanged.
			mHacks &= ~value;
			return this;
		}
		
		public Configuration sound(SoundPreprocessingConfig sndPreprocessingConfig)
		{
			mSndPreprocessingConfig = sndPreprocessingConfig;
			return this;
		}
		
		public Configuration audioSource(int audioSource)
		{
			mAudioSource = audioSource;
			return this;
		}

		public Configuration setSampleRateFrequency(int _sampleRateFrequency)
		{
			mSampleRateFrequency = _sampleRateFrequency;
			return this;
		}

		int audioSource()
		{
			return mAudioSource;
		}
		
		/**
		 * Explicit IN_CALL or NORMAL values are returned as is. AUTO, or any other stored value,
		 * runs detectAudioMode, and that detection repeats on every call because its result is not
		 * stored.
		 */
		public int getAudioMode()
		{
			switch(mAudioMode)
			{
				case AUDIO_MODE_AUTO:
					return detectAudioMode();

				case AUDIO_MODE_IN_CALL:
					return AUDIO_MODE_IN_CALL;

				case AUDIO_MODE_NORMAL:
					return AUDIO_MODE_NORMAL;

				default:
					return detectAudioMode();
			}
		}

		public float getMicLevel()
		{
			return mMicLevel;
		}
		
		public boolean isHackEnabled(int hackId)
		{
			// With mHacks 6, isHackEnabled(HACK_TONE) gives 6 & 2 = 2, which is true. Passing
			// several bits at once is true if any one of them is set.
			return (mHacks & hackId) > 0;
		}
		
		public boolean supportsOpenSL()
		{
			return VersionManager.getApiLevel() >= 9;
		}

		/**
		 * FORCE_USE returns true whatever the API level. USE_IF_AVAIL needs API 9 or higher, and
		 * DONT_USE always yields false.
		 */
		public boolean useOpenSL()
		{
			if(mOpenSL == OPENSL_FORCE_USE)
			{
				return true;
			}

			return supportsOpenSL() && mOpenSL == OPENSL_USE_IF_AVAIL;
		}

		int openSL()
		{
			return mOpenSL;
		}

		public SoundPreprocessingConfig getSoundPreprocessingConfig()
		{
			return mSndPreprocessingConfig;
		}
		
		// Prefers the platform's communication modes; otherwise falls back by vendor
		private int detectAudioMode()
		{
			// This value survives when both probes fail, isSamsung() is true and useOpenSL() is
			// true, since neither branch below changes it.
			int result = AUDIO_MODE_NORMAL;
			boolean detected = false;
			try
			{
				result = getModeInCommunicationValue();
				Log.d("PJSIPAudio MODE_IN_COMMUNICATION present");
				detected = true;
			}
			catch (Exception e)
			{
				Log.w("Error while obtaining MODE_IN_COMMUNICATION: " + e);
			}

			// The second probe runs only if the first constant could not be read.
			if(!detected)
			{
				try
				{
					result = getModeInCallNetworkValue();
					Log.d("PJSIPAudio MODE_IN_CALL_NETWORK present");
					detected = true;
				}
				catch (Exception e)
				{
					Log.w("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
				}
			}

			if(!detected)
			{
				// The vendor fallback depends on mOpenSL, so an entry's openSL setting also
				// changes the detected audio mode.
				if(VersionManager.isSamsung() && !useOpenSL())
				{
					result = AUDIO_MODE_NORMAL;
				}
				else if(!VersionManager.isSamsung())
				{
					result = AUDIO_MODE_IN_CALL;
				}
			}

			return result;
		}

		private static int getModeInCommunicationValue()
		{
			Field f;
			try
			{
				// The constant is a static field, so the object passed to getInt is ignored. A
				// missing field or an access error is wrapped in a RuntimeException, which
				// detectAudioMode catches to move on to its next step.
				f = AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION");
				return f.getInt(AudioManager.class);
			}
			catch(Exception e)
			{
				Log.w("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + e);
				throw new RuntimeException(e);
			}
		}

		private static int getModeInCallNetworkValue()
		{
			Field f;
			try
			{
				f = AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK");
				return f.getInt(AudioManager.class);
			}
			catch(Exception e)
			{
				Log.w("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
				throw new RuntimeException(e);
			}
		}

		public int getAudioSource()
		{
			// Any explicit setting, not just AUDIO_SOURCE_MIC, yields the platform MIC source;
			// only AUTO triggers the probe.
			if(mAudioSource != AUDIO_SOURCE_AUTO)
			{
				return MediaRecorder.AudioSource.MIC;
			}

			return getVoiceCommunicationAudioSourceIfAvailable();
		}

		/**
		 * Falls back to MIC when the VOICE_COMMUNICATION field cannot be read, and logs the reason
		 * at debug level.
		 */
		private static int getVoiceCommunicationAudioSourceIfAvailable() {
			int src = MediaRecorder.AudioSource.MIC;
			try
			{
				Field field = MediaRecorder.AudioSource.class.getDeclaredField("VOICE_COMMUNICATION");
	    		src = field.getInt(MediaRecorder.AudioSource.class);
	    	}
	    	catch(Exception e)
	    	{
	    		Log.d("PJSIPAudio VOICE_COMMUNICATION feature are not present. Use default. Reason:" + e.getMessage());
	    	}
	    	return src;
		}

		public Configuration recChannel(int channel)
		{
			mRecChannel = channel;
			return this;
		}

		int recChannel()
		{
			return mRecChannel;
		}
		
		public int getRecChannel()
		{
			// Any stored value other than REC_CHANNEL_MONO maps to the platform's default input
			// channel.
			if(mRecChannel != REC_CHANNEL_MONO)
			{
				return AudioFormat.CHANNEL_IN_DEFAULT;
			}
			else
			{
				return AudioFormat.CHANNEL_IN_MONO;
			}
		}

		public Configuration encoding(int encoding)
		{
			mEncoding = encoding;
			return this;
		}
		
		public int getEncoding()
		{
			// Any stored value other than ENCODING_16BIT maps to the platform's default encoding.
			if(mEncoding != ENCODING_16BIT)
			{
				return AudioFormat.ENCODING_DEFAULT;
			}
			else
			{
				return AudioFormat.ENCODING_PCM_16BIT;
			}
		}

		public Configuration audioFocus(boolean isEnabled)
		{
			mAudioFocus = isEnabled;
			return this;
		}
		
		public boolean isAudioFocusEnabled()
		{
			return mAudioFocus;
		}

		public int getSampleRateFrequency()
		{
			return mSampleRateFrequency;
		}

		@Override
		public String toString()
		{
			// Calls getAudioMode, so with an automatic mode, formatting this object runs the
			// reflection probes and can write log lines.
			return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", getAudioMode(), supportsOpenSL(), mOpenSL, mHacks, mMicLevel);
		}
	}
	
	/**
	 * Lookup key pairing a lower-case model with a platform version string, or "any" for a
	 * model-wide entry.
	 */
	public static class Device
	{
		private final static String PLATFORM_ANY = "any";

		private String mModel;
		private String mPlatform;
		
		public Device(String model)
		{
			super();
			mModel = model;
			mPlatform = PLATFORM_ANY;
		}

		public Device(String model, String platform)
		{
			mModel = model;
			mPlatform = platform;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Device))
			{
				return false;
			}
			else if(o == this)
			{
				return true;
			}
			else
			{
				Device other = (Device) o;
				// The model must be non-null. A null platform version compares false against any
				// key, so the device still reaches the "any" fallback.
				return mModel.equals(other.mModel) && mPlatform != null && mPlatform.equals(other.mPlatform);
			}
		}
		
		@Override
		public int hashCode()
		{
			// Uses the model only, which stays consistent with equals, because equal devices
			// always share a model. A null model throws here.
			return mModel.hashCode();
		}
		
		@Override 
		public String toString()
		{
			return String.format("Model:%s Platform:%s", mModel, mPlatform);
		}
	}
	
	/**
	 * Holds three values fixed at construction; the only instance in this document is
	 * SND_PREPROCESS_REDUCE_NOISE, built with 40, 0.8 and 0.6.
	 */
	public static class SoundPreprocessingConfig {
		
		private int		mNoiseSuppression;
		private float	mDereverbLevel;
		private float	mDereverbDecay;
		
		public SoundPreprocessingConfig(int noiseSuppression, float dereverbLevel, float dereverbDecay) {
			mNoiseSuppression	= noiseSuppression;
			mDereverbLevel		= dereverbLevel;
			mDereverbDecay		= dereverbDecay;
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
}
