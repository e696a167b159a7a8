package unique.packagename.callback;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallbackActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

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
        editor.setSetting(SettingsEditor.KEY_REGISTRATION_NUMBER, "48600300802");
        editor.commit();

        Intent intent = new Intent(context, CallbackActivity.class).putExtra("DST_NUM", "442035550124");
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.callback_status);
        MainLooperWait.until("the service's answer", () -> status.getText().toString().matches("OK \\d{8}"));
    }
}
