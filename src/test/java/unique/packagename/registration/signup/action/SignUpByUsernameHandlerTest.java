/*
 * Signs a UK number up, then checks that a login with a wrong password is reported through
 * onWrongUserPass on the username provider. It also checks that a signed-in HTTP action sent with
 * a wrong stored password fails with status 401. The server is started before each test and
 * stopped after it.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.events.sync.EventsDownloadHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.registration.signup.data.RegistrationNumber;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignUpByUsernameHandlerTest {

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
    public void wrongPasswordIsRefused() throws Exception {
        String[] account = WebApiAccounts.signUp(mContext, "GB", "44", "7700900123");

        WebApiAccounts.Calls calls = new WebApiAccounts.Calls();
        new SignUpByUsernameHandler(mContext, calls.usernameProvider())
                .loginWithVippieIdFP(mContext, account[0], account[1] + "x", new RegistrationNumber("GB", "44"));
        calls.await("onWrongUserPass");

        // the Basic credentials of every signed-in request are checked the same way
        WebApiAccounts.useAccount(account[0], "not-" + account[1]);
        // HttpRequestTask.execute returns the response of the events download, so its status can
        // be asserted straight away on this thread.
        HttpActionResponse response = HttpRequestTask.execute(mContext, new EventsDownloadHttpAction(mContext, true));
        assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
        // FAIL alone could have many causes; 401 shows that the credentials were what the server
        // refused.
        assertEquals(401, response.getStatusCode());
    }
}
