/*
 * Base SIP manager that keeps registration state and fans lifecycle events out to registered
 * listeners. Subclasses drive it by calling register, then reporting the outcome through
 * onRegistrationResult. They also call onOpen, onReady, onAccounts and onClose as the stack
 * changes state. The registering flag is cleared by unregister, networkChanged, any registration
 * result and onClose. In this class the registered flag changes only on a result.
 */
package com.jalvatra.sip;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public abstract class AbstractSipManager implements ISipManager {

	private static final String TAG = "AbstractSipManager";

	protected AbstractSipManager() {
	}

	/**
	 * Copy-on-write set: callbacks iterate over a snapshot, so a listener may register or
	 * unregister from inside a callback, and adding the same listener twice keeps one entry.
	 */
	private CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<ISipManager.SipManagerListener>();

	private boolean mRegistered;

	private boolean mRegistractionPending;

	private int mLastRestStatus;

	@Override
	public void open(boolean isCall) {
		// Default implementation does nothing.
	}

	@Override
	public void close() {
		// Default implementation does nothing.

	}

	@Override
	public void registerListener(SipManagerListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	@Override
	public boolean isRegistered() {
		return mRegistered;
	}

	protected void setRegistered(boolean registered) {
		mRegistered = registered;
	}

	@Override
	public boolean isRegistering() {
		return mRegistractionPending;
	}

	protected void setRegistering(boolean registering) {
		mRegistractionPending = registering;
	}

	@Override
	public int getLastRegistrationStatus() {
		return mLastRestStatus;
	}

	@Override
	public void register() throws SipManagerException {
		// Resetting to 0 means the next result reaches listeners with a previous status of 0.
		mLastRestStatus = 0;
		for (SipManagerListener l : mListeners) {
			l.onRegistrationStarted(this);
		}
	}

	@Override
	public void unregister() throws SipManagerException {
		setRegistering(false);
	}

	@Override
	public void networkChanged() throws SipManagerException {
		setRegistering(false);
	}

	public void onRegistrationResult(int status, String errorInfo) {
		String.format("onRegistrationResult: %d |Extra info: %s, last status: %d ", status, errorInfo, mLastRestStatus);
		setRegistering(false);
		setRegistered(status == 200);
		if(mRegistered){
			VippieApplication.getSettings().setWasRegistered(true);
		}
		
		// Listeners get the old status as the previous one because mLastRestStatus is updated only
		// after this loop; for example, a 200 after a 408 is reported as (200, 408).
		for (SipManagerListener l : mListeners) {
			l.onRegistrationResult(this, status, mLastRestStatus, errorInfo);
		}
		mLastRestStatus = status;
		// A 408 result calls networkChanged, which in this class only clears the registering flag;
		// a failure there is logged and not rethrown.
		if(status ==408){
			try {
				networkChanged();
			} catch (SipManagerException e) {
				Log.e(TAG,"cannot restart transport");
			}
			return;
		}
	}

	protected void onRegistrationResult(int status) {
		onRegistrationResult(status, null);
	}

	protected void onOpen() {
		for (SipManagerListener l : mListeners) {
			l.onOpen(this);
		}
	}

	public void onReady() {
		for (SipManagerListener l : mListeners) {
			l.onReady(this);
		}
	}

	public void onAccounts() {
		for (SipManagerListener l : mListeners) {
			l.onAccounts(this);
		}
	}

	protected void onClose() {
		setRegistering(false);
		for (SipManagerListener l : mListeners) {
			l.onClose(this);
		}
	}

}
