/*
 * Opens the QR log-in screen and checks that its text ends with the web log-in address followed by
 * a space. It also checks that the scan button starts a scanner activity for result, limited to QR
 * codes, whose prompt names the same address.
 */
package unique.packagename.features.qrCode;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginViaQrCodeActivityTest {

    @Test
    public void scanAsksAScannerForAQrCodeOnly() {
        LoginViaQrCodeActivity activity = Robolectric.buildActivity(LoginViaQrCodeActivity.class).setup().get();
        // Idling the main looper lets work posted during setup run before the text is read.
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) activity.findViewById(R.id.web_connect_text)).getText().toString()
                .endsWith("https://web.provider.example/QrLogin "));

        activity.findViewById(R.id.web_scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is requested by action string, so Android resolves it to whichever activity
        // answers that action.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertTrue(scan.intent.getStringExtra("PROMPT_MESSAGE").contains("https://web.provider.example/QrLogin"));
    }
}
