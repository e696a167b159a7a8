/*
 * Contract for API-level-specific Bluetooth audio handling, which the Bluetooth facade delegates
 * to.
 */
package com.jalvatra.media.audio.bluetooth;

public interface IBluetoothStrategy {
	void init();
	void release();
	boolean connected();
	void connect(boolean connect);
	void setListener(IBluetoothListener listener);
}
