/*
 * Signs a Polish number up through WebApiAccounts against the local WebApiServer. It then logs the
 * same number in with a fresh SignUpByNumberHandler under a different device id, and checks that
 * the login is unchanged while the password differs. setUp starts the server and points the app's
 * settings at it before each test, and tearDown stops it afterwards.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.registration.signup.data.RegistrationNumber;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SignUpByNumberHandlerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void signUpByNumberThenLogIn() throws Exception {
        String[] account = WebApiAccounts.signUp(mContext, "PL", "48", "600100200");
        // The login is the country code followed by the national number: "48" + "600100200" gives
        // "48600100200".
        assertEquals("48600100200", account[0]);

        // log-in by number on another device: a new code, then the same login with a new password
        WebApiAccounts.Calls calls = new WebApiAccounts.Calls();
        SignUpByNumberHandler handler = new SignUpByNumberHandler(mContext, calls.numberProvider());
        handler.open("another-device");
        RegistrationNumber number = new RegistrationNumber("PL", "48", "600100200");
        // The login path starts with sendLoginRequest instead of registerStepOne. Like sign-up, it
        // ends in onSmsPending, after which the code the server recorded for the number is passed
        // back in step two.
        handler.sendLoginRequest(number);
        calls.await("onSmsPending");
        handler.registerStepTwo(number, WebApiServer.codeSentTo("48600100200"), false);
        Object[] loggedIn = calls.await("onAccountActivated");
        handler.close();
        assertEquals(account[0], loggedIn[0]);
        assertNotEquals(account[1], loggedIn[1]);
    }
}
