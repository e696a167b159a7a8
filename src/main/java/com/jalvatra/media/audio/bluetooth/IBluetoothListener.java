/*
 * Callback through which a Bluetooth strategy reports the SCO audio connection state as a flag.
 */
package com.jalvatra.media.audio.bluetooth;

public interface IBluetoothListener {
	void onBluetoothConnected(boolean connected);
}
