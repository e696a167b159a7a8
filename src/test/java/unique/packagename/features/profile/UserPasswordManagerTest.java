/*
 * Checks UserPasswordManager's password flow for a freshly signed-up account. At first no password
 * exists; then one is set, and changing it fails on a wrong old password or an unchanged new one
 * and succeeds otherwise. Each listener call is turned into a string and queued, so next reads
 * each step's answer in order.
 */
package unique.packagename.features.profile;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class UserPasswordManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private String[] mAda;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAda = WebApiAccounts.signUp(mContext, "PL", "48", "600300501");
        WebApiAccounts.useAccount(mAda[0], mAda[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void passwordIsSetThenChanged() throws Exception {
        IUserPasswordManager listener = (IUserPasswordManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IUserPasswordManager.class}, (proxy, method, args) -> {
                    // Callbacks whose names start with onRequest are dropped, so the queue holds
                    // only results. Each entry is the method name plus its arguments, so
                    // onPasswordExistResult called with false becomes
                    // onPasswordExistResult[false].
                    if (!method.getName().startsWith("onRequest")) {
                        mResults.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    }
                    return null;
                });
        UserPasswordManager manager = new UserPasswordManager(mContext, listener);

        manager.checkForPasswordSet();
        assertEquals("onPasswordExistResult[false]", next());
        manager.setPassword("first1");
        assertEquals("onPasswordSetResult", next());
        manager.checkForPasswordSet();
        assertEquals("onPasswordExistResult[true]", next());
        // Neither error changes the stored password, which stays first1; that is why the last
        // change can still use it as the old one.
        manager.changePassword("wrong", "second2");
        assertEquals("onPasswordErrorWrongOldPassword", next());
        manager.changePassword("first1", "first1");
        assertEquals("onPasswordErrorNewPassEqualsOld", next());
        manager.changePassword("first1", "second2");
        assertEquals("onPasswordChangedResult", next());
    }

    private String next() throws InterruptedException {
        // Waits up to 20 seconds for each answer; null means none came, and the test fails instead
        // of hanging.
        String result = mResults.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        return result;
    }
}
