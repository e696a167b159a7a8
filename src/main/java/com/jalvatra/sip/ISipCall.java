/*
 * Contract for a SIP call that can be passed between Android components as a Parcelable. It
 * exposes the call's state, direction, byte counters, timing, video flags, contact and URI. State
 * and direction are plain int codes defined in the nested State and Type classes, and
 * SipCallException wraps failures of call operations.
 */
package com.jalvatra.sip;

import android.os.Parcelable;

import com.jalvatra.contacts.Contact;

public interface ISipCall extends Parcelable {

	public static class SipCallException extends Exception {

		private static final long serialVersionUID = -4147432921836421743L;

		public SipCallException(Throwable cause) {
			super(cause);
		}

		public SipCallException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Call state codes 0 to 7, running from IDLE through DISCONNECTED, with TRANSFERING as 7.
	 */
	public static class State {
		public static final int IDLE = 0;
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;
		public static final int TRANSFERING = 7;

	}

	/**
	 * Direction codes; PUSH (2) is a third kind besides INCOMING (0) and OUTGOING (1).
	 */
	public static class Type {
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int PUSH = 2;
	}

	public void setSentBytes(long sentBytes);

	public long getSentBytes();

	public void setReceivedBytes(long receivedBytes);

	public long getReceivedBytes();
	
	public void setState(int state);
	
	public void setLastStatus(int status);

	public int getId();

	public boolean isDialing();

	public boolean isRinging();

	public boolean isConfirmed();

	public boolean hasBeenConfimed();
	
	public long getConfirmTime();
	
	public int getCallDuration();
	
	public int getState();
	
	public int getLastError();

	public boolean isIncoming();

	public boolean isEnded();

	public boolean isIncomingCall();

	public boolean isOutgoingCall();

	public boolean isLocalHeld();

	public boolean isVideoRequested();

	public void setVideoLocalEnable(boolean videoLocalEnable);

	public boolean isVideoLocalEnable();

	public void setVideoRemoteEnable(boolean videoRemoteEnable);

	public boolean isVideoRemoteEnable();

	public int getType();

	public Contact getContact();

	public SipFormattedUri getUri();

}
