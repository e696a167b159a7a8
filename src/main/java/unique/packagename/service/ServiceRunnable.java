/*
 * Runnable that needs a context set through setService before it runs, then passes that context to
 * the subclass's run(Context); running without one throws a RuntimeException.
 */
package unique.packagename.service;

import android.content.Context;

public abstract class ServiceRunnable implements Runnable {
	private Context mService;

	@Override
	public void run() {
		Context Service = mService;
		if (mService == null) {
			throw new RuntimeException("Required SipService is missing!");
		}
		run(Service);
	}

	public void setService(Context Service) {
		mService = Service;
	}

	public abstract void run(Context Service);
}
