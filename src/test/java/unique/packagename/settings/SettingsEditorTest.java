/*
 * Builds SettingsEditor over the "settings_default" profile and checks its defaults. It also
 * checks that setSetting rejects a value of the wrong type or an unknown key, and which values
 * outlast the editor. Committed values go to the default shared preferences, where reload and a
 * new editor read them back, while uncommitted ones are lost. Finally the application's settings
 * facade is released so it rereads the same keys.
 */
package unique.packagename.settings;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings store: defaults, the type each key is kept as, and what survives a new editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditorTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsAndTypedKeys() {
        SettingsEditor editor = new SettingsEditor(mApp, "settings_default");
        // Defaults are returned before anything is stored.
        assertEquals(SettingsEditor.DEFAULT_KEY_BALANCE_URL, editor.get(SettingsEditor.KEY_BALANCE_URL).getValue());
        assertEquals("5060", editor.get(SettingsEditor.KEY_SIP_PORT).getValue());
        assertEquals("$", editor.get(SettingsEditor.KEY_CURRENCY_SYMBOL).getValue());
        assertEquals(2, editor.get(SettingsEditor.KEY_CURRENCY_FRACTION_DIGITS).getValueInt());
        assertEquals("TYPE_EVERYONE", editor.get(SettingsEditor.KEY_CALL_PRIVACY_LAST_SEEN).getValue());
        // An unknown key gives null rather than a default entry.
        assertNull(editor.get("settings_key_no_such_key"));

        // Each key takes only values of its own type.
        assertFalse(editor.setSetting(SettingsEditor.KEY_SIP_PORT, 5061));
        // The port is a string key, so the int is rejected and the string is taken.
        assertTrue(editor.setSetting(SettingsEditor.KEY_SIP_PORT, "5061"));
        // The call-through flag is a boolean key, so the string "true" is refused.
        assertFalse(editor.setSetting(SettingsEditor.KEY_CALL_THRU_ENABLE, "true"));
        // Fraction digits is an int key, so "3" is refused and the stored value stays 2 after
        // commit.
        assertFalse(editor.setSetting(SettingsEditor.KEY_CURRENCY_FRACTION_DIGITS, "3"));
        assertFalse(editor.setSetting("settings_key_no_such_key", "x"));
        editor.commit();
        // commit writes the accepted values to the default shared preferences.
        assertEquals("5061", PreferenceManager.getDefaultSharedPreferences(mApp).getString(SettingsEditor.KEY_SIP_PORT, null));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mApp).getInt(SettingsEditor.KEY_CURRENCY_FRACTION_DIGITS, 0));
    }

    @Test
    public void committedValuesOutliveTheEditorAndMemoryOnlyOnesDoNot() {
        SettingsEditor editor = new SettingsEditor(mApp, "settings_default");
        editor.setSetting(SettingsEditor.KEY_CALL_THRU_NUMBER, "0800555");
        editor.setSetting(SettingsEditor.KEY_LOG_SENDER_EMAIL, "ada@example.com");
        editor.setSetting(SettingsEditor.KEY_CALL_THRU_ENABLE, true);
        editor.commit();
        editor.setSetting(SettingsEditor.KEY_DISPLAY_NAME, "not committed");
        editor.reload();
        // reload drops the uncommitted display name, leaving its default "".
        assertEquals("", editor.get(SettingsEditor.KEY_DISPLAY_NAME).getValue());
        assertEquals("ada@example.com", editor.get(SettingsEditor.KEY_LOG_SENDER_EMAIL).getValue());

        SettingsEditor next = new SettingsEditor(mApp, "settings_default");
        assertEquals("0800555", next.get(SettingsEditor.KEY_CALL_THRU_NUMBER).getValue());
        assertTrue(next.get(SettingsEditor.KEY_CALL_THRU_ENABLE).getValueBoolean());
        // A new editor reads "" for the log sender email, although reload on the first editor kept
        // it.
        assertEquals("", next.get(SettingsEditor.KEY_LOG_SENDER_EMAIL).getValue());

        // Resets only this editor's values: a fresh editor still reads the committed number.
        next.resetToDefaults();
        assertEquals("", next.get(SettingsEditor.KEY_CALL_THRU_NUMBER).getValue());
        assertEquals("0800555", new SettingsEditor(mApp, "settings_default").get(SettingsEditor.KEY_CALL_THRU_NUMBER).getValue());

        // The settings facade reads the same keys.
        VippieApplication.releaseSettings();
        assertTrue(VippieApplication.getSettings().isCallThruEnabled());
        assertEquals(5060, VippieApplication.getSettings().getSipPort());
    }
}
