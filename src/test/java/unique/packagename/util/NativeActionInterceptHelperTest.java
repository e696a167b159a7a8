/*
 * Checks how call and message intents from the phone's own dialer are picked up. setUp signs up a
 * UK account on the web API server, registers it as the app account, points SIP at a test server
 * and turns push notifications off. The first test delivers a tel: call through the host and waits
 * until the call screen opens and the call appears on the SIP server. The second calls the static
 * helpers directly to check which actions are intercepted and which data is copied to the target
 * intent.
 */
package unique.packagename.util;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import unique.packagename.AndroidHost;
import unique.packagename.MainLooperWait;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call the phone's dialer hands to the app: the home screen places it once the app is registered. */
@RunWith(RobolectricTestRunner.class)
public class NativeActionInterceptHelperTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        // The returned pair is used as login and password both for the web API and for the app
        // account.
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900331");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        // Firebase is set up only where the start's host creates the manifest's providers
        editor.setSetting(SettingsEditor.KEY_PUSH_NOTIFICATIONS, false);
        editor.commit();
        // The server is started here and stopped in tearDown, so each test gets a fresh signed-up
        // account.
        VippieApplication.setHelloCheck(true);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void callFromThePhoneIsPlacedOnTheSipServerAfterRegistration() throws Exception {
        // The microphone permission is granted before the call intent is delivered.
        shadowOf(mApp).grantPermissions("android.permission.RECORD_AUDIO");
        AndroidHost host = new AndroidHost(null);
        // The percent-encoded number is "+44 20 7946 0000"; the plus and spaces are dropped to
        // give the user "442079460000" checked below.
        host.deliver(new Intent(Intent.ACTION_CALL, Uri.parse("tel:%2B44%2020%207946%200000")));
        // The dialer's call lands first on the home screen, which places the call later.
        assertTrue(host.reached().get(0) instanceof TabsFragmentActivity);

        CallActivity call = host.waitFor(CallActivity.class, Duration.ofSeconds(20));
        // By the time the call screen opens, the SIP manager has registered.
        assertTrue(VippieApplication.getSipManager().isRegistered());
        assertTrue(call.getIntent().getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, false));
        assertEquals("442079460000", call.getIntent().getStringExtra(CallActivity.EXTRA_CALL_USER));
        // A non-negative index from findCall means the SIP server logged a call to that number.
        MainLooperWait.until("the call on the SIP server", () -> CallHost.findCall(" to ", "442079460000") >= 0);
    }

    @Test
    public void onlyCallActionsWithANumberAreIntercepted() {
        assertTrue(NativeActionInterceptHelper.isCallInterceptAction("android.intent.action.CALL_PRIVILEGED"));
        assertTrue(NativeActionInterceptHelper.isCallInterceptAction(Intent.ACTION_DIAL));
        assertFalse(NativeActionInterceptHelper.isCallInterceptAction(Intent.ACTION_VIEW));
        // A null action is answered with false, not an exception.
        assertFalse(NativeActionInterceptHelper.isCallInterceptAction(null));

        // The same target is reused for all three calls, so each assertion also shows the earlier
        // calls wrote nothing there.
        Intent target = new Intent();
        NativeActionInterceptHelper.extractDataFromStartIntent(new Intent(Intent.ACTION_DIAL), target);
        // A dial intent with no number copies nothing, not even its action.
        assertEquals(null, target.getAction());
        NativeActionInterceptHelper.extractDataFromStartIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY),
                target);
        // An intent replayed from recent apps is ignored, so reopening from history does not dial
        // the number again.
        assertEquals(null, target.getData());
        NativeActionInterceptHelper.extractDataFromStartIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:123")).putExtra("sms_body", "hi"), target);
        // An SMS intent passes on both its smsto: data and the message body extra.
        assertEquals("smsto:123", target.getDataString());
        assertEquals("hi", target.getStringExtra("sms_body"));
    }
}
