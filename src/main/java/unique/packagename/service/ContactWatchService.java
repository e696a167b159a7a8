/*
 * Service that owns one contacts observer. It registers the observer when created and unregisters
 * it when destroyed, so observation lasts exactly as long as the service. Being sticky, the
 * service is recreated after its process is killed, which registers a new observer.
 */
package unique.packagename.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.jalvatra.util.Log;

/**
 * Runs while the application is in the background and watches the contacts provider. A change
 * made by another app is recorded by MyContentObserver, so the contacts are synced when the
 * contacts list comes back.
 */
public class ContactWatchService extends Service {

	/**
	 * Non-null from onCreate until onDestroy releases it.
	 */
	private MyContentObserver mContactsObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ContactWatchService: onCreate");
		// onCreate runs on the main thread, so this Handler delivers the observer's callbacks on
		// the main looper. The observer gets the application context, which outlives this service.
		mContactsObserver = new MyContentObserver(new Handler(), getApplicationContext());
		// With notifyForDescendants true, changes under child URIs, such as a single contact's
		// URI, reach the observer as well.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				mContactsObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Restarted after the process is killed, so watching goes on while the app stays in the
		// background.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("ContactWatchService: onDestroy");
		if (mContactsObserver != null) {
			// Unregistering stops the resolver from calling an observer whose service is gone.
			getContentResolver().unregisterContentObserver(mContactsObserver);
			mContactsObserver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
}
