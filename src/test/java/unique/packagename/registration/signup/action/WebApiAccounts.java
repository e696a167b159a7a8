/*
 * Helpers shared by the web API tests. startServer must run first: it starts WebApiServer, writes
 * its address into the web server URL setting and resets the app's servers provider. useAccount
 * and useBillingOnServer then rewrite settings for a single test. signUp drives
 * SignUpByNumberHandler through both steps. Calls turns the handler's callbacks, which arrive on
 * other threads, into a queue that the test thread reads in order with await.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Test accounts on the web API stand-in: starts it, points the app at it through the
 * web_server_url setting, and signs numbers up through the app's own SignUpByNumberHandler.
 */
public final class WebApiAccounts {

    private WebApiAccounts() {
    }

    public static void startServer() throws IOException {
        // Port 0 goes to WebApiServer.start, and the port it returns is the one written into the
        // URL.
        int port = WebApiServer.start(0);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_WEB_SERVER_URL, "http://127.0.0.1:" + port);
        editor.commit();
        // The provider is reset only after the new URL is committed.
        VippieApplication.getWAServersProvider().reset();
    }

    /** Points the billing service (balance, callback), named by the balance URL setting, at the running stand-in. */
    public static void useBillingOnServer() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The path is appended to whatever web API URL the settings hold, so startServer must have
        // run first. The @user@ and @password@ placeholders are stored literally.
        editor.setSetting(SettingsEditor.KEY_BALANCE_URL, VippieApplication.getSettings().getWebApiUrl()
                + "/api/services.asmx/get_balance?username=@user@&password=@password@");
        editor.commit();
    }

    /** Makes the app use this account's credentials, as it does after sign-up. */
    public static void useAccount(String login, String password) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_USER_NAME, login);
        editor.setSetting(SettingsEditor.KEY_PASSWORD, password);
        editor.commit();
    }

    /** Signs the number up (SMS code, then the code back) and returns its login and password. */
    public static String[] signUp(Context context, String countryIso, String countryCode, String number)
            throws InterruptedException {
        Calls calls = new Calls();
        SignUpByNumberHandler handler = new SignUpByNumberHandler(context, calls.numberProvider());
        handler.open("device-" + number);
        RegistrationNumber registrationNumber = new RegistrationNumber(countryIso, countryCode, number);
        // The handler reports back on its own thread, so the test blocks in await until
        // onSmsPending arrives.
        handler.registerStepOne(registrationNumber, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_SMS, false);
        calls.await("onSmsPending");
        // The code is looked up by preparedNumber. A null means no code was recorded for that form
        // of the number, and the sign-up stops here.
        String code = WebApiServer.codeSentTo(registrationNumber.preparedNumber);
        assertNotNull(code);
        handler.registerStepTwo(registrationNumber, code, false);
        // The first two callback arguments are the login and the password, for example
        // "48600100200" and the password the server chose. They are copied into a String array
        // after the handler is closed.
        Object[] account = calls.await("onAccountActivated");
        handler.close();
        return new String[]{(String) account[0], (String) account[1]};
    }

    /** Records the callbacks of a state provider, which the handlers call on their own threads. */
    public static final class Calls implements InvocationHandler {
        /**
         * Fed by invoke on the handlers' threads and drained by await on the test thread. Each
         * entry is {method name, argument array}.
         */
        private final BlockingQueue<Object[]> mCalls = new LinkedBlockingQueue<>();

        /**
         * Both providers share this Calls object and its queue, so one Calls object should serve
         * one handler at a time.
         */
        public ISignUpByNumberStateProvider numberProvider() {
            return (ISignUpByNumberStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ISignUpByNumberStateProvider.class}, this);
        }

        public ISignUpByUsernameStateProvider usernameProvider() {
            return (ISignUpByUsernameStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ISignUpByUsernameStateProvider.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods called on the proxy are answered here and never enter the queue:
            // equals is identity, hashCode is the identity hash, and toString returns "Calls".
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "Calls";
            }
            // Callbacks without parameters arrive with args set to null. Storing an empty array
            // instead keeps the cast and Arrays.toString in await working.
            mCalls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
            return null;
        }

        /** The arguments of the next callback, which must be the one named; onStart/onEnd are passed over. */
        public Object[] await(String name) throws InterruptedException {
            while (true) {
                // The 20-second limit applies to each poll, not to the whole wait. A timeout
                // yields null and fails the assert with the expected name.
                Object[] call = mCalls.poll(20, TimeUnit.SECONDS);
                assertNotNull("no callback " + name, call);
                // onStart and onEnd are dropped however often they come. Any other callback must
                // be the one named, so an unexpected one such as onWrongUserPass fails the test
                // with its arguments in the message.
                if (!"onStart".equals(call[0]) && !"onEnd".equals(call[0])) {
                    assertEquals(name + " expected, got " + call[0] + Arrays.toString((Object[]) call[1]), name, call[0]);
                    return (Object[]) call[1];
                }
            }
        }
    }
}
