/*
 * Creates one Authenticator when the service starts and returns that same binder on every bind, so
 * all clients share one authenticator for the service's lifetime.
 */
package unique.packagename.contacts.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands Android the binder of the app's {@link Authenticator}, so that the account type
 * R.string.account_type is known to the AccountManager.
 */
public class AuthenticationService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
