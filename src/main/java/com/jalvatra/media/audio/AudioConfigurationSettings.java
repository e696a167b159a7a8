/*
 * Builds a settings screen entirely in code for the per-device audio configuration. It holds one
 * category: list choices for audio mode, OpenSL, audio source and rec channel, a nested Hacks page
 * of checkboxes, and an audio focus checkbox. Each control takes its initial state from
 * AudioDeviceConfiguration.getConfigurationForThisDevice(). Each change listener parses the chosen
 * value and writes it straight back to that configuration object. List values travel as strings
 * and are turned into ints with Integer.parseInt, so the configuration always receives a number.
 */
package com.jalvatra.media.audio;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class AudioConfigurationSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each KEY/TITLE pair gives the key and the visible title of one preference built below.
     */
    public static final String MAIN_CATEGORY_KEY = "key_device_audio_configuration";
    public static final String MAIN_CATEGORY_TITLE = "Device Audio Configuration";

    public static final String AUDIO_MODES_KEY = "key_audio_modes";
    public static final String AUDIO_MODES_TITLE = "Audio mode";

    public static final String OPENSL_KEY = "key_opensl";
    public static final String OPENSL_TITLE = "OpenSL";

    public static final String HACKS_SCREEN_KEY = "key_hacks_screen";
    public static final String HACKS_SCREEN_TITLE = "Hacks";

    public static final String AUDIO_SOURCE_KEY = "key_audio_source";
    public static final String AUDIO_SOURCE_TITLE = "Audio source";

    public static final String REC_CHANNEL_KEY = "key_rec_channel";
    public static final String REC_CHANNEL_TITLE = "Rec channel";

    public static final String SAMPLE_RATE_KEY = "key_sample_rate";
    public static final String SAMPLE_RATE_TITLE = "Sample rate";

    public static final String AUDIO_FOCUS_KEY = "key_audio_focus";
    public static final String AUDIO_FOCUS_TITLE = "Audio focus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because PreferenceActivity creates its preference manager
        // there, and the next step uses it.
        super.onCreate(savedInstanceState);
        createDeviceAudioConfigurationCategory();
    }

    private void createDeviceAudioConfigurationCategory() {
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        this.setPreferenceScreen(preferenceScreen);

        // Create category
        PreferenceCategory category = new PreferenceCategory(this);
        category.setKey(MAIN_CATEGORY_KEY);
        category.setTitle(MAIN_CATEGORY_TITLE);
        // The category is added to the screen before it gets children, so it is already attached
        // to the preference manager when they are added.
        preferenceScreen.addPreference(category);
        {
            // Audio modes
            category.addPreference(createAudioModesPreference());

            // Open SL
            category.addPreference(createOpenslPreference());

            // Hacks
            category.addPreference(createHacksPreference());

            // AudioSource
            category.addPreference(createAudioSourcePreference());

            // Rec channel
            category.addPreference(createRecChannelPreference());

            // Audio focus
            category.addPreference(this.createAudioFocusPreference());
        }
    }

    private ListPreference createAudioModesPreference() {

        // entries and entryValues pair up by index; "-1" stands for Auto, and the others are the
        // AudioManager constants as strings, so choosing MODE_NORMAL stores "0".
        String[] entries = {"Auto", "MODE_IN_CALL", "MODE_NORMAL"};
        String[] entryValues = {"-1", "" + AudioManager.MODE_IN_CALL, "" + AudioManager.MODE_NORMAL};

        ListPreference summaryPref = new ListPreference(this);
        summaryPref.setKey(AUDIO_MODES_KEY);
        summaryPref.setTitle(AUDIO_MODES_TITLE);
        summaryPref.setEntries(entries);
        summaryPref.setEntryValues(entryValues);
        // The stored int is turned into a string so it can match an entryValue; for example, -1
        // becomes "-1" and selects "Auto".
        summaryPref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().audioMode()));
        summaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen entryValue string, and every entryValue here is an
                // integer string, so the parse succeeds.
                int value = Integer.parseInt((String) newValue);

                AudioDeviceConfiguration.getConfigurationForThisDevice().audioMode(value);

                // Returning true lets the ListPreference accept and show the new value; false
                // would keep the old one.
                return true;
            }
        });

        return summaryPref;
    }

    private Preference createOpenslPreference() {

        // The display order does not follow the numbers: "Use if available" is 1, "Force use" is 2
        // and "Dont use" is 0. The mapping is by index.
        String[] entries = {"Use if available", "Force use", "Dont use"};
        String[] entryValues = {
                "1",
                "2",
                "0"
        };

        ListPreference summaryPref = new ListPreference(this);
        summaryPref.setKey(OPENSL_KEY);
        summaryPref.setTitle(OPENSL_TITLE);
        summaryPref.setEntries(entries);
        summaryPref.setEntryValues(entryValues);
        summaryPref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().openSL()));
        summaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int value = Integer.parseInt((String) newValue);

                AudioDeviceConfiguration.getConfigurationForThisDevice().openSL(value);

                return true;
            }
        });

        return summaryPref;
    }

    private Preference createHacksPreference() {

        // The values 1, 2 and 4 are distinct powers of two, one per checkbox.
        String[] entries = {"HACK_SGS", "HACK_TONE", "HACK_SPEAKER"};
        String[] entryValues = {
                "1",
                "2",
                "4"
        };

        // A nested screen appears as a single row that opens its own page listing the checkboxes.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setKey(HACKS_SCREEN_KEY);
        screen.setTitle(HACKS_SCREEN_TITLE);
        {

            for (int i = 0, size = entries.length; i < size; ++i) {
                String title = entries[i];
                String summary = entryValues[i];

                // These checkboxes get no key, so their checked state comes only from the
                // configuration read on the next line.
                CheckBoxPreference pref = new CheckBoxPreference(this);
                pref.setTitle(title);
                // The flag value is shown as the summary text, and the listener reads it back from
                // there.
                pref.setSummary(summary);
                pref.setChecked(AudioDeviceConfiguration.getConfigurationForThisDevice().isHackEnabled(Integer.parseInt(summary)));
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        boolean checked = (Boolean) newValue;
                        // the summary holds the hack's flag value
                        String hackValue = preference.getSummary().toString();

                        // Checking adds the flag and unchecking removes it; for example,
                        // unchecking HACK_TONE calls removeHacks(2).
                        if (checked) {
                            AudioDeviceConfiguration.getConfigurationForThisDevice().addHacks(Integer.parseInt(hackValue));
                        } else {
                            AudioDeviceConfiguration.getConfigurationForThisDevice().removeHacks(Integer.parseInt(hackValue));
                        }
                        return true;
                    }
                });

                screen.addPreference(pref);

            }

        }

        return screen;
    }


    private Preference createAudioSourcePreference() {

        // "-1" stands for Auto and "0" for MIC; the chosen string is parsed and passed to
        // audioSource.
        String[] entries = {"Auto", "MIC"};
        String[] entryValues = {
                "-1",
                "0"
        };

        ListPreference summaryPref = new ListPreference(this);
        summaryPref.setKey(AUDIO_SOURCE_KEY);
        summaryPref.setTitle(AUDIO_SOURCE_TITLE);
        summaryPref.setEntries(entries);
        summaryPref.setEntryValues(entryValues);
        summaryPref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().audioSource()));
        summaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int value = Integer.parseInt((String) newValue);

                AudioDeviceConfiguration.getConfigurationForThisDevice().audioSource(value);

                return true;
            }
        });

        return summaryPref;
    }

    private Preference createRecChannelPreference() {

        // "0" stands for Default and "1" for MONO; the parsed value goes to recChannel.
        String[] entries = {"Default", "MONO"};
        String[] entryValues = {
                "0",
                "1"
        };

        ListPreference summaryPref = new ListPreference(this);
        summaryPref.setKey(REC_CHANNEL_KEY);
        summaryPref.setTitle(REC_CHANNEL_TITLE);
        summaryPref.setEntries(entries);
        summaryPref.setEntryValues(entryValues);
        summaryPref.setValue(String.valueOf(AudioDeviceConfiguration.getConfigurationForThisDevice().recChannel()));
        summaryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int value = Integer.parseInt((String) newValue);

                AudioDeviceConfiguration.getConfigurationForThisDevice().recChannel(value);

                return true;
            }
        });

        return summaryPref;
    }

    private Preference createAudioFocusPreference() {

        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setKey(AUDIO_FOCUS_KEY);
        pref.setTitle(AUDIO_FOCUS_TITLE);
        pref.setChecked(AudioDeviceConfiguration.getConfigurationForThisDevice().isAudioFocusEnabled());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // For a CheckBoxPreference, newValue is the new checked state as a Boolean.
                boolean checked = (Boolean) newValue;

                // Writes the new state straight to the configuration; returning true then lets the
                // checkbox show it.
                AudioDeviceConfiguration.getConfigurationForThisDevice().audioFocus(checked);

                return true;
            }
        });


        return pref;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
