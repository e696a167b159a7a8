/*
 * Drives the app end to end through AndroidHost. The launcher opens, the intro is left with back,
 * and the welcome screen appears. The second test continues through sign-up against a local web
 * API server to the home tabs and SIP registration. Each test starts the server and stores a SIP
 * server name in the settings first, and stops the server afterwards.
 */
package unique.packagename;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import unique.packagename.registration.WelcomeActivity;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.tabs.TabsFragmentActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as Android runs it from the launcher (also the README's start command): each
 * activity reached is printed, with a screenshot under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorHostShadow.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // The web API server has to be up before the sign-up flow sends requests; tearDown stops
        // it after every test.
        WebApiAccounts.startServer();
        // the SIP server of the SIP stack stand-in (PJSIPWrapper), which takes any name
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // Written and committed before any activity is opened.
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        editor.commit();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void newUserReachesTheWelcomeScreen() throws Exception {
        AndroidHost host = new AndroidHost(new File("target/screens/new-user"));
        welcome(host);
    }

    @Test
    public void signedUpUserReachesTheContactsTab() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's number and country are set before launch; the test then expects the phone
        // field to hold only the national part, 600100200, for country pl.
        shadowOf(telephony).setLine1Number("+48600100200");
        shadowOf(telephony).setSimCountryIso("pl");
        AndroidHost host = new AndroidHost(new File("target/screens/sign-up"));

        // performClick runs the click directly; the activity it starts is opened by the runs
        // inside waitFor.
        welcome(host).findViewById(R.id.welcome_sign_up).performClick();
        SignUpActivity signUp = host.waitFor(SignUpActivity.class, Duration.ofSeconds(20));
        assertNotNull(signUp);
        assertEquals("600100200", ((EditText) signUp.findViewById(R.id.phone_number)).getText().toString());
        signUp.findViewById(R.id.button_continue).performClick();
        EditText code = null;
        // The code field appears inside the same activity once the server answers, so it is polled
        // with run(200) up to 1000 times, about 200 s of looper time.
        for (int i = 0; i < 1000 && code == null; i++) {
            host.run(200);
            code = (EditText) signUp.findViewById(R.id.code);
        }
        assertNotNull("no code screen", code);
        // Types the code the server recorded for 48600100200, the number without its plus sign. No
        // button is pressed, so entering the code alone has to carry sign-up on to the home tabs.
        code.setText(WebApiServer.codeSentTo("48600100200"));

        // A longer limit than the others, since sign-up has to finish before the tabs open.
        TabsFragmentActivity tabs = host.waitFor(TabsFragmentActivity.class, Duration.ofSeconds(60));
        assertNotNull("no home tabs", tabs);
        // One more second of looper time lets the tab's content lay out before isShown is checked.
        host.run(1000);
        // the contacts tab asks for the contacts permission, which a new user has not given yet
        assertTrue(tabs.findViewById(R.id.allow_access_contacts_button).isShown());
        assertFalse(tabs.findViewById(R.id.contacts_filter_all).isShown());

        // registered on the SIP server with the default settings, push notifications on
        assertTrue(VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_PUSH_NOTIFICATIONS).getValueBoolean());
        // Polls until the registration status reaches 200, the SIP success code, or until 1000
        // rounds have passed.
        for (int i = 0; i < 1000 && PJSIPManager.getRegistrationStatus() != 200; i++) {
            host.run(200);
        }
        assertEquals(200, PJSIPManager.getRegistrationStatus());
        System.out.println("registered on the SIP server: " + PJSIPManager.getRegistrationStatus());
    }

    /** From the launcher to the welcome screen, through the intro that a new user sees first. */
    private static WelcomeActivity welcome(AndroidHost host) throws Exception {
        host.launch();
        IntroActivity intro = host.waitFor(IntroActivity.class, Duration.ofSeconds(20));
        assertNotNull("no intro", intro);
        // Back is the way past the intro here; waitFor then picks up the welcome screen it leads
        // to.
        intro.onBackPressed();
        WelcomeActivity welcome = host.waitFor(WelcomeActivity.class, Duration.ofSeconds(20));
        assertNotNull("no welcome screen", welcome);
        // Requires the sign-up button to be visible, since the second test clicks it on the
        // returned screen.
        assertTrue(welcome.findViewById(R.id.welcome_sign_up).isShown());
        return welcome;
    }
}
