package unique.packagename.util;

import android.util.Log;

import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.util.Logger;

import unique.packagename.VippieApplication;

/**
 * Logger that forwards only error and warning messages to logcat under one tag, and keeps them in
 * the app's log storage. The debug, info and verbose calls, and error and warning calls with a
 * throwable only, are dropped.
 */
public class AndroidLogger implements Logger {
    public static final String TAG = "Vippie";

    @Override
    public void d(String message) {
    }

    @Override
    public void d(String message, Throwable throwable) {
    }

    @Override
    public void d(Throwable throwable) {
    }

    @Override
    public void e(String message) {
        Log.e(TAG, message);
        keep(Log.ERROR, message);
    }

    @Override
    public void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        keep(Log.ERROR, message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void e(Throwable throwable) {
    }

    @Override
    public void i(String message) {
    }

    @Override
    public void i(String message, Throwable throwable) {
    }

    @Override
    public void i(Throwable throwable) {
    }

    @Override
    public void v(String message) {
    }

    @Override
    public void v(String message, Throwable throwable) {
    }

    @Override
    public void v(Throwable throwable) {
    }

    @Override
    public void w(String message) {
        Log.w(TAG, message);
        keep(Log.WARN, message);
    }

    @Override
    public void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
        keep(Log.WARN, message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void w(Throwable throwable) {
    }

    private static void keep(int level, String message) {
        ILogStorage storage = VippieApplication.getLogStorage();
        // messages logged before the application's onCreate go to logcat only
        if (storage != null) {
            storage.addEntry(System.currentTimeMillis(), level, TAG, message);
        }
    }
}
