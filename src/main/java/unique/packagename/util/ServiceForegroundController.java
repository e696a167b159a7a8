/*
 * Builds an ongoing notification whose tap opens a chosen activity, using the context given at
 * construction to create both the intent and the notification.
 */
package unique.packagename.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class ServiceForegroundController{
	/**
	 * String.hashCode is deterministic, so this id stays the same across runs as long as the class
	 * name does.
	 */
	private static final int ID = ServiceForegroundController.class.getName().hashCode();
	
	private Context context;
	
	public ServiceForegroundController(Context context) {
		this.context = context;
	}
	

	private Notification createNotification(int resourceId, String title, String content, String ticker, Class<?> pendingIntentClass, int notificationFlags, Bundle bundle) {
		Intent intent = new Intent(context, pendingIntentClass);
		intent.addFlags(notificationFlags);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means a later call for the same activity class
		// gets the same pending intent, with its extras replaced.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setTicker(ticker);
		// If no pending intent is returned, the notification carries only the ticker.
		if (pendingIntent != null) {
			notificationBuilder.setContentTitle(title)
			.setContentText(content)
			.setSmallIcon(resourceId)
			.setContentIntent(pendingIntent);
		}
		Notification notification = notificationBuilder.build();
		// Marks the notification as an ongoing event.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;

	}
}
