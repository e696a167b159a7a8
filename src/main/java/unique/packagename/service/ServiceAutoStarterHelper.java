/*
 * Receiver that passes every broadcast it gets to ServiceAutoStarter.start, ignoring the intent's
 * contents.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceAutoStarterHelper extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ServiceAutoStarter.start(context);
	}
}
