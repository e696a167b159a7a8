/*
 * Robolectric tests that place a callback through CallbackActivity, with the local server
 * answering at the app's default callback address. One test puts the registration number into the
 * settings directly. The other logs in through SignUpActivity's username form and relies on that
 * flow to record the account. Both then open the callback screen and wait for its status text, and
 * tearDown stops the server after each test.
 */
package unique.packagename.callback;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallbackActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The callback with the billing service's default address (CALLBACK_URL, a fixed https host), which the stand-in
 * answers on 127.0.0.1:443 through HttpsURLConnection's own certificate and host name checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCallbackDefaultServiceTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void callbackIsPlacedByTheDefaultService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(context, "PL", "48", "600300802");
        WebApiAccounts.useAccount(account[0], account[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The callback uses this stored registration number; nothing is written until commit.
        editor.setSetting(SettingsEditor.KEY_REGISTRATION_NUMBER, "48600300802");
        editor.commit();

        awaitCallbackPlaced(context);
    }

    @Test
    public void callbackRightAfterLogInCallsTheAccountsNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(context, "PL", "48", "600300803");
        // Granted before the login screen is built, so the screen finds the permission already
        // held.
        shadowOf((Application) context).grantPermissions("android.permission.READ_PHONE_STATE");
        SignUpActivity logIn = Robolectric.buildActivity(SignUpActivity.class,
                SignUpActivity.newInstanceSignUpByEmailOrUsername(context)).setup().get();
        // Runs the screen's queued startup work before the fields are filled in.
        ShadowLooper.idleMainLooper();
        ((EditText) logIn.findViewById(R.id.username)).setText(account[0]);
        ((EditText) logIn.findViewById(R.id.password)).setText(account[1]);
        logIn.findViewById(R.id.button_continue).performClick();
        // The login completes asynchronously; the app's Android account appearing marks the end of
        // it.
        MainLooperWait.until("the account", () -> Authenticator.getAccount(context) != null);

        awaitCallbackPlaced(context);
    }

    /** Opens the callback to a number, as the contact's chat options do, and waits for the service's OK. */
    private static void awaitCallbackPlaced(Context context) throws Exception {
        Intent intent = new Intent(context, CallbackActivity.class).putExtra("DST_NUM", "442035550124");
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.callback_status);
        // The status must read OK followed by exactly eight digits. Any other text, including an
        // error, keeps the wait going.
        MainLooperWait.until("the service's answer", () -> status.getText().toString().matches("OK \\d{8}"));
    }
}
