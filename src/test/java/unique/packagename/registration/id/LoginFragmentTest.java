/*
 * Exercises the SingleActivityLogin screen against the web API server that WebApiAccounts starts
 * before each test and that is stopped after it. There are three paths: an e-mail account is
 * activated by opening its activation link and then logs in with its e-mail and password; a phone
 * number is handed on to SingleActivityRegistration for an SMS code; and local field checks and a
 * server refusal are shown as field errors. Server work finishes off the main thread, so results
 * are awaited with MainLooperWait.until before they are asserted, and WebApiAccounts.signUp
 * creates the accounts that tests need in advance.
 */
package unique.packagename.registration.id;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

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
import unique.packagename.activation.ActivationViaOperatorCodeActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older log-in screen (LoginFragment in SingleActivityLogin) against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a started server, and tearDown stops it so no server outlives its test.
        WebApiAccounts.startServer();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void activationLinkThenLogInByEmail() throws Exception {
        WebApiAccounts.Calls calls = new WebApiAccounts.Calls();
        // The account is created through the sign-up handler directly, without any screen; calls
        // records its callbacks.
        new SignUpByUsernameHandler(mApp, calls.usernameProvider()).register(
                new RegistrationParameters("alicew", "secret1", "secret1", "alice@mail.test"), new RegistrationNumber("PL", "48"));
        // Registration by username only ends in waiting for activation, so the account cannot log
        // in yet.
        calls.await("onWaitingForActivation");

        // the link of the activation mail opens the log-in screen
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://voip.provider.example/activate?code="
                + WebApiServer.activationCodeOf("alicew")), mApp, SingleActivityLogin.class);
        SingleActivityLogin activity = Robolectric.buildActivity(SingleActivityLogin.class, link).setup().get();
        MainLooperWait.until("the activation", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_activated_with_link)));
        // Once the account is activated the server no longer holds a code for it.
        assertNull(WebApiServer.activationCodeOf("alicew"));

        ((EditText) activity.findViewById(R.id.registration_user_login)).setText("alice@mail.test");
        ((EditText) activity.findViewById(R.id.registration_vippie_pass_value)).setText("secret1");
        // The e-mail, not the username, is typed, and the log-in succeeds because the account is
        // now active.
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        MainLooperWait.until("the logged-in dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.registration_logged_in), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog stores the account and starts Main; the idle lets that run before
        // the asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The stored account is named by the username, even though the log-in used the e-mail.
        assertEquals("alicew", Authenticator.getAccount(mApp).name);
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhoneNumberLogsInWithoutAPasswordThroughTheSmsCode() throws Exception {
        // Creates an account on the server for this number, so the log-in finds it.
        WebApiAccounts.signUp(mApp, "PL", "48", "600100200");
        SingleActivityLogin activity = Robolectric.buildActivity(SingleActivityLogin.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText user = activity.findViewById(R.id.registration_user_login);

        // The number is typed with its plus sign and spaces; the intent below shows it reduced to
        // the digits 48600100200.
        user.setText("+48 600 100 200");
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        // A number needs no password, so the empty password field raises no error.
        assertNull(user.getError());
        // the number's account is found: a code is sent and the code screen opens for the number
        MainLooperWait.until("the code screen", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SingleActivityRegistration.class.getName(), next.getComponent().getClassName());
        assertEquals("48600100200", next.<RegistrationNumber>getParcelableExtra("registration_number_extra").preparedNumber);
    }

    @Test
    public void fieldsAreCheckedAndAWrongPasswordMarksBoth() throws Exception {
        // account[0] is the login and account[1] is the password of the account created on the
        // server.
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600100200");
        SingleActivityLogin activity = Robolectric.buildActivity(SingleActivityLogin.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText user = activity.findViewById(R.id.registration_user_login);
        EditText password = activity.findViewById(R.id.registration_vippie_pass_value);

        // With both fields empty, both are marked before any request is made.
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        assertEquals(mApp.getString(R.string.registration_cant_leave), user.getError().toString());
        assertEquals(mApp.getString(R.string.registration_cant_leave), password.getError().toString());

        user.setText("alicew");
        password.setText(account[1]);
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        // A plain username is refused by the user field even with a correct password: the field
        // takes an e-mail or a number.
        assertEquals(mApp.getString(R.string.registration_email_incorect), user.getError().toString());

        // A well-formed e-mail the server does not know, so the refusal comes from the server and
        // marks both fields.
        user.setText("nobody@mail.test");
        password.setText("wrong1");
        activity.findViewById(R.id.registration_vippie_pass_button).performClick();
        MainLooperWait.until("the refusal", () -> user.getError() != null);
        assertEquals(mApp.getString(R.string.registration_wrong_user_pass), user.getError().toString());
        assertEquals(mApp.getString(R.string.registration_wrong_user_pass), password.getError().toString());
        // A refused log-in stores no account.
        assertNull(Authenticator.getAccount(mApp));

        // The provisioning button leads to activation by operator code instead.
        activity.findViewById(R.id.button_provisioning).performClick();
        assertEquals(ActivationViaOperatorCodeActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
