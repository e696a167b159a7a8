/*
 * Chooses a Bluetooth strategy from the platform API level and passes lifecycle, connection
 * requests and listener registration to it, so callers need not check the level. Static helpers
 * separately decide whether Bluetooth audio can be offered. One does so by API level alone. The
 * other looks up the default adapter, scans its bonded devices and asks AudioManager whether SCO
 * is usable outside a call. The adapter it finds is kept in a static field.
 */
package com.jalvatra.media.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.jalvatra.util.Log;

import java.util.Set;

public class Bluetooth {
    /**
     * Rewritten by each detectCurrentBluetoothAdapter call; null when no adapter exists or the
     * lookup threw.
     */
    private static BluetoothAdapter sBluetoothAdapter;
    private IBluetoothStrategy mStrategy;

    public Bluetooth(Context context) {
        mStrategy = chooseStrategy(context);
    }

	public void init() {
        mStrategy.init();
	}
	
	public void release() {
        mStrategy.release();
	}

	private IBluetoothStrategy chooseStrategy(Context context) {
        // Level 8 or higher gets the AudioManager SCO strategy; anything lower gets the no-op
        // strategy.
        if (getApiLevel() >= 8) {
            return new ApiLevel8BluetoothStrategy(context);
        }
        return new UnsupportedBluetoothStrategy();
	}

    private static int getApiLevel() {
        // Build.VERSION.SDK is a string, so it is parsed; for example "8" becomes 8.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    private static boolean isBluetoothSupportedInCurrentApiLevel() {
    	return getApiLevel() >= 8;
    }

    private static boolean isBluetoothDeviceClassSupported(int deviceClass) {
        // Accepts every class value, so isBluetoothDeviceSupported returns true for any device
        // that reports a BluetoothClass.
        return true;
    }

    /**
     * Looks up the default bluetooth adapter and stores it in sBluetoothAdapter.
     */
    private static synchronized void detectCurrentBluetoothAdapter() {
        // Reset first so a failed lookup leaves no stale adapter behind.
        sBluetoothAdapter = null;
        try {
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Log.i("Bluetooth adapter detected: " + ((sBluetoothAdapter != null)));
        } catch (RuntimeException e) {
            Log.w("Bluetooth could not get default bluetooth adapter: " + e);
        }
    }

    public static synchronized boolean isBluetoothSupported() {
        Log.v("Bluetooth checking if bluetooth is supported...");
        // If device doesn't support current API level, don't bother
        // to detect currently attached bluetooth adapter.
        if (!isBluetoothSupportedInCurrentApiLevel()) {
            Log.v("Bluetooth not supported in current api level");
            return false;
        }

        Log.v("Bluetooth is supported");
    	return true;
    }

    /**
     * Returns true only when three things hold: the adapter exists and is enabled, the last bonded
     * device checked is supported, and AudioManager reports SCO available outside a call.
     */
    public static boolean isCurrentBluetoothAdapterSupported(Context context) {
        Log.v("Bluetooth checking if current bluetooth adapter is supported...");
        detectCurrentBluetoothAdapter();
        if (null == sBluetoothAdapter) {
            Log.v("Bluetooth no adapter found");
            return false;
        }

        try {
            boolean connectedSupportedDevice = false;
            if (sBluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> bondedDevices = sBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices) {
                    // Each pass overwrites the flag, so only the last device in the set's
                    // iteration order decides it; an empty set leaves it false.
                    connectedSupportedDevice = isBluetoothDeviceSupported(device);
                }
            } else {
                Log.v("Bluetooth adapter not connected");
            }

            boolean bluetoothOffCallSupported = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .isBluetoothScoAvailableOffCall();
            Log.v(String.format("Bluetooth connectedSupportedDevice:%b bluetoothOffCallSupported:%b",
                    connectedSupportedDevice, bluetoothOffCallSupported));
            return connectedSupportedDevice && bluetoothOffCallSupported;
        } catch (Exception e) {
            Log.w("Bluetooth error while checking if device is supported: " + e);
        }

        return false;
    }

    private static boolean isBluetoothDeviceSupported(BluetoothDevice device) {
        // A device without a BluetoothClass is never supported.
        BluetoothClass btClass = device.getBluetoothClass();
        if (btClass != null) {
            int deviceClass = btClass.getDeviceClass();
            if (btClass.hasService(BluetoothClass.Service.RENDER)
                || isBluetoothDeviceClassSupported(deviceClass)) {
                return true;
            }
        }
        return false;
    }

    public boolean connected() {
    	return mStrategy.connected();
    }

	public void connect(boolean connect) {
    	mStrategy.connect(connect);
	}

	public void setListener(IBluetoothListener listener) {
		mStrategy.setListener(listener);
	}
}
