package unique.packagename.settings;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The app-wide notification settings: a group chat light chosen on the screen, kept in its policy and channel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void groupChatLightIsSavedWithItsChannelNextToOtherChannels() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing-call notification's channel, which belongs to no group.
        manager.createNotificationChannel(new NotificationChannel("ongoingCall", "Calls", NotificationManager.IMPORTANCE_LOW));

        SettingsNotificationsActivity settings = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        assertEquals("None", settings.findPreference("custom_notifications_group_chat_light").getSummary().toString());
        // What picking "Red" in the list's dialog does.
        ((ListPreference) settings.findPreference("custom_notifications_group_chat_light")).setValue("#FF0000");
        assertEquals("Red", settings.findPreference("custom_notifications_group_chat_light").getSummary().toString());
        settings.finish();

        assertEquals("#FF0000", new PoliciesRepository().fetch(Policy.INDENTIFY_GLOBAL, 1).getMessageLightColorHexString());
        assertNotNull(manager.getNotificationChannel(Policy.GLOBAL_GROUP_CHANNEL_ID));
        assertEquals("Groups", manager.getNotificationChannel(Policy.GLOBAL_GROUP_CHANNEL_ID).getGroup());
        assertNotNull(manager.getNotificationChannel("ongoingCall"));
    }
}
