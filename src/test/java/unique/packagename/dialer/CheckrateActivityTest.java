/*
 * Tests CheckrateActivity, which shows the rate and destination for a number. Before each test an
 * account is signed up on the local web API server and made current, and the server is stopped
 * after. The test opens the screen once with a number passed as an extra and once with a number
 * typed and submitted. Each time it waits on the main looper for the server's answer to fill the
 * text views.
 */
package unique.packagename.dialer;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/** The rate of a number from /rates.ashx: given by the caller, or typed in. */
@RunWith(RobolectricTestRunner.class)
public class CheckrateActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server has to be running before signUp, which creates the account on it.
        WebApiAccounts.startServer();
        // useAccount takes the first two entries of the sign-up result, and every later request is
        // made with them.
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900444");
        WebApiAccounts.useAccount(account[0], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void rateOfAGivenPrefixAndOfATypedOne() throws Exception {
        Intent intent = new Intent(mApp, CheckrateActivity.class).putExtra(CheckrateActivity.EXTRA_PREFIX, "447700900123");
        CheckrateActivity given = Robolectric.buildActivity(CheckrateActivity.class, intent).setup().get();
        // When the number arrives as an extra, the input field is hidden and the rate is requested
        // without a button press.
        assertEquals(View.GONE, given.findViewById(R.id.checkrate_prefix).getVisibility());
        TextView destination = given.findViewById(R.id.checkrate_info_destination_value);
        // The answer arrives asynchronously, and the non-empty destination shows it has been
        // applied.
        MainLooperWait.until("the rate", () -> destination.length() > 0);
        assertEquals("United Kingdom mobile", destination.getText().toString());
        assertEquals("0.060", text(given, R.id.checkrate_info_rate_value));
        // Cancel closes the first screen before the second one is built.
        given.findViewById(R.id.checkrate_btn_cancel).performClick();

        CheckrateActivity typed = Robolectric.buildActivity(CheckrateActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.checkrate_prefix)).setText("004915123456");
        typed.findViewById(R.id.checkrate_btn_checkrate).performClick();
        TextView rate = typed.findViewById(R.id.checkrate_info_rate_value);
        MainLooperWait.until("the rate", () -> rate.length() > 0);
        assertEquals("0.080", rate.getText().toString());
        assertEquals("Germany mobile", text(typed, R.id.checkrate_info_destination_value));

        // A number no rate covers clears the previous answer and shows none.
        ((EditText) typed.findViewById(R.id.checkrate_prefix)).setText("999");
        typed.findViewById(R.id.checkrate_btn_checkrate).performClick();
        // The expected result is an empty field, so there is no change to wait for. The test gives
        // the request a second, then lets MainLooperWait run with a condition already met before
        // it checks the field.
        Thread.sleep(1000);
        MainLooperWait.until("the reply", () -> true);
        assertEquals("", rate.getText().toString());
    }

    private static String text(CheckrateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
