/*
 * Preference screen base class that ties its preferences to the SharedPreferences file of the
 * application's SettingsEditor. The editor writes its values into that file before the screen is
 * built, and reads them back and commits when the screen stops. Subclasses use setPreferenceValue
 * to change a value directly.
 */
package unique.packagename.settings.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * Mirrors the app settings into the current profile's SharedPreferences while the screen is shown
 * and writes the edits back on stop.
 */
public class VippiePrefenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The editor's values are written to its SharedPreferences first, so preferences built
        // after this step read current settings.
        editor.saveToPreferences(editor.getSharedPreferences());
        super.onCreate(savedInstanceState);
        // Points this fragment's PreferenceManager at the editor's file name, so preferences added
        // after this call read and write that file.
        getPreferenceManager().setSharedPreferencesName(editor.getFileName());
    }

    @Override
    public void onStop() {
        final SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // Pulls the screen's edited values into the editor and commits them before the fragment
        // finishes stopping.
        editor.loadFromPreferences(getPreferenceScreen().getSharedPreferences());
        editor.commit();
        super.onStop();
    }

    /**
     * Commits the value synchronously, then updates a matching EditTextPreference on screen, since
     * writing to SharedPreferences alone does not refresh its text.
     */
    protected void setPreferenceValue(String key, String value) {
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();

        Preference pref = getPreferenceScreen().findPreference(key);
        if (pref != null) {
            updateEditTextPreferenceText(pref, value);
        }
    }

    /**
     * Only EditTextPreference is updated; any exception from setText is logged as a warning and
     * otherwise ignored.
     */
    protected void updateEditTextPreferenceText(Preference pref, String value) {
        if (pref instanceof EditTextPreference) {
            try {
                ((EditTextPreference) pref).setText(value);
            } catch (Exception e) {
                Log.w(e);
            }
        }
    }

    /**
     * Writes and commits the int, but does not refresh any preference shown on screen.
     */
    protected void setPreferenceValue(String key, int value) {
        SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
        getPreferenceScreen();
    }
}
