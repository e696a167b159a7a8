/*
 * Bridges a SIP call stack and a WebRTC peer connection. Caller-facing call actions are posted to
 * a private HandlerThread, and the stack's broadcasts are delivered on that same thread, so the
 * two run one at a time in arrival order. Every call and its per-call state (media sessions,
 * relocated ids, locally ended calls) is guarded by locking on mCallHolder. Local descriptions are
 * stored per call. When a media state arrives, the far end's answer or offer is built from the
 * stored local description and handed to the listener. Once closeCalls has run, the receiver is
 * gone, all calls are ended and forgotten, and the thread quits, so later posts only log a
 * warning.
 */
package com.jalvatra.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaSdp;
import org.webrtc.MediaSdpAttr;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.util.VersionManager;

/**
 * AppRTCClient whose signalling is SIP: calls are made, answered, held, re-invited, transferred and ended through
 * SipService and the calls' SipCall objects, and PJSIPManager's CALLSTATE, MEDIASTATE and VIDEOMODE broadcasts (and
 * the conference status sent by SIP INFO) become SignalingEvents. The SIP stack carries no SDP to or from this
 * client: an INVITE comes without an offer, so our offer goes in the answer, and the far end's descriptions are
 * derived from ours as the media states the stack reports describe them (answered, held, resumed). Broadcasts are
 * handled on the client's own signalling thread.
 */
public class SipRTCClient implements AppRTCClient {

	/**
	 * isCallAllowed compares the holder's size against this, so with two calls held a third is
	 * refused.
	 */
	private static final int MAX_CALLS = 2;

	// pjsua_call_media_status as PJSIPManager broadcasts it
	private static final int MEDIA_ACTIVE = 1;
	/**
	 * A local hold is one we asked for, so onSipMediaState builds no far-end offer for it.
	 */
	private static final int MEDIA_LOCAL_HOLD = 2;
	private static final int MEDIA_REMOTE_HOLD = 3;
	/**
	 * onSipMediaState turns this state into onChannelError and derives no description from it.
	 */
	private static final int MEDIA_ERROR = 4;

	/**
	 * Media negotiation of one call.
	 */
	private static class MediaSession {
		/**
		 * The description onLocalSdpReady last stored for this call; every synthesized answer is
		 * built from it.
		 */
		SessionDescription local;
		/**
		 * True while our offer waits for its answer; answerPendingOffer clears it, so each offer
		 * is answered once.
		 */
		boolean offerPending;
		/**
		 * The far end's description as last given to the listener; null until the first answer,
		 * which answerPendingOffer uses to tell a first answer from later ones.
		 */
		SessionDescription remote;
		/**
		 * The hold flag used when remote was built; onSipMediaState builds a new far-end offer
		 * only when the reported hold differs from it.
		 */
		boolean remoteHold;
		/**
		 * Null until a video mode broadcast arrives; only the first answer reads it.
		 */
		Boolean remoteVideo;
	}

	private final Context mContext;
	private final AppRTCClient.SignalingEvents mEvents;
	/**
	 * Besides holding the calls, this object is the lock for mSessions, mEndedLocally, mRelocated,
	 * mLastLocal and mClosed.
	 */
	private final SipCallHolder mCallHolder;
	/**
	 * Keyed by the call object itself, because a call's id changes when it is relocated and the
	 * session must stay with the call.
	 */
	private final Map<ISipCall, MediaSession> mSessions = new IdentityHashMap<>();
	/**
	 * Calls hung up by endCall while another call was held; mHolderEvents drops their DISCONNECTED
	 * report once.
	 */
	private final Set<ISipCall> mEndedLocally = Collections.newSetFromMap(new IdentityHashMap<ISipCall, Boolean>());
	/**
	 * Calls by the id they had before the SIP stack gave them theirs, for reports made under the old id.
	 */
	private final Map<Integer, ISipCall> mRelocated = new HashMap<>();
	/**
	 * Guarded by its own monitor, not by mCallHolder.
	 */
	private final List<IceCandidate> mLocalCandidates = new ArrayList<>();
	private final HandlerThread mSignalingThread;
	private final Handler mHandler;
	/**
	 * The description most recently stored for any call; getLocalSdpp builds on it.
	 */
	private SessionDescription mLastLocal;
	private RoomConnectionParameters mRoomParameters;
	/**
	 * Set once, under mCallHolder, by closeCalls; the broadcast handlers and isCallAllowed stop
	 * working for calls after it is set.
	 */
	private boolean mClosed;

