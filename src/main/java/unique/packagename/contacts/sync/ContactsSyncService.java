/*
 * Keeps one sync adapter per process in a static field and returns its binder whenever the system
 * binds this service; onCreate always runs before onBind, so the adapter exists by then.
 */
package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the binder of the app's {@link ContactsSyncAdapter} for the contacts authority.
 */
public class ContactsSyncService extends Service {

    private static final Object sLock = new Object();
    private static ContactsSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes the null check and the creation one step, so at most one adapter is built
        // even if two service instances start at once. Later instances in the same process reuse
        // it.
        synchronized (sLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
