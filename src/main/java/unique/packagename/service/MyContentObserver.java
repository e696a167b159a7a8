/*
 * Watches content changes and, for each change not caused by this observer itself, sets the
 * default shared preference contactChange to true. Other code can then read the flag and react.
 * The context is read on every such change, so the two-argument constructor is the one to use. A
 * nested broadcast receiver shows a long toast for a contacts sync result extra of ok or fail.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class MyContentObserver extends ContentObserver {
	private ContactSyncStateReceiver contactsSyncBroadcastReceiver;
	private Context context;

	public MyContentObserver(Handler handler) {
		super(handler);
	}

	public MyContentObserver(Handler handler, Context context1) {
		super(handler);
		context = context1;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		super.onChange(selfChange, uri);

		Log.e("ContatWaServic", "onChange");
		if (!selfChange) {
			// apply writes in the background, so onChange does not wait for the disk.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("contactChange", true).apply();
		}
	}

	class ContactSyncStateReceiver extends BroadcastReceiver {

		private ContactSyncStateReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Extra values other than ok and fail show nothing.
			switch (intent.getStringExtra("com.dalromex.whizxpress.CONTACTS_SYNC")) {
			case "ok":
				Toast.makeText(VippieApplication.getContext(), R.string.contact_action_sync_done, Toast.LENGTH_LONG).show();
				break;
			case "fail":
				Toast.makeText(VippieApplication.getContext(), R.string.contact_action_sync_failed, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
