/*
 * Tracks connectivity changes from the system connectivity broadcast and tells registered
 * listeners when a connection appears, changes or is lost. init takes a snapshot of the active
 * network and local IPv4 address, registers a receiver and starts a CpuAwakenExecutor. Each
 * broadcast compares the new active network and address with the snapshot, decides whether to
 * notify, and then replaces the snapshot. Notifications are posted to the executor, each one
 * calling every listener in turn, and a failing listener does not stop the others. Listeners are
 * notified only between init and release, while the executor exists.
 */
package unique.packagename.util.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.util.executor.CpuAwakenExecutor;

public class NetworkConnectionMonitor implements INetworkConnectionMonitor {

	public static final String TAG = "NetworkConnection";

	private ConnectionReceiver mReceiver;
	/**
	 * A copy-on-write set ignores duplicate registrations. It also lets listeners add or remove
	 * themselves during a callback, since each notification iterates a snapshot.
	 */
	private CopyOnWriteArraySet<INetworkConnectionMonitorListener> mListeners;
	private Context mContext;
	private CpuAwakenExecutor mExecutor;
	/**
	 * Guards init and release so repeated calls neither register the receiver twice nor unregister
	 * it twice.
	 */
	private boolean mInited = false;

	/**
	 * Last active network recorded by init or the receiver, null when none was active. It is the
	 * baseline for change detection and the source for the query methods.
	 */
	private NetworkInfo mPreviousNetworkInfo;

	private String mPreviousLocalIpAddress;

	public NetworkConnectionMonitor(Context context) {
		mReceiver = new ConnectionReceiver();
		mListeners = new CopyOnWriteArraySet<INetworkConnectionMonitorListener>();
		mContext = context;
	}

	public void addListener(INetworkConnectionMonitorListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(INetworkConnectionMonitorListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The snapshot is taken before the receiver is registered, so the first broadcast is compared
	 * against the state at init time.
	 */
	public synchronized void init() {
		if (!mInited) {
			initWithCurrentNetworkInfo();
			registerReceiver(mContext);
			initExecutor();
			mInited = true;
		}
	}

	private void initWithCurrentNetworkInfo() {
		ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mPreviousNetworkInfo = conn.getActiveNetworkInfo();
		mPreviousLocalIpAddress = getLocalIpAddress();		
	}

	private void initExecutor() {
		if (mExecutor == null) {
			mExecutor = new CpuAwakenExecutor(mContext);
			mExecutor.init();
		}
	}

	public synchronized void release() {
		if (mInited) {
			unregisterReceiver(mContext);
			releaseExecutor();
			mInited = false;
		}
	}

	private void releaseExecutor() {
		if (mExecutor != null) {
			mExecutor.destroy();
			mExecutor = null;
		}
	}

	/**
	 * With a null executor, before init or after release, the post throws. The error is only
	 * logged, so the notification is dropped.
	 */
	private synchronized void postNetworkConnectionStateChanged(final boolean nowConnected, final Context context) {
		try {
			mExecutor.post(new Runnable() {
				public void run() {
					for (INetworkConnectionMonitorListener listener : mListeners) {
						try {
							listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, nowConnected,context);
						} catch (Exception e) {
							Log.e(TAG, "NetworkConnectionMonitor error in event handler", e);
						}
					}
				}
			});
		} catch (Throwable e) {
			Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + e);
		}
	}

