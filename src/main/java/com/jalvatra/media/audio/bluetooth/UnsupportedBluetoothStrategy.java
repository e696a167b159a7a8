/*
 * No-op strategy chosen below API level 8: every method does nothing, connected() always returns
 * false, and listeners are ignored.
 */
package com.jalvatra.media.audio.bluetooth;

public class UnsupportedBluetoothStrategy implements IBluetoothStrategy {

	@Override
	public void init() { }

	@Override
	public void release() { }

	@Override
	public boolean connected() {
		return false;
	}

	@Override
	public void connect(boolean connect) { }

	@Override
	public void setListener(IBluetoothListener listener) { }
}
