/*
 * Runs a whole QR log-in. A signed-up user opens the screen and the scan request is answered with
 * a session code. The test then waits until the server reports that web session signed in as the
 * user's account. The server is started inside the test and stopped in tearDown.
 */
package unique.packagename.features.qrCode;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

/** QR log-in: the scanned code goes to the QR host (fixed in the code, answered by the stand-in on 127.0.0.1:443). */
@RunWith(RobolectricTestRunner.class)
public class QrLoginConnectorTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void scannedCodeSignsTheWebSessionInAsTheUser() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(RuntimeEnvironment.getApplication(), "PL", "48", "600400901");
        WebApiAccounts.useAccount(account[0], account[1]);

        LoginViaQrCodeActivity activity = Robolectric.buildActivity(LoginViaQrCodeActivity.class).setup().get();
        activity.findViewById(R.id.web_scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult delivers the reply as if the started scanner had returned it, with the
        // session code in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "web-session-7f3a"));

        // The sign-in answer arrives asynchronously, so the check is repeated while the main
        // looper runs; webSessionOf gives the account bound to the code.
        MainLooperWait.until("the web session signed in",
                () -> account[0].equals(WebApiServer.webSessionOf("web-session-7f3a")));
    }
}
