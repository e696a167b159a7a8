/*
 * Drives SignUpActivity against the web API server that WebApiAccounts starts. setUp sets the SIM
 * country to pl and the line number to +48600100200, and grants READ_PHONE_STATE so the number
 * form can be prefilled. The tests cover sign-up by number with the code taken from the SMS inbox;
 * the local length check, a wrong code and a callback request; a number the server refuses;
 * sign-up by username up to the activation dialog; usernames in a script without case; and log-in
 * with an existing account. start builds and idles the activity, content returns the fragment in
 * contentFragment, and assertMainStarted checks the final hand-off to Main.
 */
package unique.packagename.registration.signup;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.Main;
import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.SmsInbox;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-up screens (by number with the SMS code, by username, log-in) against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        TelephonyManager telephony = mApp.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("pl");
        shadowOf(telephony).setLine1Number("+48600100200");
        // The permission lets the app read the line number set above.
        shadowOf(mApp).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void signUpByNumberTakesTheCodeFromTheSmsInbox() throws Exception {
        SmsInbox inbox = SmsInbox.install();
        final SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByPhoneNumber(mApp));
        EditText number = activity.findViewById(R.id.phone_number);
        // The line number is split into the national part and the +48 country code.
        assertEquals("600100200", number.getText().toString());
        assertEquals("+48", ((TextView) activity.findViewById(R.id.country_code)).getText().toString());

        activity.findViewById(R.id.button_continue).performClick();
        // the SMS arrives once the server has sent it (waited for without running the main looper, so
        // the code screen opens after it) and the code screen finds it in the inbox
        for (int i = 0; !activity.wasSmsSent("48600100200"); i++) {
            assertTrue("no SMS sent", i < 1000);
            Thread.sleep(20);
        }
        inbox.receive("WhizXpress", "Your ExampleTalk code is: " + WebApiServer.codeSentTo("48600100200"));
        MainLooperWait.until("the account", () -> Authenticator.getAccount(mApp) != null);

        // The toast confirms that the code came from the SMS, not from typing.
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.account_activation_sms_obtained)));
        assertEquals("48600100200", Authenticator.getAccount(mApp).name);
        assertEquals("48600100200", VippieApplication.getSettings().getUserName());
        // The display name is also set to the number.
        assertEquals("48600100200", VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
        assertMainStarted(activity);
    }

    @Test
    public void shortNumberIsRefusedAndTheCodeScreenRefusesAWrongCodeOrCalls() throws Exception {
        final SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByPhoneNumber(mApp));
        EditText number = activity.findViewById(R.id.phone_number);
        number.setText("1234");
        activity.findViewById(R.id.button_continue).performClick();
        // "1234" is refused locally for its length, and nothing is sent to 481234.
        assertEquals(mApp.getString(R.string.registration_wrong_number_length), number.getError().toString());
        assertNull(WebApiServer.codeSentTo("481234"));

        number.setText("600 100 201");
        activity.findViewById(R.id.button_continue).performClick();
        MainLooperWait.until("the code screen", () -> content(activity) instanceof SignUpCodeFragment);
        // The code screen names the number with its plus sign.
        assertEquals(mApp.getString(R.string.sign_up_a_text_message_has_sent_to, "+48600100201"),
                ((TextView) activity.findViewById(R.id.description)).getText().toString());

        String code = WebApiServer.codeSentTo("48600100201");
        ((EditText) activity.findViewById(R.id.code)).setText(code.equals("1111") ? "2222" : "1111");
        MainLooperWait.until("the refusal", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_wrong_authorisation_code)));
        assertNull(Authenticator.getAccount(mApp));
        // A refused code keeps the user on the code screen.
        assertTrue(content(activity) instanceof SignUpCodeFragment);

        // the code read out by a call instead
        activity.findViewById(R.id.request_a_call).performClick();
        MainLooperWait.until("the call", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_callback_started)));
    }

    @Test
    public void numberTheServerRefusesIsReported() throws Exception {
        // With the SIM country us, the short number passes the local checks and reaches the
        // server, which refuses it.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByPhoneNumber(mApp));
        ((EditText) activity.findViewById(R.id.phone_number)).setText("23456");
        activity.findViewById(R.id.button_continue).performClick();
        MainLooperWait.until("the refusal", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_wrong_number)));
        // After the refusal the number form stays open.
        assertTrue(content(activity) instanceof SignUpByNumberFragment);
    }

    @Test
    public void signUpByUsernameWaitsForActivation() throws Exception {
        final SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByEmailOrUsername(mApp));
        // The username mode opens on the log-in fragment, and the login_by_email link switches to
        // sign-up.
        assertTrue(content(activity) instanceof LogInByUsernameFragment);
        activity.findViewById(R.id.login_by_email).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(content(activity) instanceof SignUpByLoginFragment);

        EditText username = activity.findViewById(R.id.username);
        username.setText("7alice");
        type(activity, "secret1", "secret1", "alice@mail.test");
        activity.findViewById(R.id.button_continue).performClick();
        // The user id rule refuses a leading digit, and its message is shown as a toast.
        assertEquals(mApp.getString(R.string.set_username_msg_username_can_t_start_with_number), ShadowToast.getTextOfLatestToast());

        username.setText("AliceW");
        // The field lower-cases the username as it is typed.
        assertEquals("alicew", username.getText().toString());
        type(activity, "secret1", "secret2", "alice@mail.test");
        activity.findViewById(R.id.button_continue).performClick();
        // A confirmation that does not match is refused locally.
        assertEquals(mApp.getString(R.string.registration_password_not_match), ShadowToast.getTextOfLatestToast());

        type(activity, "secret1", "secret1", "alice@mail.test");
        activity.findViewById(R.id.button_continue).performClick();
        MainLooperWait.until("the activation dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog follows the server's creation of the account, which now holds an activation
        // code.
        assertTrue(WebApiServer.activationCodeOf("alicew") != null);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming returns to the log-in fragment with the username and password already filled
        // in.
        assertTrue(content(activity) instanceof LogInByUsernameFragment);
        assertEquals("alicew", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("secret1", ((EditText) activity.findViewById(R.id.password)).getText().toString());

        // before the link in the mail is opened, log-in is refused
        activity.findViewById(R.id.button_continue).performClick();
        // The server refuses log-in until the account is activated.
        MainLooperWait.until("the refusal", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_not_activated)));
        assertNull(Authenticator.getAccount(mApp));
    }

    @Test
    public void usernamesInACaselessScriptAreKept() throws Exception {
        final SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByEmailOrUsername(mApp));
        EditText username = activity.findViewById(R.id.username);
        username.setText("用户");
        // Lower-casing leaves a script without case unchanged.
        assertEquals("用户", username.getText().toString());

        activity.findViewById(R.id.login_by_email).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(content(activity) instanceof SignUpByLoginFragment);
        // The fragment was replaced, so the field is looked up again in the new view.
        username = activity.findViewById(R.id.username);
        username.setText("用户");
        assertEquals("用户", username.getText().toString());
    }

    @Test
    public void logInWithAnExistingAccount() throws Exception {
        // The account is created on the server by number; account[0] is its login and account[1]
        // its password.
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900123");
        final SignUpActivity activity = start(SignUpActivity.newInstanceSignUpByEmailOrUsername(mApp));
        ((EditText) activity.findViewById(R.id.username)).setText(account[0]);
        ((EditText) activity.findViewById(R.id.password)).setText(account[1]);
        activity.findViewById(R.id.button_continue).performClick();
        MainLooperWait.until("the account", () -> Authenticator.getAccount(mApp) != null);

        assertEquals(account[0], Authenticator.getAccount(mApp).name);
        // A successful log-in stores the password in the settings.
        assertEquals(account[1], VippieApplication.getSettings().getPassword());
        // the profile's number names the user; the spinner's country (the SIM's) goes with it
        assertEquals("447700900123", VippieApplication.getSettings().getEditor().get("settings_key_display_name").getValue());
        // The country follows the spinner, which is set from the SIM, not from the account's GB
        // number.
        assertEquals("PL", VippieApplication.getSettings().getEditor().get("settings_key_country_iso").getValue());
        assertMainStarted(activity);
    }

    private SignUpActivity start(Intent intent) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        // Idling runs the fragment transaction, so content finds the first screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Fragment content(SignUpActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private static void type(SignUpActivity activity, String password, String confirmation, String email) {
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirmation);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
    }

    private void assertMainStarted(SignUpActivity activity) {
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Only the CLEAR_TOP bit is required; other flags may be set as well.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
