/*
 * Contract for watching network connectivity: listener registration, an on-demand state report to
 * one listener, quick connection checks and the local IP address as text.
 */
package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitor {
	void addListener(INetworkConnectionMonitorListener listener);

	void removeListener(INetworkConnectionMonitorListener listener);

	void requestNetworkConnectionStateInfo(INetworkConnectionMonitorListener listener, Context c);

	boolean isInternetConnectionActive();
	
	boolean isWifiConnectionActive();
	
	String getLocalIpAddress();
}
