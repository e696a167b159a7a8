/*
 * Checks that RegistrationScheduler keeps at most one registration alarm set. The scheduler sets
 * an RTC_WAKEUP alarm through AlarmManager. Robolectric's shadow records the alarm, and the test
 * fires it by sending its PendingIntent. The broadcast reaches the scheduler only after the main
 * looper runs, and the scheduler then calls its listener with the force flag of the request that
 * set the timer.
 */
package unique.packagename.util;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationSchedulerTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm set, so the test can inspect and fire them without real time
     * passing.
     */
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    /** One timer at a time: the alarm's broadcast asks the listener to register, and then a new timer may start. */
    @Test
    public void alarmAsksForOneRegistrationAtATime() throws Exception {
        final List<Boolean> requests = new ArrayList<>();
        RegistrationScheduler scheduler = new RegistrationScheduler(mContext);
        scheduler.setListener(forceUnregister -> requests.add(forceUnregister));

        long before = System.currentTimeMillis();
        scheduler.registerAfter(5000, true);
        scheduler.registerAfter(30000, false); // ignored: a timer is running
        // getNextScheduledAlarm also removes the alarm from the shadow's list, so the null check
        // below proves only one alarm was set.
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time must be at least five seconds after the call; the upper bound of ten
        // seconds allows for time spent during scheduling.
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() < before + 10000);
        assertNull(mAlarms.getNextScheduledAlarm());

        alarm.operation.send();
        // The broadcast receiver runs on the main looper, so the listener is called only after it
        // idles.
        ShadowLooper.idleMainLooper();
        assertEquals(1, requests.size());
        // The listener gets true, the flag of the first request, not the false of the ignored one.
        assertTrue(requests.get(0));

        scheduler.registerAfter(30000, false);
        // peek leaves the alarm in place so cancel can be shown to remove it.
        assertTrue(mAlarms.peekNextScheduledAlarm() != null);
        scheduler.cancel();
        assertNull(mAlarms.peekNextScheduledAlarm());
        // Cancelling must not trigger a registration request.
        assertEquals(1, requests.size());
    }
}
