/*
 * Queues runnables and starts each one on its own new thread once the SIP service has been
 * started. The first execute registers the application, starts SipService, sets the inited flag
 * and drains the queue; later calls drain at once. Closing clears pending work and, if the service
 * was started, stops SipService and resets the flag, so the next execute starts it again. Once the
 * runnables are running they are not ordered relative to one another, since each has its own
 * thread.
 */
package unique.packagename.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import unique.packagename.VippieApplication;

public class ServiceExecutor implements IServiceExecutor {

	private static final String TAG = "ServiceExecutor";

	private ServiceConnection mServiceConnection;
	/**
	 * Guarded by the instance monitor, since LinkedList itself is not thread-safe.
	 */
	private final Queue<Runnable> mRequests = new LinkedList<>();
	private SipServiceBinder mSipServiceBinder;
	private Context mContext;
	private Handler mSipHandler;
	private boolean sipServiceInited = false;

	public ServiceExecutor(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void execute(Runnable r) {
		mRequests.add(r);
		if (sipServiceInited) {
			handleWaitingClients();
		} else {
			startService();
			connectToService();
		}
	}

	private synchronized void handleWaitingClients() {
		while (!mRequests.isEmpty()) {
			try {
				Runnable r = mRequests.poll();
				// Exceptions thrown inside r happen on the new thread, so this catch only sees
				// failures to create or start that thread.
				new Thread(r).start();
			} catch (Throwable t) {
				Log.e(TAG, "unhandled error in onServiceReady! ", t);
			}
		}
	}

	@Override
	public synchronized void close() {
		stopService();
		clean();
	}

	@Override
	public void closeIfInitOnly() {
		clean();
	}

	private void clean() {
		mRequests.clear();
		disconnectFromService();
	}

	private void startService() {
		VippieApplication.register();
	}

	private synchronized void connectToService() {
		if (mServiceConnection != null) {
			return;
		}
		SipService.startService(mContext);
		sipServiceInited = true;
		handleWaitingClients();
	}

	private void disconnectFromService() {
		if (!sipServiceInited) {
			return;
		}
		if (mSipServiceBinder != null) {
			mSipServiceBinder = null;
		}
		try {
			SipService.stopService(mContext);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "disconnection from service failed", e);
		} catch (Exception e) {
			Log.e(TAG, "disconnection from service error", e);
		} finally {
			mServiceConnection = null;
			// Reset in finally even when stopping fails, so a later execute tries to start the
			// service again.
			sipServiceInited = false;
		}
	}

	private void stopService()
	{
	}

}
