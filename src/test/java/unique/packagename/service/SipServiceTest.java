/*
 * Stores SIP credentials and a server in the default preferences, marks the app running, and
 * registers a listener that records every registration status. After register, the test waits for
 * a registered manager with status 200. It then swaps the active network type, broadcasts the
 * change, expects a status of 0, advances the main looper six seconds and expects a later 200.
 * exitApp must leave the manager unregistered and the app not running.
 */
package unique.packagename.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jalvatra.sip.ISipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SIP stack's life as the app drives it on the SIP stack stand-in: registered when the app
 * asks, registered again after the network changes, closed when the app exits.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void registeredOnRequestAgainAfterANetworkChangeAndClosedOnExit() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("settings_key_user_name", "alice")
                .putString("settings_key_password", "secret")
                .putString("settings_key_sip_server", "sip.test")
                .putBoolean("settings_key_push_notifications", false)
                .commit();
        // Released after the raw preference writes so the app's settings are obtained again after
        // them.
        VippieApplication.releaseSettings();
        VippieApplication.setApplicationRunning(true);

        // Copy-on-write, since the listener can add statuses on another thread while the wait
        // conditions read the list.
        final List<Integer> results = new CopyOnWriteArrayList<>();
        VippieApplication.getSipManager().registerListener(new ISipManager.SipManagerListener() {
            @Override
            public void onRegistrationStarted(ISipManager sipManager) {
            }

            @Override
            public void onRegistrationResult(ISipManager sipManager, int status, int previous, String reason) {
                results.add(status);
            }

            @Override
            public void onOpen(ISipManager sipManager) {
            }

            @Override
            public void onReady(ISipManager sipManager) {
            }

            @Override
            public void onClose(ISipManager sipManager) {
            }

            @Override
            public void onAccounts(ISipManager sipManager) {
            }
        });

        VippieApplication.register();
        // Both conditions must hold: the manager's registered flag and PJSIPManager's static
        // status of 200.
        MainLooperWait.until("registration", () -> VippieApplication.getSipManager().isRegistered()
                && PJSIPManager.getRegistrationStatus() == 200);

        // another network (mobile data and wifi swapped): the stack is told, and registers again 6 s later
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks whichever of wifi and mobile is not active now, so the network type always
        // changes.
        int other = connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                other, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared before the broadcast so indexOf and lastIndexOf see only statuses from this
        // change.
        results.clear();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainLooperWait.until("network change", () -> results.contains(0));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // Requires a 200 after the first 0: [0, 200] gives 1 > 0, while [200, 0] gives 0 > 1 and
        // keeps waiting. With no 200 at all, lastIndexOf returns -1.
        MainLooperWait.until("registration after the change", () -> results.lastIndexOf(200) > results.indexOf(0));

        VippieApplication.exitApp();
        // Checked right after exitApp with no waiting, so unregistering and stopping must be done
        // by the time it returns.
        assertEquals(false, VippieApplication.getSipManager().isRegistered());
        assertEquals(false, VippieApplication.isApplicationRunning());
    }
}
