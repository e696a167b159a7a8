/*
 * Changes the account's phone number from MyProfileActivity. setUp starts the server, sets the SIM
 * country to pl, and creates a number account that both the server session and the app account
 * then use. The test first enters a number that another account owns, which is refused with no
 * code sent, then a free national number, whose SMS code is typed in. It then checks that the
 * profile shows the new number while the login stays the old one. open and enterNumber drive the
 * fragment through the profile screen.
 */
package unique.packagename.registration.number;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Change of the account's number from the profile screen, on the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        // The SIM country pl lets a national number such as "600 100 300" be read as +48.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso("pl");
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600100200");
        // The same login and password are given to the server calls and to the app account, so the
        // profile acts as this account.
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void numberIsChangedWithTheCodeSentToIt() throws Exception {
        // A second account takes the GB number, so that number is already in use.
        WebApiAccounts.signUp(mApp, "GB", "44", "7700900123");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // One second of idle runs the delayed work the profile starts after setup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // a number of another account is refused
        ChangeNumberFragment change = open(profile);
        enterNumber(profile, "+44 7700 900123");
        MainLooperWait.until("the refusal", () -> ShadowToast.showedToast(mApp.getString(R.string.registration_already_exist_number)));
        // The refusal comes before any code is sent to the number.
        assertNull(WebApiServer.codeSentTo("447700900123"));

        // Back closes the fragment and a fresh one is opened for the second attempt.
        change.onBackPressed();
        ShadowLooper.idleMainLooper();
        change = open(profile);
        enterNumber(profile, "600 100 300");
        // The code section appears only after the server has sent a code to the new number.
        MainLooperWait.until("the code section", () -> profile.findViewById(R.id.verification_code_section).getVisibility() == View.VISIBLE);
        ((EditText) profile.findViewById(R.id.verification_code_value)).setText(WebApiServer.codeSentTo("48600100300"));
        profile.findViewById(R.id.registration_send_code_button).performClick();

        // The change is complete once the stored registration number holds the new digits.
        MainLooperWait.until("the new number", () -> "48600100300".equals(VippieApplication.getSettings().getRegistrationNumber()));
        ShadowLooper.idleMainLooper();
        // The profile shows the new number with a plus sign.
        assertEquals("+48600100300", ((TextView) profile.findViewById(R.id.profile_your_number_val)).getText().toString());
        // After a successful change the fragment is removed from the profile.
        assertNull(profile.getSupportFragmentManager().findFragmentByTag(ChangeNumberFragment.class.getSimpleName()));
        // the account keeps its login
        assertEquals("48600100200", Authenticator.getAccount(mApp).name);
        assertEquals("48600100200", VippieApplication.getSettings().getUserName());
    }

    private static ChangeNumberFragment open(MyProfileActivity profile) {
        profile.findViewById(R.id.profile_your_number_val).performClick();
        // Idling runs the transaction that adds the fragment under its class's simple name, which
        // is the tag the lookup uses.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return (ChangeNumberFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(ChangeNumberFragment.class.getSimpleName());
    }

    private static void enterNumber(MyProfileActivity profile, String number) {
        EditText field = profile.findViewById(R.id.registration_phone_number_value);
        field.requestFocus();
        field.setText(number);
        profile.findViewById(R.id.registration_register_button).performClick();
        // Idling lets the confirmation dialog appear; its positive button is then pressed to send
        // the code.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
