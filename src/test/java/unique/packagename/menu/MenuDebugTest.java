package unique.packagename.menu;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;
import unique.packagename.service.pjsip.PJSIPManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The debug entries: one registers with the SIP server on the stack's stand-in, the other closes the app's task. */
@RunWith(RobolectricTestRunner.class)
public class MenuDebugTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("settings_key_user_name", "alice")
                .putString("settings_key_password", "secret")
                .putString("settings_key_sip_server", "sip.test")
                .putBoolean("settings_key_push_notifications", false)
                .commit();
        VippieApplication.releaseSettings();
        SipService.startService(mApp);
    }

    @After
    public void tearDown() throws Exception {
        PJSIPManager.release();
        SipService.stopService(mApp);
    }

    @Test
    public void debugEntryRegistersAndExitEntryClosesTheTask() throws Exception {
        FragmentActivity drawer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuDebug debug = new MenuDebug();
        assertEquals("debug", debug.getTitle(mApp.getResources()));
        assertNull(debug.getFragment());
        Thread.sleep(500);
        MainLooperWait.until("the stack up", () -> true);
        assertNotEquals(200, PJSIPManager.getRegistrationStatus());
        debug.performAction(drawer);
        MainLooperWait.until("registration", () -> PJSIPManager.getRegistrationStatus() == 200);

        new MenuExit().performAction(drawer);
        assertTrue(drawer.isFinishing());
    }
}
