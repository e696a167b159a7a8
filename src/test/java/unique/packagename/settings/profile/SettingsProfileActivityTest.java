package unique.packagename.settings.profile;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings profiles: a profile added and checked on the screen becomes the current one on leaving, starting as a copy
 * of the settings in use (the account included), and each profile then keeps its own values.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void addedProfileCheckedOnTheScreenBecomesCurrent() {
        SettingsEditor settings = VippieApplication.getSettings().getEditor();
        settings.setSetting(SettingsEditor.KEY_USER_NAME, "48600100200");
        settings.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
        settings.setSetting(SettingsEditor.KEY_DISPLAY_NAME, "Ada");
        settings.commit();
        ActivityController<SettingsProfileActivity> controller = Robolectric.buildActivity(SettingsProfileActivity.class).setup();
        SettingsProfileActivity screen = controller.get();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("default", list.getAdapter().getItem(0));
        assertTrue(list.isItemChecked(0));

        ((EditText) screen.findViewById(R.id.profile_name)).setText("");
        screen.findViewById(R.id.profile_add).performClick();
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.profile_name)).setText("work");
        screen.findViewById(R.id.profile_add).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", ((EditText) screen.findViewById(R.id.profile_name)).getText().toString());

        SettingsProfileStorage storage = new SettingsProfileStorage();
        assertFalse((Boolean) storage.getAllProfiles(mApp).get("work"));
        list.setItemChecked(1, true);
        controller.pause().stop().destroy();
        assertEquals("work", storage.getCurrentProfileName(mApp));
        assertEquals("settings_work", storage.getCurrentProfileFilename(mApp));
        assertFalse((Boolean) storage.getAllProfiles(mApp).get("default"));
        assertEquals("48600100200", VippieApplication.getSettings().getUserName());
        assertEquals("secret", VippieApplication.getSettings().getPassword());

        settings.setSetting(SettingsEditor.KEY_DISPLAY_NAME, "Ada at work");
        settings.commit();
        storage.changeProfileTo(mApp, "default");
        assertEquals("Ada", settings.get(SettingsEditor.KEY_DISPLAY_NAME).getValue());
        storage.changeProfileTo(mApp, "work");
        assertEquals("Ada at work", settings.get(SettingsEditor.KEY_DISPLAY_NAME).getValue());
    }
}
