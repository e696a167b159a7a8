/*
 * Tests the older registration by number. The first test focuses the number field to open the form
 * with the SIM's +48, types a number with its own +44 so that the country picker moves to GB, and
 * confirms the number in a dialog. The code section then replaces the number frame, a short code
 * is refused locally, and a code that arrives in SmsInbox is picked up when the activity resumes;
 * sending it creates the account and starts Main. The second test opens the screen with a number
 * and state already set, lets the code countdown run out to reveal the callback button, and checks
 * where Back leads depending on how the screen was opened.
 */
package unique.packagename.registration.number;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unique.packagename.Main;
import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.SmsInbox;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.registration.signup.data.RegistrationNumber;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older registration by number (RegistrationFragment in SingleActivityRegistration). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        // The SIM country pl makes +48 the starting country code.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso("pl");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void numberWithAnotherCountryCodeIsRegisteredWithTheCode() throws Exception {
        // The inbox is installed before the screen is built, so its reads through the resolver
        // find the provider.
        SmsInbox inbox = SmsInbox.install();
        ActivityController<SingleActivityRegistration> controller =
                Robolectric.buildActivity(SingleActivityRegistration.class).setup();
        SingleActivityRegistration activity = controller.get();
        // One second of idle runs the delayed work the screen posts during setup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EditText number = activity.findViewById(R.id.registration_phone_number_value);

        // the number field takes the focus, which opens the form and drops the header
        number.requestFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registration_register_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.registration_header).getVisibility());
        assertEquals("+48", ((TextView) activity.findViewById(R.id.registration_country_code_value)).getText().toString());

        // a number typed with its own country code moves the country picker to that country
        number.setText("+44 7700 900124");
        activity.findViewById(R.id.registration_register_button).performClick();
        ShadowLooper.idleMainLooper();
        Spinner countries = activity.findViewById(R.id.registration_country_spinner);
        // The spinner items end with the ISO code in brackets, so "[GB]" shows that the picker
        // followed the typed +44.
        assertTrue(countries.getSelectedItem().toString().endsWith("[GB]"));
        // the last of the support library's dialogs shown (a progress dialog of the platform's may come after it)
        AlertDialog ask = null;
        // Keeps the last AlertDialog among all dialogs shown; a platform progress dialog is not an
        // AlertDialog of the support library, so it never replaces the answer.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            ask = shown instanceof AlertDialog ? (AlertDialog) shown : ask;
        }
        // The dialog names the number as +44 followed by the national digits without spaces.
        assertEquals(mApp.getString(R.string.registration_dialog_sms_ask, "+44 7700900124"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MainLooperWait.until("the code section", () -> activity.findViewById(R.id.verification_code_section).getVisibility() == View.VISIBLE);
        // While the code is awaited, the number frame is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.registration_phone_number_frame).getVisibility());
        EditText code = activity.findViewById(R.id.verification_code_value);
        code.setText("12");
        activity.findViewById(R.id.registration_send_code_button).performClick();
        // "12" is refused locally as malformed, without a server call.
        assertEquals(mApp.getString(R.string.registration_invalid_verification_code), code.getError().toString());

        // the user reads the SMS in another app and comes back
        inbox.receive("WhizXpress", "Your ExampleTalk code is: " + WebApiServer.codeSentTo("447700900124"));
        // The inbox is read when the screen resumes, so a pause and resume is what fills in the
        // code.
        controller.pause().resume();
        assertEquals(WebApiServer.codeSentTo("447700900124"), code.getText().toString());
        activity.findViewById(R.id.registration_send_code_button).performClick();
        // The send button is disabled while the request is in flight, which prevents a second
        // send.
        assertFalse(activity.findViewById(R.id.registration_send_code_button).isEnabled());
        MainLooperWait.until("the account", () -> Authenticator.getAccount(mApp) != null);
        // The account is named by the full international number without the plus sign.
        assertEquals("447700900124", Authenticator.getAccount(mApp).name);
        assertEquals(Main.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberHandedOnByLogInWaitsForTheCodeUntilTheTimeout() {
        // as the log-in screen opens it for a number the server has just sent a code to
        Intent intent = new Intent(mApp, SingleActivityRegistration.class);
        // These extras match how the log-in screen opens this screen for a number it has handed
        // on.
        SingleActivityRegistration.setTotalSingleTypeExtra(intent, SingleActivityRegistration.TOTAL_SINGLE_TYPE_REGISTRATION);
        RegistrationFragment.setPredefinedNumberExtra(intent, new RegistrationNumber("PL", "48", "600100200"));
        // With state 2 the code section is visible at once, with no number form first.
        RegistrationFragment.setPredefinedStateExtra(intent, 2);
        SingleActivityRegistration activity = Robolectric.buildActivity(SingleActivityRegistration.class, intent).setup().get();

        View countdown = activity.findViewById(R.id.registration_countdown);
        View requestCall = activity.findViewById(R.id.registration_start_callback);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verification_code_section).getVisibility());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After 10 seconds the countdown reads 49 or 50 seconds, which puts its total near one
        // minute; both values are allowed so the tick rounding cannot fail the test.
        assertTrue(((TextView) countdown).getText().toString().matches("(49|50)s"));
        assertEquals(View.GONE, requestCall.getVisibility());

        // Another 51 seconds is well past the end, so the countdown hides and the callback button
        // appears.
        ShadowLooper.idleMainLooper(51, TimeUnit.SECONDS);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, requestCall.getVisibility());

        // this registration is the only screen of its task: Back leaves it
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back started no screen after this one.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        SingleActivityRegistration fromLogIn = Robolectric.buildActivity(SingleActivityRegistration.class).setup().get();
        fromLogIn.onBackPressed();
        // Opened without extras, the screen sends Back to the log-in screen.
        assertEquals(SingleActivityLogin.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
