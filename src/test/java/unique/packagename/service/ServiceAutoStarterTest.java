/*
 * Sends ACTION_BOOT_COMPLETED, fires the alarm it schedules after checking its delay, then checks
 * the outcome in two cases. With a user name, password and the was-registered flag set, the app
 * ends up running. With only a new missed call in the calls table, the app stays stopped and one
 * notification is posted. boot holds the shared sequence: broadcast, idle, read the next scheduled
 * alarm, send its PendingIntent, idle again.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After the phone boots, the app starts again three seconds later. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAutoStarterTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void bootWithAnAccountThatWasRegisteredStartsTheApp() throws Exception {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_USER_NAME, "ada");
        editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
        editor.commit();
        VippieApplication.getSettings().setWasRegistered(true);

        boot();

        assertTrue(VippieApplication.isApplicationRunning());
    }

    @Test
    public void bootWithoutAnAccountOnlyShowsTheNotifications() throws Exception {
        // A call event marked new and not deleted; the type and direction codes are passed as they
        // stand.
        ContentValues missed = new ContentValues();
        missed.put("type", 1);
        missed.put("number", "48111");
        missed.put("timestamp", System.currentTimeMillis());
        missed.put("direction", 2);
        missed.put("new", 1);
        missed.put("deleted", 0);
        mContext.getContentResolver().insert(EventsContract.Call.CONTENT_URI, missed);

        boot();

        assertFalse(VippieApplication.isApplicationRunning());
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop polls for up to 20 seconds, idling the main looper one second at a time and
        // sleeping 100 ms so that work off the main thread can progress. The assert after it then
        // requires exactly one notification.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        assertEquals(1, shadowOf(notifications).size());
    }

    /** The boot broadcast, then the alarm it sets, as Android delivers them. */
    private void boot() throws Exception {
        // Taken before the broadcast, so the lower bound in the assert holds even if the alarm is
        // scheduled a little later.
        long before = System.currentTimeMillis();
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The trigger time must be at least 3000 ms after before and at most 3000 ms from now. For
        // example, before 1000, trigger 4005 and now 1010 gives 4005 ≥ 4000 and a delay of 2995 ≤
        // 3000.
        assertTrue("delay " + delay, alarm.getTriggerAtMs() >= before + 3000 && delay <= 3000);
        // Sending the PendingIntent delivers the alarm at once instead of waiting three seconds.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }
}
