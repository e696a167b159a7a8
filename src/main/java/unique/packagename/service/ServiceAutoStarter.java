/*
 * Brings the calling service layer back up after a broadcast. Receiving any broadcast makes the
 * alarm service send a broadcast with the start action three seconds later, waking the device if
 * it is asleep. The static start method does the work: if auto start is enabled and both
 * registration checks pass, it marks the application running and registers; otherwise it only
 * makes sure the notification service is running. ServiceAutoStarterHelper calls start from its
 * own receiver.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.notification.NotificationService;

public class ServiceAutoStarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		handleReceived(context);
	}

	protected void handleReceived(Context context) {
		// Send the start broadcast again three seconds from now
		PendingIntent restartIntent = PendingIntent.getBroadcast(context, 0, new Intent(START_ACTION), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time, so the 3000 ms delay is added to currentTimeMillis
		// rather than to elapsed realtime.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, restartIntent);
	}
	
	private static final String START_ACTION = "com.dalromex.whizxpress.startDialer";

	public static void start(Context context) {
		Log.i("ServiceAutoStarter.onReceive()");

		// Register only when auto start is enabled and registration is possible
		if (VippieApplication.getSettings().autoStartSipManager() && VippieApplication.isRegisterPossible() && VippieApplication.isAutoRegisterPossible()) {
			Log.i("Register triggered after phone boot");
			VippieApplication.setApplicationRunning(true);
			VippieApplication.register();
		} else {
			// Make sure NotificationService is still running!
			NotificationService.startService(context);
			Log.i("ServiceAutoStarter - Service service start skipped");
		}
	}
}
