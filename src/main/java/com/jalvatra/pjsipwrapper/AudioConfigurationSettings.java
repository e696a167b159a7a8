/*
 * Builds at runtime, rather than from XML, a preference screen for the audio configuration
 * returned by PJSIPAudioDevices.getConfigurationForThisDevice(). onCreate creates one category and
 * fills it, in display order, with audio mode, OpenSL, a Hacks subscreen, audio source, recording
 * channel and audio focus. Each preference starts from the configuration's current value. Its
 * change listener writes the user's choice straight back to that configuration and returns true so
 * the widget accepts it. List entry values are numeric strings that the listeners turn into ints
 * with Integer.parseInt.
 */
package com.jalvatra.pjsipwrapper;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Activity to create list of audio parameters from PJSIPAudioDevices.
 *
 */
public class AudioConfigurationSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Titles are the text shown for each preference; the matching _KEY constants below are the
	 * keys given to the same preferences.
	 */
	public static final String	MAIN_CATEGORY_TITLE = "Device Audio Configuration";
	public static final String	AUDIO_MODES_TITLE = "Audio mode";
	public static final String	AUDIO_FOCUS_TITLE = "Audio focus";
	public static final String	AUDIO_SOURCE_TITLE = "Audio source";
	public static final String	OPENSL_TITLE = "OpenSL";
	public static final String	HACKS_SCREEN_TITLE = "Hacks";
	public static final String	REC_CHANNEL_TITLE = "Rec channel";
	public static final String	SAMPLE_RATE_TITLE = "Sample rate";

	public static final String	MAIN_CATEGORY_KEY = "key_device_audio_configuration";
	public static final String	AUDIO_MODES_KEY = "key_audio_modes";
	public static final String	AUDIO_FOCUS_KEY = "key_audio_focus";
	public static final String	AUDIO_SOURCE_KEY = "key_audio_source";
	public static final String	OPENSL_KEY = "key_opensl";
	public static final String	HACKS_SCREEN_KEY = "key_hacks_screen";
	public static final String	REC_CHANNEL_KEY = "key_rec_channel";
	public static final String	SAMPLE_RATE_KEY = "key_sample_rate";

	/**
	 * super.onCreate runs first so the activity's preference manager exists before the screen is
	 * built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDeviceAudioConfigurationCategory();
	}

	@SuppressWarnings("deprecation")
	private void createDeviceAudioConfigurationCategory(){

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		// The category is added to the root before its children, so it is already attached to the
		// root's preference manager when they are added.
		PreferenceCategory category = new PreferenceCategory(this);
		category.setKey(MAIN_CATEGORY_KEY);
		category.setTitle(MAIN_CATEGORY_TITLE);
		root.addPreference(category);
		category.addPreference(createAudioModesPreference());
		category.addPreference(createOpenslPreference());
		category.addPreference(createHacksPreference());
		category.addPreference(createAudioSourcePreference());
		category.addPreference(createRecChannelPreference());
		category.addPreference(createAudioFocusPreference());
	}

	@SuppressWarnings("deprecation")
	private ListPreference createAudioModesPreference(){
		// Entries and values pair by position: Auto stores -1 and the other two store the
		// AudioManager mode constants as strings.
		CharSequence[] entries = {"Auto", "MODE_IN_CALL", "MODE_NORMAL"};
		CharSequence[] entryvValues = {"-1", String.valueOf(AudioManager.MODE_IN_CALL), String.valueOf(AudioManager.MODE_NORMAL)};

		ListPreference listPreference = new ListPreference(this);
		listPreference.setKey(AUDIO_MODES_KEY);
		listPreference.setTitle(AUDIO_MODES_TITLE);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryvValues);
		// Shows the configuration's current mode; a value not found in entryvValues leaves no
		// entry selected.
		listPreference.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().audioMode()));
		listPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				
						// newValue is the chosen entry value string, not its position, e.g.
						// choosing MODE_NORMAL passes 0, the value of AudioManager.MODE_NORMAL.
						int index = Integer.parseInt((String) newValue);
						PJSIPAudioDevices.getConfigurationForThisDevice().audioMode(index);
						// Returning true lets the ListPreference keep the new value as its
						// selection.
						return true;
					}
				});
		return listPreference;
	}

	@SuppressWarnings("deprecation")
	private Preference createOpenslPreference(){
		CharSequence[] entries = {"Use if available", "Force use", "Dont use"};
		// Values follow the entries' order, not numeric order: Use if available is 1, Force use is
		// 2 and Dont use is 0.
		CharSequence[] entryvValues = {"1", "2", "0"};

		ListPreference listPreference = new ListPreference(this);
		listPreference.setKey(OPENSL_KEY);
		listPreference.setTitle(OPENSL_TITLE);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryvValues);
		listPreference.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().openSL()));
		listPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				
						int index = Integer.parseInt((String) newValue);
						PJSIPAudioDevices.getConfigurationForThisDevice().openSL(index);
						return true;
					}
				});
		return listPreference;
	}

	@SuppressWarnings("deprecation")
	private Preference createHacksPreference(){
		// Titles and hack values pair by position.
		String[] hacks_titles = {
				"HACK_SGS",
				"HACK_TONE",
				"HACK_SPEAKER"
		};
		String[] hacks = {
				"1",
				"2"
		};

		PreferenceScreen hacksScreen = getPreferenceManager().createPreferenceScreen(this);
		hacksScreen.setKey(HACKS_SCREEN_KEY);
		hacksScreen.setTitle(HACKS_SCREEN_TITLE);
		// only titles that have a hack value get a checkbox
		for (int i = 0; i < hacks.length; i++) {
			String title = hacks_titles[i];
			String hack = hacks[i];
			CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
			checkBoxPreference.setTitle(title);
			// The hack number is kept as the summary text, which the listener parses back, so the
			// summary must stay a plain integer string.
			checkBoxPreference.setSummary(hack);
			// The checked state comes from whether the configuration already has that hack number
			// enabled.
			checkBoxPreference.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isHackEnabled(Integer.parseInt(hack)));
			checkBoxPreference.setOnPreferenceChangeListener(
					new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {				
							// A CheckBoxPreference passes its new state to the listener as a
							// Boolean.
							boolean turnedOn = (Boolean)newValue;
							String summary = preference.getSummary().toString();
							// Checking adds the hack number to the configuration and unchecking
							// removes it; each checkbox gets its own listener instance, which
							// reads the number from the preference passed in.
							if (turnedOn) {
								PJSIPAudioDevices.getConfigurationForThisDevice().addHacks(Integer.parseInt(summary));
							}
							else {
								PJSIPAudioDevices.getConfigurationForThisDevice().removeHacks(Integer.parseInt(summary));
							}
							return true;
						}
					});
			hacksScreen.addPreference(checkBoxPreference);
		}		

		return hacksScreen;
	}

	@SuppressWarnings("deprecation")
	private Preference createAudioSourcePreference(){
		CharSequence[] entries = {"Auto", "MIC"};
		// Auto stores -1 and MIC stores 0, and the listener parses the chosen one to an int.
		CharSequence[] entryvValues = {"-1", "0"};

		ListPreference listPreference = new ListPreference(this);
		listPreference.setKey(AUDIO_SOURCE_KEY);
		listPreference.setTitle(AUDIO_SOURCE_TITLE);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryvValues);
		listPreference.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().audioSource()));
		listPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				
						int index = Integer.parseInt((String) newValue);
						PJSIPAudioDevices.getConfigurationForThisDevice().audioSource(index);
						return true;
					}
				});
		return listPreference;
	}

	@SuppressWarnings("deprecation")
	private Preference createRecChannelPreference(){
		CharSequence[] entries = {"Default", "MONO"};
		// Default stores 0 and MONO stores 1.
		CharSequence[] entryvValues = {"0", "1"};

		ListPreference listPreference = new ListPreference(this);
		listPreference.setKey(REC_CHANNEL_KEY);
		listPreference.setTitle(REC_CHANNEL_TITLE);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryvValues);
		listPreference.setValue(String.valueOf(PJSIPAudioDevices.getConfigurationForThisDevice().recChannel()));
		listPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				
						int index = Integer.parseInt((String) newValue);
						PJSIPAudioDevices.getConfigurationForThisDevice().recChannel(index);
						return true;
					}
				});
		return listPreference;
	}

	@SuppressWarnings("deprecation")
	private Preference createAudioFocusPreference(){
		CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
		checkBoxPreference.setKey(AUDIO_FOCUS_KEY);
		checkBoxPreference.setTitle(AUDIO_FOCUS_TITLE);
		checkBoxPreference.setChecked(PJSIPAudioDevices.getConfigurationForThisDevice().isAudioFocusEnabled());
		checkBoxPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {				
						// The checkbox state is written directly as a boolean, with no string
						// parsing.
						boolean boolValue = (Boolean)newValue;
						PJSIPAudioDevices.getConfigurationForThisDevice().audioFocus(boolValue);
						return true;
					}
				});
		return checkBoxPreference;
	}

	/**
	 * Left empty; the preferences above report changes through their own listeners instead.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

}
