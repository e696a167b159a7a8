/*
 * Drives the send-logs activity end to end under Robolectric. A warning is written to the app log
 * first so its text can later be found in the attachment. The form is submitted first with only
 * the address and then with both fields. The test then waits on the main looper for the mail
 * chooser and checks the address, text and log stream it carries. A second instance of the
 * activity must show the address already filled in.
 */
package unique.packagename.util;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.jalvatra.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import unique.packagename.MainLooperWait;
import unique.packagename.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The send-logs screen: both fields are needed, the app's log goes to a mail app for the given address with the
 * description, and the sender's address is offered the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorInputActivityTest {

    @Test
    public void bothFieldsAreNeededTheLogIsMailedAndTheAddressIsRemembered() throws Exception {
        // This line has to show up in the log file attached later, which proves the real log is
        // what gets sent.
        Log.w("registration refused: 403");
        LogCollectorInputActivity input = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.email)).setText("ada@example.com");
        input.findViewById(R.id.send_btn).performClick();
        // With the description empty the send button shows an error toast and the screen stays
        // open.
        assertEquals(input.getString(R.string.log_input_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        ((EditText) input.findViewById(R.id.description)).setText("No ringing on incoming calls");
        input.findViewById(R.id.send_btn).performClick();
        assertTrue(input.isFinishing());
        // A one-element array lets the polling lambda store the started intent, since
        // lambda-captured locals must be effectively final.
        Intent[] chooser = new Intent[1];
        // The chooser is started after the click returns, so the main looper is polled until a
        // start is recorded.
        MainLooperWait.until("mail app chooser",
                () -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ada@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("No ringing on incoming calls", mail.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream log = input.getContentResolver().openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The "\A" delimiter makes the Scanner return the whole stream as one token.
            String text = new Scanner(log, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text, text.contains("registration refused: 403"));
        }

        // A fresh instance shows the address, so the form stores it outside the activity.
        LogCollectorInputActivity again = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        assertEquals("ada@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
    }
}
