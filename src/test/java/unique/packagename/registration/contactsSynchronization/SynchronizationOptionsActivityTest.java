/*
 * With an app account registered, the sync options screen preselects enabling sync. Choosing
 * disable and continue stores false both in the app settings and in the account's user data, then
 * starts Main with FLAG_ACTIVITY_CLEAR_TOP and finishes the screen.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationOptionsActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void declinedSyncIsKeptAndTheAppStarts() {
        // The account must exist before the screen is built, since its user data is where the
        // choice is written.
        Authenticator.registerAppAccount(mApp, "48600100200", "pass", "pass");
        SynchronizationOptionsActivity activity = Robolectric.buildActivity(SynchronizationOptionsActivity.class).setup().get();
        assertTrue(((RadioButton) activity.findViewById(R.id.sync_options_enable)).isChecked());

        activity.findViewById(R.id.sync_options_disable).performClick();
        activity.findViewById(R.id.sync_options_continue).performClick();

        assertFalse(VippieApplication.getSettings().getEditor().get("settings_key_contacts_sync_enable").getValueBoolean());
        // Account user data holds strings, so the boolean is read back as "false".
        assertEquals("false", AccountManager.get(mApp).getUserData(Authenticator.getAccount(mApp),
                "contacts_sync_upload_contact_enable"));
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Only the CLEAR_TOP bit is tested, so other flags on the intent do not matter.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
