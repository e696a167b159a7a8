/*
 * Keeps the live calls in a map keyed by call id and reports each addition, state change, media
 * change and id relocation to one SignalingEvents listener, with a flag telling whether more than
 * one call is held. A call that reaches state 6 leaves the map and, unless its user part starts
 * with "950msg", is written to the call log.
 */
package com.jalvatra.calling;

import android.content.Context;
import android.util.Log;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.thread.ThreadData;

public class SipCallHolder {
	public enum MediaType {
		AUDIO, VIDEO_LOCAL, VIDEO_REMOTE
	}

	/**
	 * Keyed by call id; adding a second call with the same id replaces the first.
	 */
	private HashMap<Integer, ISipCall> mCalls = new HashMap<>();

	private AppRTCClient.SignalingEvents mEvents;

	public SipCallHolder(AppRTCClient.SignalingEvents events) {
		mEvents = events;
	}

	public void add(ISipCall call) {
		mCalls.put(call.getId(), call);
		mEvents.onCallAdded(call);
		// The count is taken after the put, so it includes the new call; the old state is passed
		// as -1.
		mEvents.onCallStateChanged(call, -1, call.getState(), mCalls.size() > 1);
	}

	public ISipCall get(int callId) {
		return mCalls.get(callId);
	}

	public ISipCall get(SipUri uri) {
		// Linear scan that returns null when no call matches; if two calls share a URI, which one
		// is found depends on HashMap order.
		for (ISipCall sipCall : mCalls.values()) {
			if (sipCall.getUri().equals(uri)) {
				return sipCall;
			}
		}
		return null;
	}

	public HashMap<Integer, ISipCall> getCallMap() {
		// The live map is returned, so callers' changes act on the holder directly.
		return mCalls;
	}

	public void updateState(int callId, int intState, int lastStatus, Context context) {
		ISipCall call = mCalls.get(callId);
		if (call != null) {
			int oldState = call.getState();
			call.setState(intState);
			call.setLastStatus(lastStatus);
			// The listener hears about state 6 before removal, so with two calls the flag is still
			// true for the call that ends.
			mEvents.onCallStateChanged(call, oldState, intState, mCalls.size() > 1);
			// state 6: call disconnected
			if (6 == intState) {
				mCalls.remove(callId);
				if (!ifVoicemail(call.getUri().getUser())) {
					saveToCallLog(call, getCallType(call), context);
				}
			}
		} else {
			Log.w("DirectRTCClient", "Call not found id:" + callId);
		}
	}

	public void updateMediaState(SipUri uri, MediaType mediaType, boolean isEnable) {
		ISipCall sipCall = get(uri);
		if (sipCall != null) {
			switch (mediaType) {
				case VIDEO_REMOTE:
					sipCall.setVideoRemoteEnable(isEnable);
					break;
				case VIDEO_LOCAL:
					sipCall.setVideoLocalEnable(isEnable);
					break;
				default:
			}
			mEvents.onCallMediaStateChanged(sipCall);
		}
	}

	public void relocateCallId(int oldCallId, int newCallId) {
		ISipCall call = mCalls.remove(oldCallId);
		if (call != null) {
			// Any call already under newCallId is overwritten.
			mCalls.put(newCallId, call);
			mEvents.onCallRelocated(oldCallId, newCallId);
		} else {
			Log.w("DirectRTCClient", "relocateCallId failed! from old:" + oldCallId + " newCallId:" + newCallId);
		}
	}

	public boolean contains(int callId) {
		return mCalls.containsKey(callId);
	}

	// 0 = placed, 1 = received, 2 = missed
	private int getCallType(ISipCall call) {
		// Outgoing calls are always 0 whether answered or not; incoming ones split on
		// hasBeenConfimed.
		int type = 0;
		if (call.isIncomingCall()) {
			if (call.hasBeenConfimed()) {
				type = 1;
			} else {
				type = 2;
			}
		}
		return type;
	}

	private void saveToCallLog(ISipCall call, int callType, Context context) {

		// Calls whose user part starts with "88881" are never logged.
		if (!call.getUri().getUser().startsWith("88881")) {

			CallEventData callEventData;
			if (callType == 2) {// if missed call
				callEventData = new CallEventData(call.getUri(), callType, call.getCallDuration(), true);
			} else {
				callEventData = new CallEventData(call.getUri(), callType, call.getCallDuration(), false);
			}

			if (call.getContact() != null) {
				callEventData.setThread(ThreadData.newInstanceFromContact(callEventData, call.getContact()));
			} else {
				ThreadData thread = new ThreadData(callEventData, callEventData.getDisplayName());
				callEventData.setThread(thread);
			}

			if (call.getUri().isExternal()) {
				callEventData.setPay(true);
			}

			// For example, 1200 bytes received and 800 sent store 2000.
			callEventData.setTransferredBytes(call.getReceivedBytes() + call.getSentBytes());
			callEventData.saveAndFinishProcessing(context);
		}
	}

	private boolean ifVoicemail(String name) {
		if (name.startsWith("950msg")) {
			return true;
		} else {
			return false;
		}
	}


	public void endCalls(Context context) {
		// Calls are logged but neither removed from the map nor reported to the listener.
		for (ISipCall call : mCalls.values()) {
			if (!ifVoicemail(call.getUri().getUser())) {
				saveToCallLog(call, getCallType(call), context);
			}
		}
	}

}
