/*
 * Schedules background runs of the events sync adapter on one dedicated handler thread. The first
 * startService call builds the thread, its handler, a network monitor and the adapter. Every call
 * then replaces any pending sync message with a new one due after MSG_SYNC_EVENTS_DELAY
 * milliseconds, so a burst of calls yields a single sync. The network listener calls startService
 * whenever a connection is reported, and the handler's message runs the adapter's sync for the
 * authenticated account on that thread.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.content.SyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsSyncService {

	private static ServiceHandler mServiceHandler;

	static final String TAG = "EventsSyncService";

	/**
	 * Guards only the creation of sSyncAdapter; the handler and the init flag are set outside it.
	 */
	private static final Object sSyncAdapterLock = new Object();
	private static EventsSyncAdapter sSyncAdapter = null;

	private static final int MSG_SYNC_EVENTS_DELAY = 3000;

	private static boolean isInited = false; //create thread once

	public static void startService(Context context) {
		if(!isInited){
			isInited = true;

			HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_DEFAULT);
			thread.start();

			mServiceHandler = new ServiceHandler(thread.getLooper(), context.getApplicationContext());

			NetworkConnectionMonitor networkConnectionMonitor= new NetworkConnectionMonitor(context.getApplicationContext());
			networkConnectionMonitor.init();
			networkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

			synchronized (sSyncAdapterLock) {

				if (sSyncAdapter == null) {
					sSyncAdapter = new EventsSyncAdapter(context.getApplicationContext(), true);
					// Removing message 0 before posting keeps at most one pending sync: calls at 0
					// ms and 1000 ms leave only the second, which fires at 4000 ms.
					mServiceHandler.removeMessages(0);
					mServiceHandler.sendEmptyMessageDelayed(0, MSG_SYNC_EVENTS_DELAY);
				}
			}
		}else{
			if(mServiceHandler == null){
				HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_DEFAULT);
				thread.start();
				mServiceHandler = new ServiceHandler(thread.getLooper(), context.getApplicationContext());
				mServiceHandler.removeMessages(0);
				mServiceHandler.sendEmptyMessageDelayed(0, MSG_SYNC_EVENTS_DELAY);
			}else{
				mServiceHandler.removeMessages(0);
				mServiceHandler.sendEmptyMessageDelayed(0, MSG_SYNC_EVENTS_DELAY);
			}

		}
	}

	static final class ServiceHandler extends Handler{

		private final Context context;

		public ServiceHandler(Looper looper, Context context){
			super(looper);
			this.context = context;
		}

		@Override
		public final void handleMessage(Message msg){
			// Runs on the handler thread with null extras, authority and provider client, and a
			// fresh SyncResult whose stats are not read back here.
			sSyncAdapter.onPerformSync(Authenticator.getAccount(context), null, null, null, new SyncResult());
		}
	}

	private static final INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {

		@Override public final void onNetworkConnectionStateChanged(INetworkConnectionMonitor sender, boolean hasConnection, Context context)
		{
			//has connection
			if (hasConnection) {
				// A lost connection schedules nothing; a regained one reschedules the sync through
				// the same delayed message.
				startService(context);
			}
		}
	};

}
