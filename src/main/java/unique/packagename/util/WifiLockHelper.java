/*
 * Keeps the Wi-Fi radio awake by holding two process-wide Wi-Fi locks, one in full mode and one in
 * high-performance mode. The locks live in static fields, so acquire and release calls from any
 * caller share them. Both methods are synchronized on the class, and a field is non-null only
 * while its lock was created without error.
 */
package unique.packagename.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class WifiLockHelper {

	private static WifiManager.WifiLock sWifiLock;
	private static WifiManager.WifiLock sWifiLockHighPerf;

	/**
	 * Each lock is created and acquired only when its field is null, so repeated calls do not
	 * stack locks. Both locks carry the application class's simple name as their tag.
	 */
	public synchronized static void acquireWifiLock(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (sWifiLock == null) {
			try {
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
				sWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				if (!sWifiLock.isHeld()) {
					sWifiLock.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: " + e);
				// Clearing the field on failure lets the next call try again.
				sWifiLock = null;
			}
		}

		if (sWifiLockHighPerf == null) {
			try {
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				sWifiLockHighPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
				if (!sWifiLockHighPerf.isHeld()) {
					sWifiLockHighPerf.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
				sWifiLockHighPerf = null;
			}
		}
	}

	public synchronized static void releaseWifiLock() {
		if (sWifiLock != null) {
			try {
				// Clearing the field after release lets a later acquireWifiLock create a fresh
				// lock.
				if (sWifiLock.isHeld()) {
					sWifiLock.release();
					sWifiLock = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: " + e);
			}
		}
		if (sWifiLockHighPerf != null) {
			try {
				if (sWifiLockHighPerf.isHeld()) {
					sWifiLockHighPerf.release();
					sWifiLockHighPerf = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
			}
		}
	}
}
