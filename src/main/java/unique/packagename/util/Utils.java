/*
 * Checks connectivity through ConnectivityManager's active network info.
 */
package unique.packagename.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
