/*
 * Moves the app from the foreground to the background and checks that ContactWatchService is
 * started. While it runs, adding a contact to PhoneBookProvider must set the "contactChange"
 * preference. Back in the foreground, the service must be stopped; it is then destroyed, the flag
 * is cleared, and a second contact must leave the flag false. The three-second idles advance the
 * main looper so work delayed after each foreground change runs.
 */
package unique.packagename.service;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.PhoneBookProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** While the app is in the background, a change of the phone book is noted for the contacts list. */
@RunWith(RobolectricTestRunner.class)
public class ContactWatchServiceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void phoneBookChangedInTheBackgroundIsNoted() {
        PhoneBookProvider.install();
        // Going to the foreground first gives a real switch to the background to react to.
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        VippieApplication.setApplicationForeground(false, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Robolectric only records the start intent. The service is built from that same intent
        // and run through onCreate and onStartCommand by hand, with flags 0 and start id 1.
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(ContactWatchService.class.getName(), started.getComponent().getClassName());
        ServiceController<ContactWatchService> service = Robolectric.buildService(ContactWatchService.class, started)
                .create().startCommand(0, 1);

        PhoneBookProvider.addContact("Dora", "+48 500 100 200");
        // Idling lets anything posted for the change run before the flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("contactChange", false));

        // back in the foreground the watching stops
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Robolectric records the stop request but does not destroy the service, so destroy runs
        // onDestroy by hand.
        assertEquals(ContactWatchService.class.getName(), shadowOf(mContext).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The flag is reset by hand so the final assert can show that the destroyed service no
        // longer notes changes.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("contactChange", false).commit();
        PhoneBookProvider.addContact("Eve", "+48 500 100 300");
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("contactChange", false));
    }
}
