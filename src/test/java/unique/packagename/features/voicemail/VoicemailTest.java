package unique.packagename.features.voicemail;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import unique.packagename.features.MediaHost;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsActivity;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        WebApiAccounts.startServer();
        String[] me = WebApiAccounts.signUp(app, "PL", "48", "600300601");
        MediaHost.signedIn(me[0], me[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void settingsShowWhatTheServerKeepsAndChangesGoBackToIt() throws Exception {
        SettingsActivity.VoiceMailPreferences screen = open(app);
        CheckBoxPreference enabled = (CheckBoxPreference) screen.findPreference("settings_key_voicemail_enable");
        EditTextPreference email = (EditTextPreference) screen.findPreference("settings_key_voicemail_email");
        assertTrue(enabled.isChecked());
        assertTrue(email.isEnabled());

        email.getOnPreferenceChangeListener().onPreferenceChange(email, "ada@example.com");
        MainLooperWait.until("e-mail sent", () -> screen.mVoicemailAsyncTask == null);
        Voicemail.Settings kept = Voicemail.retrieveVoicemailSettings();
        assertEquals("0", kept.mode);
        assertEquals("ada@example.com", kept.email);

        click(screen, enabled);
        MainLooperWait.until("voicemail switched off", () -> screen.mVoicemailAsyncTask == null);
        kept = Voicemail.retrieveVoicemailSettings();
        assertEquals("-1", kept.mode);
        assertEquals("ada@example.com", kept.email);
        assertFalse(email.isEnabled());

        // opened again, the screen shows the kept settings
        SettingsActivity.VoiceMailPreferences again = open(app);
        assertFalse(((CheckBoxPreference) again.findPreference("settings_key_voicemail_enable")).isChecked());
        assertEquals("ada@example.com", again.findPreference("settings_key_voicemail_email").getSummary().toString());
    }

    /** The voicemail screen of the settings, as its header opens it, once it shows the server's settings. */
    public static SettingsActivity.VoiceMailPreferences open(Application app) throws Exception {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.VoiceMailPreferences.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsActivity.VoiceMailPreferences screen = null;
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsActivity.VoiceMailPreferences) {
                screen = (SettingsActivity.VoiceMailPreferences) fragment;
            }
        }
        final SettingsActivity.VoiceMailPreferences shown = screen;
        MainLooperWait.until("settings from the server", () -> shown.mVoicemailAsyncTask == null);
        return shown;
    }

    /** A tap on the preference's row. */
    public static void click(android.preference.PreferenceFragment screen, android.preference.Preference preference) {
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
    }
}
