/*
 * Starts the background services, marks the application as running, and then uses a flag in the
 * account's user data to decide whether this is the first launch. On a first launch it logs new
 * device ids, initializes storage and writes the flag. On later launches it increments and commits
 * a launch counter in Settings. It returns true only on a first launch, and it is called after an
 * account exists, because the user-data lookups need one.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StorageUtils;

public class FirstRunStrategy
{
    static public boolean initialize(Activity activity)
    {
        EventsService.startService(activity);
        EventsServiceForTextMessage.startService(activity);
        NotificationService.startService(activity);
        VippieApplication.setApplicationRunning(true);

        Account account = Authenticator.getAccount(activity);
        AccountManager accountManager = AccountManager.get(activity);
        String value = accountManager.getUserData(account, "firstRun");

        // A missing or empty "firstRun" value counts as a first run, for example when the account
        // has just been created.
        boolean res = TextUtils.isEmpty(value);
        if (res)
        {
            Log.d("FirstRun initialize");

            Log.d("New device Id sip instance like: " + DeviceId.getDeviceIdSipInstanceLikeFormat());
            Log.d("New device Id for reg: " + DeviceId.generateVippieRegistrationLikeUdidNew(activity));
            createDirectories(activity);
            // Only emptiness is checked later, so writing any non-empty value here ends the
            // first-run state for good.
            accountManager.setUserData(account, "firstRun", "false");
            Settings settings = VippieApplication.getSettings();
            SettingsEditor settingsEditor = settings.getEditor();

            settingsEditor.get("feedback_request_shown").getValueBoolean();

        }
        else
        {
            Settings settings = VippieApplication.getSettings();
            SettingsEditor editor = settings.getEditor();
            // Example: a stored counter of 4 is written back as 5, and 5 is what gets logged.
            int currentLaunchCounter = editor.get("launch_counter").getValueInt();
            editor.get("launch_counter").setValue(currentLaunchCounter+1);
            editor.commit();
            Log.d("App launch counter value: " + (currentLaunchCounter+1));
        }
        return res;
    }

    static private void createDirectories(Context context)
    {
        StorageUtils.init(context);
    }
}
