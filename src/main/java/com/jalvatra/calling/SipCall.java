/*
 * Wraps one SIP call and forwards each action on it to static SipService methods keyed by the
 * call's id, keeping the resulting flags in the inherited AbstractSipCall state. An outgoing call
 * carries ID_UNKNOWN until make() stores the id that SipService hands back, so the other actions
 * rely on make() having run. The optional Contact is parcelled after the base class fields.
 */
package com.jalvatra.calling;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;

public class SipCall extends AbstractSipCall {

	public static final int ID_UNKNOWN = -1;

	/**
	 * Rebuilds a call through the protected Parcel constructor, which reads the base fields and
	 * then the contact in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<com.jalvatra.calling.SipCall> CREATOR = new Parcelable.Creator<SipCall>() {

		public final SipCall createFromParcel(final Parcel in) {
			return new SipCall(in);
		}

		public final SipCall[] newArray(final int size) {
			return new SipCall[size];
		}
	};
	private Contact mContact;

	public SipCall(final SipUri uri, final int type, boolean isVideoRequested) {
		this(ID_UNKNOWN, uri, null, type, isVideoRequested);
	}

	public SipCall(final SipUri uri, final Contact contact, final int type, boolean isVideoRequested) {
		this(ID_UNKNOWN, uri, contact, type, isVideoRequested);
	}

	public SipCall(final int id, final SipUri uri, final Contact contact, final int type,
				   boolean isVideoRequested) {
		super(type);
		this.mContact = contact;
		setId(id);
		setUri(uri);
		setVideoRequested(isVideoRequested);
		// local video is enabled up front only for call type 1
		if (type == 1) {
			setVideoLocalEnable(isVideoRequested);
		}
	}

	public String toString() {
		return String.format("SipCall uri: %s id: %d state: %s type: %d, isVideoRequested: %b", getUri(), getId(),
				getStateDescription(getState()), getType(), isVideoRequested());
	}

	/**
	 * Any exception from SipService is wrapped in SipCallException. The id is stored before it is
	 * checked, so a result of -1 stays on the call and is reported as an exception instead of
	 * being returned.
	 */
	public int make() throws SipCallException {
		int id;
		try {

			Log.d("SipCall making " + toString());

			id = SipService.makeCall(getUri(), isVideoRequested(), false);

			setId(id);

			Log.i("SipCall - makeCall - assigned call id: " + id);
		} catch (Exception e) {
			throw new SipCallException(e);
		}

		if (id < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		} else {
			return id;
		}
	}

	public int accept(boolean isVideoRequested) {
		Log.d("SipCall accepting with video:" + isVideoRequested + " call:" + this);

		if (!isEnded()) {

			// Video flags are switched on only when the call was set up with video and this accept
			// also asks for it; otherwise they keep their values.
			if (isVideoRequested() && isVideoRequested) {
				setVideoLocalEnable(isVideoRequested);
				setVideoRemoteEnable(isVideoRequested);
			}
			if (isIncomingCall()) {
				SipService.acceptCall(getId(), isVideoRequested);
			}
		}
		return getId();
	}

	public void end() {
		Log.d("SipCall ending " + toString());
		// An incoming call that is neither ended nor confirmed is rejected; every other call is
		// forced to state 6, onStateChanged is called with 5 and the new state, and the call is
		// released.
		if (isIncomingCall() == true && !isEnded() && !isConfirmed()) {
			SipService.rejectCall(getId());
		}
		else {
			setState(6);
			onStateChanged(5, getState());
			SipService.releaseCall(getId());
		}
	}

	public void transfer(final SipFormattedUri destination) throws SipCallException {
		try {
			Log.d("SipCall transfer to:" + destination);
			SipService.transferCall(getId(), destination);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	/**
	 * Transfers to another call by id; unlike the URI overload, failures here are not wrapped in
	 * SipCallException.
	 */
	public void transfer(final AbstractSipCall contact) {
		SipService.transferCalls(getId(), contact.getId());
	}

	@Override
	public void setHold(boolean isLocalHeld) throws SipCallException {
		// Nothing happens when the hold flag already matches; the base flag changes only after
		// SipService succeeds, so a failure leaves it as it was.
		if (isLocalHeld() != isLocalHeld) {
			try {
				SipService.setCallHold(getId(), isLocalHeld);
				super.setHold(isLocalHeld);
			} catch (Exception e) {
				throw new SipCallException(e);
			}
		}
	}

	public void reinvite() throws SipCallException {
		try {
			SipService.setCallReinvite(getId());
		} catch (Exception e) {
			Log.e(e);
			throw new SipCallException(e);
		}
	}

	void sendInfo(String body, String content) {
		// Failures are logged and swallowed; the id is passed as a decimal string.
		try {
			SipService.sendInfo(body, getUri(), content, Integer.toString(getId()));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	@Override
	public void sendDTMF(final String key) throws SipCallException {
		try {
			// The DTMF mode is read from settings on each key, so a changed setting applies
			// mid-call; the base sendDTMF runs only after SipService accepts the key.
			int dtmfMode = VippieApplication.getSettings().getDtmfMode();
			SipService.sendDTMF(getId(), key, dtmfMode);
			super.sendDTMF(key);
		} catch (Exception e) {
			throw new SipCallException(e);
		}
	}

	@Override
	protected void notifyRemoteVideoOffer() {
		super.notifyRemoteVideoOffer();
	}

	@Override
	public Contact getContact() {
		return mContact;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mContact, flags);
	}

	protected SipCall(final Parcel src) {
		super(src);
		mContact = src.readParcelable(Contact.class.getClassLoader());
	}

}