	private final BroadcastReceiver mSipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// -1 when the broadcast has no call id; known(-1) then only matches a held call whose
			// id is -1.
			int callId = intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_ID, -1);
			if (SipServiceCallbacks.INTENT_CALLSTATE_CHANGED.equals(action)) {
				onSipCallState(callId, intent.getIntExtra(SipServiceCallbacks.EXTRA_CALLSTATE, -1),
						intent.getIntExtra(SipServiceCallbacks.EXTRA_STATUS, 0));
			} else if (SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED.equals(action)) {
				onSipMediaState(callId, intent.getIntExtra(SipServiceCallbacks.EXTRA_AUDIO_MEDIA_STATE, 0));
			} else if (SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED.equals(action)) {
				// The stack sends the video flag as an int, 1 meaning video is requested.
				onSipVideoMode(callId, intent.getIntExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, 0) == 1);
			} else if (SipServiceCallbacks.INTENT_SIP_INFO_MSG.equals(action)) {
				onSipInfo(intent.getStringExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY));
			}
		}
	};

	/**
	 * Forwards the holder's call events, except the end of a call this client hung up while another call goes on: the
	 * call screen would take that end for the end of all its calls.
	 */
	private final AppRTCClient.SignalingEvents mHolderEvents = new AppRTCClient.SignalingEvents() {
		@Override
		public void noAllowedCalls() {
			mEvents.noAllowedCalls();
		}

		@Override
		public void onCallAdded(ISipCall call) {
			mEvents.onCallAdded(call);
		}

		@Override
		public void onCallMediaStateChanged(ISipCall call) {
			mEvents.onCallMediaStateChanged(call);
		}

		@Override
		public void onCallRelocated(int oldCallId, int newCallId) {
			mEvents.onCallRelocated(oldCallId, newCallId);
		}

		@Override
		public void onCallStateChanged(ISipCall call, int oldState, int newState, boolean flag) {
			// remove returns true only the first time, so only one DISCONNECTED of that call is
			// swallowed.
			if (newState == ISipCall.State.DISCONNECTED && mEndedLocally.remove(call)) {
				Log.d("SipRTCClient call ended here while another call goes on: " + call);
				return;
			}
			mEvents.onCallStateChanged(call, oldState, newState, flag);
		}

		@Override
		public void onChannelClose() {
			mEvents.onChannelClose();
		}

		@Override
		public void onChannelError(String description) {
			mEvents.onChannelError(description);
		}

		@Override
		public void onConferenceStatusChanged(JSONObject status) {
			mEvents.onConferenceStatusChanged(status);
		}

		@Override
		public void onConnectedToRoom(SignalingParameters params) {
			mEvents.onConnectedToRoom(params);
		}

		@Override
		public boolean onRemoteDescription(int callId, SessionDescriptionParser sdp) {
			return mEvents.onRemoteDescription(callId, sdp);
		}

		@Override
		public void onRemoteIceCandidate(IceCandidate candidate) {
			mEvents.onRemoteIceCandidate(candidate);
		}

		@Override
		public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
			mEvents.onRemoteIceCandidatesRemoved(candidates);
		}
	};

	public SipRTCClient(Context context, AppRTCClient.SignalingEvents events) {
		mContext = context;
		mEvents = events;
		// The holder reports through mHolderEvents, not straight to mEvents, so the locally ended
		// filter applies to its events.
		mCallHolder = new SipCallHolder(mHolderEvents);
		mSignalingThread = new HandlerThread("SipRTCClient");
		mSignalingThread.start();
		mHandler = new Handler(mSignalingThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_SIP_INFO_MSG);
		// The SIP broadcasts are app-internal; from Android 13 a dynamic receiver has to say it is not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Passing mHandler makes onReceive run on the signalling thread, the same thread as
			// every posted task, so a broadcast never runs between the steps of a posted action.
			mContext.registerReceiver(mSipReceiver, filter, null, mHandler, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mSipReceiver, filter, null, mHandler);
		}
	}

	// ========================================================================
	// calls
	// ========================================================================

	/**
	 * Holds the new call and reports its signalling parameters; an outgoing call is placed once its offer is ready.
	 */
	@Override
	public void createCall(ISipCall call) {
		synchronized (mCallHolder) {
			// Drops an older call once recorded under this id, so onLocalSdpReady cannot fall back
			// to it.
			mRelocated.remove(call.getId());
			mCallHolder.add(call);
			// Creates the call's MediaSession up front, keyed by this call object.
			session(call);
		}
		// Reported after the lock is released, so the listener can call back into this client
		// without waiting on mCallHolder.
		mEvents.onConnectedToRoom(signalingParameters(call));
	}

	@Override
	public boolean isCallAllowed(int callId, int callType) {
		synchronized (mCallHolder) {
			// Example: one call held under id 3 gives size 1 < 2, so id 5 is allowed but id 3 is
			// refused as a duplicate.
			return !mClosed && mCallHolder.getCallMap().size() < MAX_CALLS && !mCallHolder.contains(callId);
		}
	}

	@Override
	public boolean hasRejectIncomingCall(SipUri uri) {
		synchronized (mCallHolder) {
			// True when the holder already has a call for this address (SipUri equality: scheme,
			// user and host).
			return mCallHolder.get(uri) != null;
		}
	}

	/**
	 * Places the call with the offer given to onLocalSdpReady; the call takes the id the SIP stack gives it.
	 */
	@Override
	public void makeCall(final int callId) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call == null) {
					return;
				}
				try {
					// make returns the id the stack assigned, and relocate moves the holder entry
					// there. A negative or unchanged id leaves the entry where it is.
					int newCallId = call.make();
					relocate(callId, newCallId);
				} catch (ISipCall.SipCallException e) {
					Log.e("SipRTCClient cannot make call " + call, e);
					synchronized (mCallHolder) {
						// A failed placement is reported through the holder as a disconnect with
						// status 500, like any other end of call.
						mCallHolder.updateState(callId, ISipCall.State.DISCONNECTED, 500, mContext);
					}
				}
			}
		});
	}

	/**
	 * Our answer is ready: the incoming call shows as connecting until the SIP answer is confirmed.
	 */
	@Override
	public void answerCallReady(final int callId) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (mCallHolder) {
					ISipCall call = mCallHolder.get(callId);
					// State only moves forward: an incoming call already at CONNECTING or later is
					// not set back.
					if (call != null && call.isIncomingCall() && call.getState() < ISipCall.State.CONNECTING) {
						mCallHolder.updateState(callId, ISipCall.State.CONNECTING, 0, mContext);
					}
				}
			}
		});
	}

	@Override
	public void acceptCall(final int callId, final boolean withVideo) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call != null) {
					// accept may also hand back a new id, so the entry is relocated as for an
					// outgoing call.
					relocate(callId, call.accept(withVideo));
				}
			}
		});
	}

	/**
	 * A push call is accepted by calling the parking number (with video when our offer has it), or ended.
	 */
	@Override
	public void acceptPushCall(final int callId, final boolean isAccept) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call == null) {
					return;
				}
				if (isAccept) {
					boolean withVideo;
					synchronized (mCallHolder) {
						SessionDescription local = session(call).local;
						// Video is taken when the stored offer has a video section with a nonzero
						// port.
						withVideo = local != null && isActive(SessionDescriptionParser.parseSdp(local.description).getVideoSdp());
					}
					relocate(callId, call.accept(withVideo));
				} else {
					call.end();
				}
			}
		});
	}

	/**
	 * Hangs up the call, or turns away an incoming call this client does not hold.
	 */
	@Override
	public void endCall(final int callId) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call;
				synchronized (mCallHolder) {
					// A call the holder does not have is turned away through SipService by its raw
					// id, skipped for negative ids. A held call already ended needs nothing.
					if (!mCallHolder.contains(callId)) {
						call = null;
					} else {
						call = sipCall(callId);
						if (call == null || call.isEnded()) {
							return;
						}
						// With another call still held, this call is recorded so its DISCONNECTED
						// is not forwarded as the end of everything.
						if (mCallHolder.getCallMap().size() > 1) {
							mEndedLocally.add(call);
						}
					}
				}
				// The SIP work runs after the lock is released.
				if (call == null) {
					if (callId >= 0) {
						SipService.rejectCall(callId);
					}
				} else {
					call.end();
				}
			}
		});
	}

	/**
	 * Holds or resumes the call as the local description given to onLocalSdpReady asks (send-only or inactive audio
	 * holds).
	 */
	@Override
	public void holdCall(final int callId) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call == null) {
					return;
				}
				boolean hold;
				synchronized (mCallHolder) {
					SessionDescription local = session(call).local;
					// Hold means the audio section is active and we do not receive, i.e.
					// a=sendonly or a=inactive. Example: a=sendonly gives Direction(send true,
					// receive false), so hold is true.
					hold = local != null && isHold(SessionDescriptionParser.parseSdp(local.description).getAudioSdp());
				}
				if (call.isLocalHeld() == hold) {
					// nothing changes on the SIP side, so the far end keeps its answer
					answerPendingOffer(call, MEDIA_ACTIVE);
					return;
				}
				// Otherwise the SIP hold changes, and the pending offer is answered when the media
				// state broadcast for the new hold arrives.
				try {
					call.setHold(hold);
				} catch (ISipCall.SipCallException e) {
					Log.e("SipRTCClient cannot hold call " + call, e);
				}
			}
		});
	}

	@Override
	public void reInvite(final int callId) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call == null) {
					return;
				}
				try {
					// The answer to the re-INVITE arrives as a media state broadcast, which
					// answerPendingOffer turns into the far end's description.
					call.reinvite();
				} catch (ISipCall.SipCallException e) {
					Log.e("SipRTCClient re-INVITE failed for " + call, e);
				}
			}
		});
	}

	@Override
	public void transferCallTo(final int callId, final SipUri uri) {
		post(new Runnable() {
			@Override
			public void run() {
				AbstractSipCall call = sipCall(callId);
				if (call == null) {
					return;
				}
				try {
					call.transfer(new SipFormattedUri(uri, uri.isExternal()));
				} catch (ISipCall.SipCallException e) {
					Log.e("SipRTCClient transfer of " + call + " to " + uri + " failed", e);
				}
			}
		});
	}

	/**
	 * Ends every call, logs them and stops listening to the SIP stack.
	 */
	@Override
	public void closeCalls() {
		// Testing and setting mClosed under the lock makes the rest run only once; later calls
		// return here.
		synchronized (mCallHolder) {
			if (mClosed) {
				return;
			}
			mClosed = true;
		}
		try {
			// Unregistered first so no new broadcasts are queued. IllegalArgumentException is what
			// Android throws when the receiver is not registered.
			mContext.unregisterReceiver(mSipReceiver);
		} catch (IllegalArgumentException e) {
			Log.w("SipRTCClient receiver was not registered");
		}
		// Posted, so cleanup runs after every task already queued on the signalling thread.
		post(new Runnable() {
			@Override
			public void run() {
				List<ISipCall> calls;
				synchronized (mCallHolder) {
					// Copied, so end() on each call runs without holding mCallHolder.
					calls = new ArrayList<>(mCallHolder.getCallMap().values());
				}
				for (ISipCall call : calls) {
					if (!call.isEnded() && call instanceof AbstractSipCall) {
						((AbstractSipCall) call).end();
					}
				}
				synchronized (mCallHolder) {
					mCallHolder.endCalls(mContext);
					mCallHolder.getCallMap().clear();
					mSessions.clear();
					mRelocated.clear();
				}
				// quitSafely lets messages already due finish; any post after this fails and only
				// logs.
				mSignalingThread.quitSafely();
			}
		});
	}

	@Override
	public int getCallState(int callId) {
		synchronized (mCallHolder) {
			ISipCall call = mCallHolder.get(callId);
			// -1 stands for a call the holder does not have.
			return call != null ? call.getState() : -1;
		}
	}

	@Override
	public boolean isOnHold(int callId) {
		synchronized (mCallHolder) {
			ISipCall call = mCallHolder.get(callId);
			return call != null && call.isLocalHeld();
		}
	}

	@Override
	public Map<SipUri, Integer> getCallsMapUri() {
		synchronized (mCallHolder) {
			// Keeps the holder's order; two calls with equal addresses collapse into one entry,
			// and the later id wins.
			Map<SipUri, Integer> calls = new LinkedHashMap<>();
			for (Map.Entry<Integer, ISipCall> entry : mCallHolder.getCallMap().entrySet()) {
				calls.put(entry.getValue().getUri(), entry.getKey());
			}
			return calls;
		}
	}

	@Override
	public List<SipUri> getCallsUri() {
		synchronized (mCallHolder) {
			List<SipUri> uris = new ArrayList<>();
			for (ISipCall call : mCallHolder.getCallMap().values()) {
				uris.add(call.getUri());
			}
			return uris;
		}
	}

	/**
	 * All members of this class lock on the holder before touching it.
	 */
	public SipCallHolder getmCallHolder() {
		return mCallHolder;
	}

	@Override
	public void onVideoLocalChange(int callId, boolean enabled) {
		// updateMedia does nothing for an id the holder does not have.
		updateMedia(callId, SipCallHolder.MediaType.VIDEO_LOCAL, enabled);
	}

	@Override
	public void onVideoRemoteChange(int callId, boolean enabled) {
		updateMedia(callId, SipCallHolder.MediaType.VIDEO_REMOTE, enabled);
	}

	// ========================================================================
	// descriptions and candidates
	// ========================================================================

	/**
	 * Keeps the call's local description; an offer waits for the far end's answer, which the next media state of the
	 * call brings.
	 */
	@Override
	public void onLocalSdpReady(int callId, PeerConnection.CallState callState, SessionDescription sessionDescription) {
		synchronized (mCallHolder) {
			ISipCall call = mCallHolder.get(callId);
			if (call == null) {
				// A description for the id a call had before relocation still reaches that call
				// through mRelocated.
				call = mRelocated.get(callId);
			}
			if (call == null) {
				Log.w("SipRTCClient local description for unknown call " + callId);
				return;
			}
			MediaSession session = session(call);
			session.local = sessionDescription;
			// Answers are never pending; an offer is, unless the call state is NOTIHNG.
			session.offerPending = sessionDescription.type == SessionDescription.Type.OFFER
					&& callState != PeerConnection.CallState.NOTIHNG;
			mLastLocal = sessionDescription;
		}
	}

	@Override
	public void sendOfferSdp(SessionDescription sdp) {
		// A call past IDLE already exists on the SIP side, so the offer travels by re-INVITE.
		// Otherwise the call is placed with it.
		boolean placed = getCallState(sdp.callId) > ISipCall.State.IDLE;
		// Stored before the post, so when makeCall or reInvite runs on the signalling thread the
		// offer is already in the session.
		onLocalSdpReady(sdp.callId, placed ? PeerConnection.CallState.SENDING_REINVITE
				: PeerConnection.CallState.SENDING_OFFER, sdp);
		if (placed) {
			reInvite(sdp.callId);
		} else {
			makeCall(sdp.callId);
		}
	}

	@Override
	public void sendAnswerSdp(SessionDescription sdp) {
		onLocalSdpReady(sdp.callId, PeerConnection.CallState.SENDING_ANSWER, sdp);
		answerCallReady(sdp.callId);
		// The three steps post in this order to one thread, so the call shows CONNECTING before
		// accept runs. Video is accepted when our answer keeps an active video section.
		acceptCall(sdp.callId, isActive(SessionDescriptionParser.parseSdp(sdp.description).getVideoSdp()));
	}

	/**
	 * The last local description, with the candidates gathered since added to its media sections.
	 */
	@Override
	public SessionDescriptionParser getLocalSdpp() {
		SessionDescription local;
		List<IceCandidate> candidates;
		// The two locks are taken one after the other, never nested.
		synchronized (mCallHolder) {
			local = mLastLocal;
		}
		synchronized (mLocalCandidates) {
			candidates = new ArrayList<>(mLocalCandidates);
		}
		// Null until some call has stored a local description.
		if (local == null) {
			return null;
		}
		SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(local);
		for (IceCandidate candidate : candidates) {
			// Candidates whose sdpMid is "video" go to the video section; all others go to audio.
			// A candidate whose sdp line is already in the section is skipped.
			MediaSdp media = "video".equals(candidate.sdpMid) ? parser.getVideoSdp() : parser.getAudioSdp();
			if (media != null && !hasCandidate(media, candidate)) {
				media.addIceCandidate(candidate);
			}
		}
		// Parsed again from the modified text, so the result reflects the added candidates.
		return SessionDescriptionParser.parseSdp(parser.getModifiedDescription());
	}

	/**
	 * SIP carries candidates in the descriptions, not one by one; they are kept for getLocalSdpp.
	 */
	@Override
	public void sendLocalIceCandidate(IceCandidate candidate) {
		synchronized (mLocalCandidates) {
			mLocalCandidates.add(candidate);
		}
	}

	@Override
	public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
		synchronized (mLocalCandidates) {
			for (IceCandidate removed : candidates) {
				// Walks backwards so removing an entry does not skip the next one. Every copy with
				// the same sdp line is removed.
				for (int i = mLocalCandidates.size() - 1; i >= 0; i--) {
					if (mLocalCandidates.get(i).sdp.equals(removed.sdp)) {
						mLocalCandidates.remove(i);
					}
				}
			}
		}
	}

	// ========================================================================
	// room
	// ========================================================================

	/**
	 * SIP has no room: the parameters are kept and the signalling parameters of the calls held are reported again.
	 */
	@Override
	public void connectToRoom(RoomConnectionParameters connectionParameters) {
		List<ISipCall> calls;
		synchronized (mCallHolder) {
			mRoomParameters = connectionParameters;
			// Copied under the lock; the reports go out after it is released.
			calls = new ArrayList<>(mCallHolder.getCallMap().values());
		}
		for (ISipCall call : calls) {
			mEvents.onConnectedToRoom(signalingParameters(call));
		}
	}

	@Override
	public void disconnectFromRoom() {
		// Closes this client for good: afterwards isCallAllowed is always false.
		closeCalls();
	}

	// ========================================================================
	// SIP stack broadcasts (signalling thread)
	// ========================================================================

	private void onSipCallState(int callId, int state, int status) {
		synchronized (mCallHolder) {
			// known() may first move a call to the id the stack reports it under.
			if (mClosed || !known(callId)) {
				return;
			}
			// Fetched before updateState, because the holder may drop the call on this state.
			ISipCall call = mCallHolder.get(callId);
			mCallHolder.updateState(callId, state, status, mContext);
			// Once the holder has dropped the call, its session, its locally ended mark and one
			// old-id entry pointing at it are forgotten.
			if (!mCallHolder.contains(callId)) {
				mSessions.remove(call);
				mEndedLocally.remove(call);
				mRelocated.values().remove(call);
			}
		}
	}

	/**
	 * The call's media were negotiated: an offer of ours gets its answer, and a hold or resume of the far end becomes
	 * its offer.
	 */
	private void onSipMediaState(int callId, int mediaState) {
		ISipCall call;
		synchronized (mCallHolder) {
			if (mClosed || !known(callId)) {
				return;
			}
			call = mCallHolder.get(callId);
			// Audio counts as on only when ACTIVE; either hold state turns it off.
			mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.AUDIO, mediaState == MEDIA_ACTIVE);
		}
		if (mediaState == MEDIA_ERROR) {
			mEvents.onChannelError("Media of call " + callId + " failed");
			return;
		}
		// A pending offer of ours takes precedence: the media state answers it instead of becoming
		// a far-end offer.
		if (answerPendingOffer(call, mediaState)) {
			return;
		}
		if (mediaState == MEDIA_LOCAL_HOLD) {
			return;
		}
		// Example: remote was built unheld and state 3 arrives. Far Direction(true, true) with the
		// hold becomes (true, false), so every active section is offered as sendonly.
		boolean remoteHold = mediaState == MEDIA_REMOTE_HOLD;
		SessionDescriptionParser offer;
		synchronized (mCallHolder) {
			MediaSession session = session(call);
			// No far-end offer before the first answer, nor when the hold flag has not changed.
			if (session.remote == null || session.remoteHold == remoteHold) {
				return;
			}
			offer = describe(session.remote, call.getId(), SessionDescription.Type.OFFER,
					new Direction(true, true), remoteHold, null);
		}
		// Stored only when the listener takes the offer. Otherwise remote and remoteHold stay as
		// they were, and the next media state tries again.
		if (mEvents.onRemoteDescription(call.getId(), offer)) {
			synchronized (mCallHolder) {
				MediaSession session = session(call);
				session.remote = offer.getDescription();
				session.remoteHold = remoteHold;
			}
		}
	}

	private void onSipVideoMode(int callId, boolean remoteVideo) {
		synchronized (mCallHolder) {
			if (mClosed || !known(callId)) {
				return;
			}
			ISipCall call = mCallHolder.get(callId);
			// Kept for the first answer, which drops video when this is false.
			session(call).remoteVideo = remoteVideo;
			mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_REMOTE, remoteVideo);
		}
	}

	/**
	 * Conference status JSON ({gid, action, ...}) of a group chat the client has a call with.
	 */
	private void onSipInfo(String body) {
		if (body == null) {
			return;
		}
		JSONObject status;
		try {
			status = new JSONObject(body);
		} catch (JSONException e) {
			return;
		}
		// optString gives "" for a missing gid, which is rejected below.
		String gcId = status.optString("gid");
		if (!status.has("action") || gcId.isEmpty()) {
			return;
		}
		synchronized (mCallHolder) {
			// hasGroupChatCall needs mCallHolder held, as here.
			if (mClosed || !hasGroupChatCall(gcId)) {
				return;
			}
		}
		// Sent after the lock is released.
		mEvents.onConferenceStatusChanged(status);
	}

	/**
	 * Gives the far end's answer to our pending offer; false when no offer waits.
	 */
	private boolean answerPendingOffer(ISipCall call, int mediaState) {
		SessionDescriptionParser answer;
		synchronized (mCallHolder) {
			MediaSession session = session(call);
			if (!session.offerPending || session.local == null) {
				return false;
			}
			// Cleared before the answer is built, so a second broadcast cannot answer the same
			// offer.
			session.offerPending = false;
			boolean remoteHold = mediaState == MEDIA_REMOTE_HOLD;
			// the first answer takes video only if the far end has it; later ones accept what we offer
			Boolean remoteVideo = session.remote == null ? session.remoteVideo : null;
			// Example: our offer has audio sendrecv and video sendonly. The mirrored answer has
			// audio sendrecv and video recvonly; with remoteHold, audio becomes sendonly and video
			// inactive.
			answer = describe(session.local, call.getId(), SessionDescription.Type.ANSWER, null, remoteHold,
					remoteVideo);
			session.remote = answer.getDescription();
			session.remoteHold = remoteHold;
		}
		// The listener's return value is not used here: the answer is recorded as remote either
		// way.
		mEvents.onRemoteDescription(call.getId(), answer);
		return true;
	}

	// ========================================================================
	// helpers
	// ========================================================================

	/**
	 * What a side sends and receives on a media section.
	 */
	private static class Direction {
		final boolean send;
		final boolean receive;

		Direction(boolean send, boolean receive) {
			this.send = send;
			this.receive = receive;
		}

		static Direction of(MediaSdp media) {
			// A section with no direction attribute counts as sendrecv, the SDP default.
			MediaSdp.MediaState state = media.getMediaState() != null ? media.getMediaState() : MediaSdp.MediaState.SENDRECV;
			return new Direction(state == MediaSdp.MediaState.SENDRECV || state == MediaSdp.MediaState.SENDONLY,
					state == MediaSdp.MediaState.SENDRECV || state == MediaSdp.MediaState.RECVONLY);
		}

		String attribute() {
			if (send && receive) {
				return "sendrecv";
			}
			if (send) {
				return "sendonly";
			}
			return receive ? "recvonly" : "inactive";
		}
	}

	/**
	 * The far end's description made from a base one. With far == null it answers the base (our offer): it receives
	 * what we send and sends what we receive. Otherwise each section gets that direction. A holding far end does not
	 * receive; remoteVideo FALSE turns video down.
	 */
	private static SessionDescriptionParser describe(SessionDescription base, int callId, SessionDescription.Type type,
			Direction far, boolean remoteHold, Boolean remoteVideo) {
		SessionDescriptionParser parser = SessionDescriptionParser.parseSdp(base.description);
		// Only the audio and video sections are changed; others pass through as parsed.
		for (MediaSdp media : new MediaSdp[] {parser.getAudioSdp(), parser.getVideoSdp()}) {
			// Sections that are missing or have port 0 stay as they are.
			if (!isActive(media)) {
				continue;
			}
			// Identity comparison picks out the video section of this parser.
			if (media == parser.getVideoSdp() && Boolean.FALSE.equals(remoteVideo)) {
				// Port 0 rejects the video section in the far end's description.
				media.setPort(0);
				continue;
			}
			Direction direction;
			if (far == null) {
				Direction ours = Direction.of(media);
				direction = new Direction(ours.receive, ours.send);
			} else {
				direction = far;
			}
			setDirection(media, new Direction(direction.send, direction.receive && !remoteHold));
		}
		// The text is wrapped in a new description carrying the given call id and type, then
		// parsed again.
		return SessionDescriptionParser.parseSdp(new SessionDescription(callId, type, parser.getModifiedSdp()));
	}

	private static void setDirection(MediaSdp media, Direction direction) {
		// Only the first direction attribute is renamed; when there is none, one is appended.
		for (MediaSdpAttr attr : media.getAttributes()) {
			String name = attr.getName();
			if ("sendrecv".equals(name) || "sendonly".equals(name) || "recvonly".equals(name) || "inactive".equals(name)) {
				attr.setName(direction.attribute());
				return;
			}
		}
		media.getAttributes().add(MediaSdpAttr.parseAttr("a=" + direction.attribute()));
	}

	private static boolean isActive(MediaSdp media) {
		// A section counts as active when it exists and its port is not 0.
		return media != null && media.getPort() != 0;
	}

	private static boolean isHold(MediaSdp media) {
		return isActive(media) && !Direction.of(media).receive;
	}

	private static boolean hasCandidate(MediaSdp media, IceCandidate candidate) {
		for (IceCandidate known : media.getIceCandidates()) {
			if (known.sdp.equals(candidate.sdp)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasGroupChatCall(String gcId) {
		// Callers hold mCallHolder while this walks the holder's calls.
		for (ISipCall call : mCallHolder.getCallMap().values()) {
			String user = call.getUri().getUser();
			if (user != null && user.equals(VersionManager.PREFIX_GROUP_CHAT_CALL + gcId)) {
				return true;
			}
		}
		return false;
	}

	private SignalingParameters signalingParameters(ISipCall call) {
		// The ICE servers come from VersionManager for every call; the stored room parameters are
		// not used.
		return new SignalingParameters(VersionManager.ICE_SERVER_LIST, call.isOutgoingCall(), call.getType(),
				call.getId(), call.isVideoRequested(), null, call.getUri().isExternal());
	}

	/**
	 * Creates a session on first use. Callers hold mCallHolder, since mSessions is a plain
	 * IdentityHashMap.
	 */
	private MediaSession session(ISipCall call) {
		MediaSession session = mSessions.get(call);
		if (session == null) {
			session = new MediaSession();
			mSessions.put(call, session);
		}
		return session;
	}

	private AbstractSipCall sipCall(int callId) {
		synchronized (mCallHolder) {
			ISipCall call = mCallHolder.get(callId);
			// instanceof is also false for null, so both a missing call and a call of another type
			// give null.
			if (!(call instanceof AbstractSipCall)) {
				Log.w("SipRTCClient no call " + callId);
				return null;
			}
			return (AbstractSipCall) call;
		}
	}

	/**
	 * True when the holder has the call, after moving a call whose id changed (a placed or parked call) to its new id.
	 */
	private boolean known(int callId) {
		if (mCallHolder.contains(callId)) {
			return true;
		}
		for (Map.Entry<Integer, ISipCall> entry : mCallHolder.getCallMap().entrySet()) {
			if (entry.getValue().getId() == callId) {
				mRelocated.put(entry.getKey(), entry.getValue());
				mCallHolder.relocateCallId(entry.getKey(), callId);
				return true;
			}
		}
		return false;
	}

	private void relocate(int oldCallId, int newCallId) {
		// A negative id means the stack gave none, and an equal id needs no move.
		if (newCallId < 0 || newCallId == oldCallId) {
			return;
		}
		synchronized (mCallHolder) {
			if (mCallHolder.contains(oldCallId)) {
				// The old id is remembered so a description that still carries it reaches the
				// call.
				mRelocated.put(oldCallId, mCallHolder.get(oldCallId));
				mCallHolder.relocateCallId(oldCallId, newCallId);
			}
		}
	}

	private void updateMedia(int callId, SipCallHolder.MediaType type, boolean enabled) {
		synchronized (mCallHolder) {
			ISipCall call = mCallHolder.get(callId);
			if (call != null) {
				mCallHolder.updateMediaState(call.getUri(), type, enabled);
			}
		}
	}

	private void post(Runnable task) {
		// Handler.post returns false once the looper is quitting, so tasks posted after closeCalls
		// are dropped.
		if (!mHandler.post(task)) {
			Log.w("SipRTCClient signalling thread has stopped");
		}
	}
}
