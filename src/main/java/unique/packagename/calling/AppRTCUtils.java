/*
 * Static logging helpers for the call screen: one formats the calling thread for log lines, the
 * other writes the device's build details as a single debug entry under the caller's tag.
 */
package unique.packagename.calling;

import android.os.Build;
import android.util.Log;

/**
 * Small helpers for the call screen's log output.
 */
public final class AppRTCUtils {

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private AppRTCUtils() {
    }

    /**
     * Name and id of the calling thread, e.g. "@[name=main, id=1]".
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Logs the device and Android version, which audio routing depends on.
     */
    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
                + "Release: " + Build.VERSION.RELEASE + ", "
                + "Brand: " + Build.BRAND + ", "
                + "Device: " + Build.DEVICE + ", "
                + "Id: " + Build.ID + ", "
                + "Hardware: " + Build.HARDWARE + ", "
                + "Manufacturer: " + Build.MANUFACTURER + ", "
                + "Model: " + Build.MODEL + ", "
                + "Product: " + Build.PRODUCT);
    }
}
