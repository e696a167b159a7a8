/*
 * Binder that returns to a bound client the same context and handler objects passed to its
 * constructor, with no other behavior.
 */
package unique.packagename.service;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;

public class SipServiceBinder extends Binder {

	private final Context context;
	private final Handler handler;

	public SipServiceBinder(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public Context getSipService() {
		return context;
	}

	public Handler getHandler() {
		return handler;
	}
}
