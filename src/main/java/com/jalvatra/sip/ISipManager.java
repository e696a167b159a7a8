package com.jalvatra.sip;

import unique.packagename.features.avatar.AvatarManager;

/**
 * Manages SIP registration and the lifecycle of the transport, and exposes the media, messages and
 * presence sub-managers.
 */
public interface ISipManager {

	/**
	 * Callbacks are delivered by the manager on whatever thread fires the event.
	 */
	public interface SipManagerListener {

		public void onRegistrationStarted(ISipManager sipManager);

		/**
		 * Called by ISipManager to notify its registration status.
		 * 
		 * @param sipManager
		 *            sip manager that fired event
		 * @param status
		 *            registration status
		 * @param prev_status
		 *            previous registration status
		 * @param reason
		 *            additional information about the result
		 */
		public void onRegistrationResult(ISipManager sipManager, int status, int prev_status, String reason);

		public void onOpen(ISipManager sipManager);

		public void onReady(ISipManager sipManager);

		public void onAccounts(ISipManager sipManager);

		public void onClose(ISipManager sipManager);
	}

	/**
	 * Class represents exception thrown when error occurs during sip manager
	 * operation.
	 */
	public static class SipManagerException extends Exception {

		private static final long serialVersionUID = -5610572944414684207L;

		public SipManagerException(String detailMessage) {
			super(detailMessage);
		}

		public SipManagerException(Throwable cause) {
			super(cause);
		}

		public SipManagerException(String detailMessage, Throwable cause) {
			super(detailMessage, cause);
		}

	}

	public boolean isRegistered();

	public boolean isRegistering();

	/**
	 * 0 after register() starts. Otherwise the last SIP status code reported.
	 */
	public int getLastRegistrationStatus();

	public void unregisterListener(SipManagerListener listener);
	public void registerListener(SipManagerListener listener);

	public void register() throws SipManagerException;

	public void unregister() throws SipManagerException;

	/**
	 * Called after connectivity changes and also after a 408 registration result, to restart the
	 * transport.
	 */
	public void networkChanged() throws SipManagerException;
	public void createOrModifyAccount();

	/**
	 * isCall tells the manager the open is for a call.
	 */
	public void open(boolean isCall);
	public void close();
	public void reloadNatTraversal();
	public ISipMediaManager getMediaManager();
	public ISipMessagesManager getMassagesManager();
	public ISipPresenceManager getPresenceManager();
	public boolean isStartedFromPushNotification();
	public boolean isMissedCallPushDisplayed();
	public void setMissedCallPushDisplayed(boolean isMissedCallPushDisplayed);
	public AvatarManager getAvatarsManager();
}