	/**
	 * Works like the other variant but targets a single listener, which need not be registered.
	 */
	private synchronized void postNetworkConnectionStateChanged(final boolean nowConnected, final INetworkConnectionMonitorListener listener,
			final Context context) {
		try {
			mExecutor.post(new Runnable() {
				public void run() {
					try {
						listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, nowConnected,context);
					} catch (Exception e) {
						Log.e(TAG, "NetworkConnectionMonitor error in event handler", e);
					}
				}
			});
		} catch (Throwable e) {
			Log.w(TAG, "NetworkConnectionMonitor error submiting notification: " + e);
		}
	}

	private void registerReceiver(Context context) {
		try {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			Log.w(TAG, "SipRegistrationMonitor error register receiver: " + e);
		}
	}

	private void unregisterReceiver(Context context) {
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.w(TAG, "SipRegistrationMonitor error unregister receiver: " + e);
		}
	}

	/**
	 * A null info, meaning no active network, counts as disconnected. So does any state other than
	 * CONNECTED, such as CONNECTING.
	 */
	private boolean isConnected(NetworkInfo info) {
		return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}

	private synchronized void handleNetworkConnectionStateChanged(boolean connected, Context context) {
		if (connected) {
			Log.i(TAG, "NetworkConnectionMonitor network connection established!");
		} else {
			Log.w(TAG, "NetworkConnectionMonitor network connection lost!");
		}

		postNetworkConnectionStateChanged(connected, context);
	}

	class ConnectionReceiver extends BroadcastReceiver {

		private ConnectionReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo currentNetworkInfo = conn.getActiveNetworkInfo();
			NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			String currentLocalIpAddress = getLocalIpAddress();

			String currentInfo = String.format(
					"ConnectionReceiver CURRENT  %s ip:%s noConnectivity=%b failover:%b reason:%s other:%s", currentNetworkInfo,
					currentLocalIpAddress, noConnectivity, isFailover, reason, otherNetworkInfo);
			String previousInfo = String.format("ConnectionReceiver PREVIOUS %s ip:%s", mPreviousNetworkInfo, mPreviousLocalIpAddress);

			try {
				if (isConnected(currentNetworkInfo)) {
					if (mPreviousNetworkInfo == null) {
						handleNetworkConnectionStateChanged(true, context);
					} else if (hasNetworkChanged(currentNetworkInfo, currentLocalIpAddress)) {
						handleNetworkConnectionStateChanged(true, context);
					}
				} else {
					handleNetworkConnectionStateChanged(false, context);
				}
			} catch (Exception e) {
				Log.e(TAG, "ConnectionReceiver Error while handling connectivity state change", e);
			}
			// The snapshot is replaced after every broadcast, even when handling threw, so the
			// next comparison starts from this one.
			mPreviousNetworkInfo = currentNetworkInfo;
			mPreviousLocalIpAddress = currentLocalIpAddress;
		}

		/**
		 * check if network changed
		 * 
		 * @param currentNetworkInfo
		 * @param currentLocalIpAddress
		 * @return true if the connection type or the local IP address changed
		 */
		boolean hasNetworkChanged(NetworkInfo currentNetworkInfo, String currentLocalIpAddress) {
			// With no baseline, any active network counts as new. A missing current network counts
			// as unchanged here, although onReceive only calls this with a connected one.
			if (mPreviousNetworkInfo == null) {
				return true;
			}

			if (currentNetworkInfo == null) {
				return false;
			}

			if (mPreviousNetworkInfo.getType() != currentNetworkInfo.getType()) {
				// when connection type chages
				return true;
			} else if (mPreviousNetworkInfo.getType() == currentNetworkInfo.getType()) {
				// currentLocalIpAddress can be null when no IPv4 address is found, so the
				// comparison is null-safe.
				if (!TextUtils.equals(currentLocalIpAddress, mPreviousLocalIpAddress)) {
					// when connection type the same but the underlying actual connection was changed
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		private boolean localIpAddressHasChanged(String currentLocalIpAddress) {
			if (currentLocalIpAddress == null) {
				return false;
			}

			if (!currentLocalIpAddress.equals(mPreviousLocalIpAddress)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();

						// matches() tests the whole string, so it must be four dot-separated
						// numbers, each from 0 to 255.
						boolean isIPv4 = ip.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
						if (isIPv4) {
							return ip;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return null;
	}

	/**
	 * Answers asynchronously from the stored snapshot rather than a fresh query. This way a
	 * listener added after init learns the state without waiting for a broadcast.
	 */
	public synchronized void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context c) {
		postNetworkConnectionStateChanged(isConnected(mPreviousNetworkInfo), listener,c);
	}

	/**
	 * Tries to detect if Internet connection available right now.
	 * 
	 * Uses android internal notification about connection, so the return value is not instant!
	 * 
	 * For accurate result at any moment listen to the events notifications.
	 */
	public boolean isInternetConnectionActive() {
		// Returns false when no snapshot is stored, without querying. A stored but disconnected
		// snapshot triggers a fresh lookup instead.
		boolean result = false;
		if (mPreviousNetworkInfo != null) {
			if (mPreviousNetworkInfo.isConnected()) {
				result = true;
			} else {
				// query the current network info in case a change notification was missed
				ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The state the receiver compares against is left untouched.
				NetworkInfo currentNetworkInfo = conn.getActiveNetworkInfo();

				result = currentNetworkInfo != null && currentNetworkInfo.isConnected();
			}
		}
		return result;
	}
	
	/**
	 * Tries to detect if Wifi connection is available right now.
	 * 
	 * Uses android internal notification about connection, so the return value is not instant!
	 * 
	 * For accurate result at any moment listen to the events notifications.
	 */
	public boolean isWifiConnectionActive()
	{
		// Checks only the type of the stored network, not its state.
		return mPreviousNetworkInfo!=null&&mPreviousNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
