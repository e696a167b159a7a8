/*
 * Holds the SIP manager passed to open until close clears it; getSipManager returns null before
 * open and after close.
 */
package com.jalvatra.sip;

public abstract class AbstractSipMessagesManager implements ISipMessagesManager {

	private ISipManager mSipManager;

	protected AbstractSipMessagesManager() {
	}

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;

	}

	protected void close() {
		mSipManager = null;

	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}
}
