// Stand-in for the native PJSIP stack (libpjsip behind JNI, which no registry serves): a small working replacement that
// loads no native library. It keeps accounts, registrations, calls, presence subscriptions and pending messages in
// memory and answers through the PJSIPListener on its own worker thread, as the native stack calls back from its
// threads. It plays both sides of the network: an account with a user, a password and a server registers (200), one
// without them is refused; a call or MESSAGE to a user registered on this stand-in reaches that account, a MESSAGE to
// any other user is kept (202) until that user registers, and a call to any other user is answered by the stand-in as
// the far end after it rings. Hold, re-INVITE, transfer, DTMF and conference membership are kept as call state, and
// presence published by an account reaches every subscription to its user. No audio or video flows. As the provider's
// servers archive what passes through them, each MESSAGE sent and each call ended is recorded in the history of the web
// API stand-in (webapi.WebApiServer) when that runs in the same JVM; the other way, that server's group chat notices
// reach the members through deliverFromServer.
package com.jalvatra.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import webapi.WebApiServer;

public class PJSIPWrapper {

	/**
	 * Callbacks of the stack. They arrive on the stand-in's worker thread.
	 */
	public interface PJSIPListener {
		void onRregState(int accountId, int status, String statusInfo);

		void onIncomingCall(int callId, String from, boolean withVideo);

		void onCallState(int callId, int state, int status, String statusInfo);

		void onPager(String from, String to, String body, String info);

		void onPagerStatus(String to, String messageId, int sipCode);

		void onCallAudioMediaState(int callId, int audioMediaState);

		void onCallVideoMediaState(int callId, int isVideoCallRequested);

		void onCallRemoteVideoOfferCallback(int callId);

		void onMWI(int accountId, String messageBody);

		void onPresence(String uri, int status, String statusInfo);

		void onPresenceSubscriptionRequest(String uri);

		/**
		 * Never called here: list subscriptions are only stored, so no list NOTIFY arrives.
		 */
		void onRlmiNotifyCallback(String contentType, String content);

		void onInfoCallback(String from, String body);

		void onAccountSet();
	}

	// pj_status_t values
	private static final int PJ_SUCCESS = 0;
	private static final int PJ_EINVAL = 70004;
	private static final int PJ_ENOTFOUND = 70006;
	private static final int PJ_EINVALIDOP = 70013;

	// call states (pjsip_inv_state)
	private static final int STATE_CALLING = 1;
	private static final int STATE_INCOMING = 2;
	private static final int STATE_EARLY = 3;
	private static final int STATE_CONNECTING = 4;
	private static final int STATE_CONFIRMED = 5;
	private static final int STATE_DISCONNECTED = 6;

	// pjsua_call_media_status
	private static final int MEDIA_ACTIVE = 1;
	private static final int MEDIA_LOCAL_HOLD = 2;
	private static final int MEDIA_REMOTE_HOLD = 3;

	// presence status as published by the app: 2 online, 4 away, 5 busy, anything else offline
	private static final int PRESENCE_ONLINE = 2;
	private static final int PRESENCE_OFFLINE = 3;

	private static final long RING_DELAY_MS = 200;
	private static final long ANSWER_DELAY_MS = 1500;
	private static final long PAGER_STATUS_DELAY_MS = 20;

	private static class Account {
		final int id;
		String from;
		String idUri;
		String realm;
		String authUser;
		String password;
		String regUri;
		String user;
		String host;
		boolean allowContactRewrite;
		boolean mwi;
		String sipInstance;
		boolean registered;
		int presenceStatus = -1;
		String presenceText = "";
		final Map<String, Boolean> watchers = new HashMap<>();
		final Set<String> rlmiLists = new HashSet<>();

		Account(int id) {
			this.id = id;
		}

		int effectivePresence() {
			if (!registered) {
				return PRESENCE_OFFLINE;
			}
			return presenceStatus >= 0 ? presenceStatus : PRESENCE_ONLINE;
		}
	}

	private static class Call {
		final int id;
		final int accountId;
		final boolean incoming;
		final String remoteUri;
		final String localUri;
		int state;
		boolean video;
		boolean localHold;
		int reinvites;
		boolean inConference;
		String transferTarget;
		String replaces;
		final StringBuilder dtmf = new StringBuilder();
		int lastDtmfMode;
		int infos;
		int lastStatus;
		long confirmedAt;
		Call peer;

		Call(int id, int accountId, boolean incoming, String remoteUri, String localUri, boolean video) {
			this.id = id;
			this.accountId = accountId;
			this.incoming = incoming;
			this.remoteUri = remoteUri;
			this.localUri = localUri;
			this.video = video;
		}

		int mediaState() {
			if (localHold) {
				return MEDIA_LOCAL_HOLD;
			}
			return peer != null && peer.localHold ? MEDIA_REMOTE_HOLD : MEDIA_ACTIVE;
		}

		boolean remoteVideo() {
			return peer != null ? peer.video : video;
		}
	}

	private static class PendingMessage {
		final String from;
		final String to;
		final String body;
		final String mime;
		boolean fromServer;

		PendingMessage(String from, String to, String body, String mime) {
			this.from = from;
			this.to = to;
			this.body = body;
			this.mime = mime;
		}
	}

	private static class Subscription {
		final String uri;
		final String user;

		Subscription(String uri, String user) {
			this.uri = uri;
			this.user = user;
		}
	}

	private interface Callback {
		void call(PJSIPListener listener);
	}

	private static final Object sLock = new Object();
	private static volatile PJSIPListener sListener;
	private static ScheduledExecutorService sWorker;

	private static boolean sCreated;
	private static boolean sInited;
	private static boolean sStarted;
	private static Context sContext;
	private static int sTransport;
	private static String sSrvRecordDomain;
	private static boolean sPresencePublish;
	private static boolean sPushRunning;
	private static String sOutboundProxy;
	private static String sStunServer;
	private static boolean sIceEnabled;
	private static boolean sTurnEnabled;
	private static String sTurnServer;
	private static String sTurnRealm;
	private static String sTurnUser;
	private static String sTurnPassword;
	private static int sStreamMode;
	private static int sSecureSignal;
	private static String sZrtpPath;
	private static String sUserAgent;

	private static final Map<String, int[]> sCodecPriorities = new HashMap<>();
	private static final Map<Integer, Account> sAccounts = new TreeMap<>();
	private static final Map<Integer, Call> sCalls = new HashMap<>();
	private static final List<PendingMessage> sPendingMessages = new ArrayList<>();
	private static final List<Subscription> sSubscriptions = new ArrayList<>();
	private static int sNextAccountId;
	private static int sNextCallId;

	// ------------------------------------------------------------------ life cycle

	public static int create() {
		synchronized (sLock) {
			sCreated = true;
			return PJ_SUCCESS;
		}
	}

	public static void setListener(PJSIPListener listener) {
		sListener = listener;
	}

	public static int init(Context context, int transport, String srvRecordDomain, boolean presencePublish,
			boolean pushRunning, boolean useIpv6Fallback) {
		synchronized (sLock) {
			if (!sCreated) {
				return PJ_EINVALIDOP;
			}
			// useIpv6Fallback is ignored, and the transport, SRV domain, presence-publish and push
			// values are stored but read by nothing else here; unlike the native stack, no
			// transport is opened, and only sInited changes what later calls do.
			sContext = context;
			sTransport = transport;
			sSrvRecordDomain = srvRecordDomain;
			sPresencePublish = presencePublish;
			sPushRunning = pushRunning;
			sInited = true;
			return PJ_SUCCESS;
		}
	}

	public static int main() {
		synchronized (sLock) {
			if (!sInited) {
				return PJ_EINVALIDOP;
			}
			// Only the worker that delivers callbacks and timers is started. Before main runs,
			// post and schedule drop their work, so a callback such as onAccountSet from an
			// account made between init and main is never heard.
			if (sWorker == null) {
				sWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "pjsua-worker");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
			sStarted = true;
			return PJ_SUCCESS;
		}
	}

	/**
	 * Ends the stack: calls are dropped and accounts forgotten. Messages kept for offline users stay, as a server would
	 * keep them.
	 */
	public static int release() {
		synchronized (sLock) {
			if (!sCreated) {
				return PJ_EINVALIDOP;
			}
			sCalls.clear();
			sAccounts.clear();
			sSubscriptions.clear();
			sStarted = false;
			sInited = false;
			sCreated = false;
			return PJ_SUCCESS;
		}
	}

	// ------------------------------------------------------------------ configuration

	public static void setOutboundProxy(String outboundProxy) {
		synchronized (sLock) {
			// Stored only: no registration, call or message here reads this or the other proxy,
			// STUN, ICE, TURN, security, user-agent and codec settings, so unlike the native stack
			// they change nothing.
			sOutboundProxy = outboundProxy;
		}
	}

	public static void setStunServer(String stunServer) {
		synchronized (sLock) {
			sStunServer = stunServer;
		}
	}

	public static void setIceEnabled(boolean enabled) {
		synchronized (sLock) {
			sIceEnabled = enabled;
		}
	}

	public static void setTurnServer(boolean enabled, String server, String realm, String user, String password) {
		synchronized (sLock) {
			sTurnEnabled = enabled;
			sTurnServer = server;
			sTurnRealm = realm;
			sTurnUser = user;
			sTurnPassword = password;
		}
	}

	public static void setTransportSecurity(int streamMode, int secureSignal, String zrtpConfigPath) {
		synchronized (sLock) {
			sStreamMode = streamMode;
			sSecureSignal = secureSignal;
			sZrtpPath = zrtpConfigPath;
		}
	}

	public static void setUserAgent(String userAgent) {
		synchronized (sLock) {
			sUserAgent = userAgent;
		}
	}

	public static void setCodecPriority(String codecId, int priority, int frames) {
		synchronized (sLock) {
			sCodecPriorities.put(codecId, new int[] {priority, frames});
		}
	}

	// ------------------------------------------------------------------ accounts

	/**
	 * Adds an account, or changes the one with currentAccountId. Returns its id, or -1 while the stack is not inited.
	 */
	public static int createOrModifyAccount(String from, String idUri, String realm, String authUser, String password,
			String regUri, boolean registerOnAdd, boolean allowContactRewrite, boolean mwi, String sipInstance,
			int currentAccountId) {
		synchronized (sLock) {
			if (!sInited) {
				return -1;
			}
			Account account = currentAccountId >= 0 ? sAccounts.get(currentAccountId) : null;
			if (account == null) {
				account = new Account(sNextAccountId++);
				sAccounts.put(account.id, account);
			}
			String user = userOf(idUri);
			String host = hostOf(idUri);
			if (account.registered && (!equal(user, account.user) || !equal(host, account.host)
					|| !equal(password, account.password) || !equal(authUser, account.authUser))) {
				account.registered = false;
			}
			// realm, regUri, allowContactRewrite and sipInstance are kept but nothing here reads
			// them. registerOnAdd is ignored, so the account stays unregistered until
			// registerAccount, where pjsua with register_on_acc_add sends REGISTER as soon as the
			// account is added.
			account.from = from;
			account.idUri = idUri;
			account.realm = realm;
			account.authUser = authUser;
			account.password = password;
			account.regUri = regUri;
			account.user = user;
			account.host = host;
			account.allowContactRewrite = allowContactRewrite;
			account.mwi = mwi;
			account.sipInstance = sipInstance;
			post(new Callback() {
				@Override
				public void call(PJSIPListener listener) {
					listener.onAccountSet();
				}
			});
			return account.id;
		}
	}

	public static int[] getAccounts() {
		synchronized (sLock) {
			int[] ids = new int[sAccounts.size()];
			int i = 0;
			for (Integer id : sAccounts.keySet()) {
				ids[i++] = id;
			}
			return ids;
		}
	}

	public static int removeAccount(int accountId) {
		synchronized (sLock) {
			Account account = sAccounts.remove(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			for (Call call : new ArrayList<>(sCalls.values())) {
				if (call.accountId == accountId) {
					hangup(call);
				}
			}
			return PJ_SUCCESS;
		}
	}

	/**
	 * Registers on the stand-in's registrar: a user, a password and a server are needed, as a registrar would check
	 * them. The result arrives through onRregState.
	 */
	public static int registerAccount(int accountId) {
		synchronized (sLock) {
			final Account account = sAccounts.get(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			register(account);
			return PJ_SUCCESS;
		}
	}

	public static int unregisterAccount2(int accountId) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			// No onRregState follows, where pjsua reports the unregistration's response through
			// its registration callback; watchers of this account are not notified either.
			account.registered = false;
			return PJ_SUCCESS;
		}
	}

	/**
	 * The transport is restarted; a registered account registers again.
	 */
	public static void networkChanged(int accountId) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (account != null && account.registered) {
				register(account);
			}
		}
	}

	private static void register(final Account account) {
		final int status;
		final String info;
		// The registrar is judged by the host of idUri; regUri and realm play no part, unlike
		// pjsua, which sends REGISTER to the registrar URI.
		if (isEmpty(account.host)) {
			status = 502;
			info = "Bad Gateway (no SIP server)";
		} else if (isEmpty(account.user) || isEmpty(account.password)) {
			status = 401;
			info = "Unauthorized";
		} else {
			status = 200;
			info = "OK";
		}
		account.registered = status == 200;
		final int accountId = account.id;
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onRregState(accountId, status, info);
			}
		});
		if (!account.registered) {
			return;
		}
		if (account.mwi) {
			// The stand-in keeps no voicemail box, so the summary says none are waiting.
			post(new Callback() {
				@Override
				public void call(PJSIPListener listener) {
					listener.onMWI(accountId, "Messages-Waiting: no\r\nVoice-Message: 0/0\r\n");
				}
			});
		}
		Iterator<PendingMessage> it = sPendingMessages.iterator();
		while (it.hasNext()) {
			final PendingMessage message = it.next();
			if (sameUser(userOf(message.to), account.user)) {
				it.remove();
				if (message.fromServer && account != deviceAccount()) {
					continue;
				}
				postPager(message);
			}
		}
		notifyWatchers(account);
	}

	// ------------------------------------------------------------------ calls

	public static int makeCall(int accountId, String uri, boolean withVideo, boolean hidden) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			// hidden is ignored; the call goes out with account.from as its local URI in every
			// case.
			if (!sStarted || account == null || isEmpty(userOf(uri))) {
				return -1;
			}
			return startCall(account, uri, withVideo, null).id;
		}
	}

	/**
	 * A call that replaces a parked one; the Replaces header is kept on the call.
	 */
	public static int makeCallToParking(int accountId, String uri, boolean withVideo, String replaceHeader) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (!sStarted || account == null || isEmpty(userOf(uri))) {
				return -1;
			}
			return startCall(account, uri, withVideo, replaceHeader).id;
		}
	}

	private static Call startCall(Account account, String uri, boolean withVideo, String replaces) {
		final Call call = new Call(sNextCallId++, account.id, false, uri, account.from, withVideo);
		call.replaces = replaces;
		sCalls.put(call.id, call);
		setState(call, STATE_CALLING, 0, "");
		if (!account.registered) {
			end(call, 403, "Forbidden");
			return call;
		}
		Account callee = registeredAccount(userOf(uri));
		if (callee == account) {
			end(call, 486, "Busy Here");
			return call;
		}
		if (callee != null) {
			final Call leg = new Call(sNextCallId++, callee.id, true, account.from, callee.from, withVideo);
			leg.peer = call;
			call.peer = leg;
			sCalls.put(leg.id, leg);
			leg.state = STATE_INCOMING;
			final String from = account.from;
			final boolean video = withVideo;
			post(new Callback() {
				@Override
				public void call(PJSIPListener listener) {
					listener.onIncomingCall(leg.id, from, video);
				}
			});
		}
		schedule(new Runnable() {
			@Override
			public void run() {
				if (call.state == STATE_CALLING) {
					setState(call, STATE_EARLY, 180, "Ringing");
					if (call.peer != null && call.peer.state == STATE_INCOMING) {
						setState(call.peer, STATE_EARLY, 180, "Ringing");
					}
				}
			}
		}, RING_DELAY_MS);
		if (callee == null) {
			// the far end is played by the stand-in: it answers after ringing, with video if it was offered
			schedule(new Runnable() {
				@Override
				public void run() {
					if (call.state == STATE_EARLY) {
						connect(call);
					}
				}
			}, ANSWER_DELAY_MS);
		}
		return call;
	}

	/**
	 * 180/183 rings, 2xx answers, anything from 300 on rejects the incoming call.
	 */
	public static int answerCall(int callId, int sipCode, boolean withVideo) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			if (call == null || !call.incoming || call.state >= STATE_CONNECTING) {
				return PJ_EINVALIDOP;
			}
			if (sipCode < 200) {
				setState(call, STATE_EARLY, sipCode, sipCode == 180 ? "Ringing" : "Session Progress");
				if (call.peer != null && call.peer.state < STATE_EARLY) {
					setState(call.peer, STATE_EARLY, sipCode, "Ringing");
				}
			} else if (sipCode < 300) {
				call.video = withVideo;
				connect(call);
				if (call.peer != null) {
					connect(call.peer);
				}
			} else if (sipCode < 700) {
				String reason = reasonOf(sipCode);
				Call peer = call.peer;
				end(call, sipCode, reason);
				if (peer != null) {
					end(peer, sipCode, reason);
				}
			} else {
				return PJ_EINVAL;
			}
			return PJ_SUCCESS;
		}
	}

	public static int hangupCall(int callId) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			if (call == null || call.state == STATE_DISCONNECTED) {
				return PJ_EINVALIDOP;
			}
			hangup(call);
			return PJ_SUCCESS;
		}
	}

	private static void hangup(Call call) {
		int code;
		if (call.state >= STATE_CONFIRMED) {
			code = 200;
		} else if (call.incoming) {
			code = 603;
		} else {
			code = 487;
		}
		String reason = code == 200 ? "Normal call clearing" : reasonOf(code);
		Call peer = call.peer;
		end(call, code, reason);
		if (peer != null) {
			end(peer, code, reason);
		}
	}

	/**
	 * A dump of the call, as pjsua_call_dump gives it.
	 */
	public static String getCallInfo(int callId) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			if (call == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Call ").append(call.id).append(call.incoming ? " from " : " to ").append(call.remoteUri)
					.append(", account ").append(call.accountId)
					.append(", state ").append(call.state).append(" (last status ").append(call.lastStatus).append(")")
					.append(", audio ").append(call.mediaState()).append(", video ").append(call.video ? 1 : 0)
					.append(", hold ").append(call.localHold ? 1 : 0)
					.append(", re-INVITEs ").append(call.reinvites)
					.append(", conference ").append(call.inConference ? 1 : 0);
			if (call.dtmf.length() > 0) {
				sb.append(", DTMF ").append(call.dtmf).append(" (mode ").append(call.lastDtmfMode).append(")");
			}
			if (call.transferTarget != null) {
				sb.append(", transferred to ").append(call.transferTarget);
			}
			if (call.replaces != null) {
				sb.append(", replaces ").append(call.replaces);
			}
			if (call.infos > 0) {
				sb.append(", INFO sent ").append(call.infos);
			}
			return sb.toString();
		}
	}

	public static int dialDTMF(int callId, String tones, int mode) {
		synchronized (sLock) {
			Call call = confirmedCall(callId);
			if (call == null || isEmpty(tones)) {
				return PJ_EINVALIDOP;
			}
			call.dtmf.append(tones);
			call.lastDtmfMode = mode;
			return PJ_SUCCESS;
		}
	}

	/**
	 * Puts the call on hold or takes it off; both legs learn the new media state.
	 */
	public static int setCallHold(int callId, boolean hold) {
		synchronized (sLock) {
			Call call = confirmedCall(callId);
			if (call == null) {
				return PJ_EINVALIDOP;
			}
			call.localHold = hold;
			call.reinvites++;
			reportMedia(call);
			if (call.peer != null) {
				reportMedia(call.peer);
			}
			return PJ_SUCCESS;
		}
	}

	/**
	 * Sends a re-INVITE with the call's current media; both legs learn the renegotiated media state.
	 */
	public static int setCallReInvite(int callId) {
		synchronized (sLock) {
			Call call = confirmedCall(callId);
			if (call == null) {
				return PJ_EINVALIDOP;
			}
			call.reinvites++;
			reportMedia(call);
			if (call.peer != null) {
				reportMedia(call.peer);
			}
			return PJ_SUCCESS;
		}
	}

	public static void addToConference(int callId) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			if (call != null) {
				call.inConference = true;
			}
		}
	}

	public static void removeFromConference(int callId) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			if (call != null) {
				call.inConference = false;
			}
		}
	}

	/**
	 * Blind transfer (REFER): the far end accepts it and the call stays up, with its transfer target, until it is hung
	 * up.
	 */
	public static int transferCall(int callId, String uri) {
		synchronized (sLock) {
			Call call = confirmedCall(callId);
			if (call == null || isEmpty(userOf(uri))) {
				return PJ_EINVALIDOP;
			}
			call.transferTarget = uri;
			return PJ_SUCCESS;
		}
	}

	/**
	 * Attended transfer: the far end of the first call is referred to the far end of the second one.
	 */
	public static int transferCalls(int fromCallId, int toCallId) {
		synchronized (sLock) {
			Call from = confirmedCall(fromCallId);
			Call to = confirmedCall(toCallId);
			if (from == null || to == null || from == to) {
				return PJ_EINVALIDOP;
			}
			from.transferTarget = to.remoteUri;
			return PJ_SUCCESS;
		}
	}

	private static Call confirmedCall(int callId) {
		Call call = sCalls.get(callId);
		return call != null && call.state == STATE_CONFIRMED ? call : null;
	}

	private static void connect(final Call call) {
		if (call.state >= STATE_CONNECTING) {
			return;
		}
		setState(call, STATE_CONNECTING, 200, "OK");
		final int callId = call.id;
		final int remoteVideo = call.remoteVideo() ? 1 : 0;
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onCallVideoMediaState(callId, remoteVideo);
			}
		});
		reportMedia(call);
		call.confirmedAt = System.currentTimeMillis();
		setState(call, STATE_CONFIRMED, 200, "OK");
	}

	private static void reportMedia(Call call) {
		final int callId = call.id;
		final int media = call.mediaState();
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onCallAudioMediaState(callId, media);
			}
		});
	}

	private static void end(Call call, int code, String reason) {
		if (call.state == STATE_DISCONNECTED) {
			return;
		}
		setState(call, STATE_DISCONNECTED, code, reason);
		sCalls.remove(call.id);
		if (!call.incoming) {
			// the provider's server archives the call; 0 seconds is one that was never answered, so an answered one
			// counts at least a second
			WebApiServer.recordCall(userOf(call.localUri), userOf(call.remoteUri),
					call.confirmedAt > 0 ? Math.max(1, (int) ((System.currentTimeMillis() - call.confirmedAt) / 1000)) : 0);
		}
		if (call.peer != null) {
			call.peer.peer = null;
			call.peer = null;
		}
	}

	private static void setState(Call call, final int state, final int status, final String info) {
		call.state = state;
		call.lastStatus = status;
		final int callId = call.id;
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onCallState(callId, state, status, info);
			}
		});
	}

	// ------------------------------------------------------------------ messages

	/**
	 * Sends a SIP MESSAGE. Its status comes back through onPagerStatus with confId: 200 when the user is registered
	 * here (and the message arrives through onPager), 202 when it is kept until that user registers.
	 */
	public static int sendSMS(int accountId, String body, String toUri, String fromUri, String mimeType,
			String userAgent, final String confId) {
		synchronized (sLock) {
			// userAgent is ignored; no header carries it.
			Account account = sAccounts.get(accountId);
			if (!sStarted || account == null) {
				return PJ_ENOTFOUND;
			}
			if (isEmpty(userOf(toUri))) {
				return PJ_EINVAL;
			}
			final String to = toUri;
			final int status;
			if (!account.registered) {
				status = 403;
			} else {
				PendingMessage message = new PendingMessage(fromUri != null ? fromUri : account.from, to, body,
						mimeType != null ? mimeType : "text/plain");
				// the provider's server archives the message for both sides' histories
				WebApiServer.recordMessage(account.user, userOf(toUri), body, confId);
				if (registeredAccount(userOf(toUri)) != null) {
					status = 200;
					postPager(message);
				} else {
					status = 202;
					sPendingMessages.add(message);
				}
			}
			// The status comes back after a network round trip, never before sendSMS has returned to its caller.
			schedule(new Runnable() {
				@Override
				public void run() {
					post(new Callback() {
						@Override
						public void call(PJSIPListener listener) {
							listener.onPagerStatus(to, confId, status);
						}
					});
				}
			}, PAGER_STATUS_DELAY_MS);
			return PJ_SUCCESS;
		}
	}

	/**
	 * A MESSAGE the provider's server sends on its own, as the group chat server tells each member of a change (the web
	 * API stand-in calls this): from the acting user under the display name, on the SIP server's domain, to the user's
	 * account when it is registered here, else kept until that user registers. It goes through the worker, so a caller
	 * holding the web API's lock never waits for this stack's.
	 */
	public static void deliverFromServer(final String fromUser, final String displayName, final String toUser,
			final String body) {
		schedule(new Runnable() {
			@Override
			public void run() {
				Account target = accountOf(toUser);
				if (target != null && target != deviceAccount()) {
					return; // the far side a test plays on this stack takes it, unheard by the device's listener
				}
				Account any = target != null ? target : defaultAccount();
				String host = any != null ? "@" + any.host : "";
				PendingMessage notice = new PendingMessage("\"" + displayName + "\" <sip:" + fromUser + host + ">",
						"sip:" + toUser + host, body, "text/plain");
				notice.fromServer = true;
				if (target != null && target.registered) {
					postPager(notice);
				} else {
					sPendingMessages.add(notice);
				}
			}
		}, 0);
	}

	/**
	 * Sends an INFO in the call callId, or out of dialog when there is no such call; the other side gets it through
	 * onInfoCallback when it is an account on this stand-in.
	 */
	public static int sendInfo(int accountId, final String body, String toUri, final String fromUri, String contentType,
			String callId) {
		synchronized (sLock) {
			// contentType is ignored; onInfoCallback gets only fromUri and the body.
			Account account = sAccounts.get(accountId);
			if (!sStarted || account == null) {
				return PJ_ENOTFOUND;
			}
			Call call = null;
			try {
				call = sCalls.get(Integer.parseInt(callId));
			} catch (NumberFormatException e) {
				// no call id: the INFO goes out of dialog
			}
			boolean local;
			if (call != null) {
				call.infos++;
				local = call.peer != null;
			} else {
				local = registeredAccount(userOf(toUri)) != null;
			}
			if (local) {
				post(new Callback() {
					@Override
					public void call(PJSIPListener listener) {
						listener.onInfoCallback(fromUri, body);
					}
				});
			}
			return PJ_SUCCESS;
		}
	}

	// ------------------------------------------------------------------ presence

	public static int publishMyPresence(int accountId, int status, String text) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			account.presenceStatus = status;
			account.presenceText = text != null ? text : "";
			notifyWatchers(account);
			return PJ_SUCCESS;
		}
	}

	/**
	 * Subscribes (or unsubscribes) the default account to a user's presence. A user registered here asks its account
	 * to authorize the watcher first, and then notifies at once and on every publish.
	 */
	public static int subscribeForPresence(final String uri, boolean subscribe) {
		synchronized (sLock) {
			final String user = userOf(uri);
			if (isEmpty(user)) {
				return PJ_EINVAL;
			}
			Iterator<Subscription> it = sSubscriptions.iterator();
			while (it.hasNext()) {
				if (it.next().uri.equals(uri)) {
					it.remove();
				}
			}
			if (!subscribe) {
				post(new Callback() {
					@Override
					public void call(PJSIPListener listener) {
						listener.onPresence(uri, PRESENCE_OFFLINE, "");
					}
				});
				return PJ_SUCCESS;
			}
			Subscription subscription = new Subscription(uri, user);
			sSubscriptions.add(subscription);
			Account watched = accountOf(user);
			Account watcher = defaultAccount();
			if (watched != null && watcher != null) {
				Boolean authorized = watched.watchers.get(watcher.user.toLowerCase(Locale.US));
				if (authorized == null) {
					final String watcherUri = watcher.from;
					post(new Callback() {
						@Override
						public void call(PJSIPListener listener) {
							listener.onPresenceSubscriptionRequest(watcherUri);
						}
					});
				} else {
					notify(subscription, watched, authorized);
				}
			}
			return PJ_SUCCESS;
		}
	}

	/**
	 * The account's answer to a watcher's subscription; confId names the watcher ("<sip:user@host>").
	 */
	public static int sendPresenceSubscribeRequestResponse(int accountId, String confId, boolean authorize) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			String watcher = userOf(confId);
			if (account == null || isEmpty(watcher)) {
				return PJ_ENOTFOUND;
			}
			account.watchers.put(watcher.toLowerCase(Locale.US), authorize);
			for (Subscription subscription : sSubscriptions) {
				if (sameUser(subscription.user, account.user)) {
					notify(subscription, account, authorize);
				}
			}
			return PJ_SUCCESS;
		}
	}

	public static int rlmiSubscribeToList(int accountId, String listUri) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			// Only recorded: no SUBSCRIBE goes out and no onRlmiNotifyCallback follows.
			account.rlmiLists.add(listUri);
			return PJ_SUCCESS;
		}
	}

	public static int rlmiUnsubscribeFromList(int accountId, String listUri) {
		synchronized (sLock) {
			Account account = sAccounts.get(accountId);
			if (account == null) {
				return PJ_ENOTFOUND;
			}
			if (listUri == null) {
				account.rlmiLists.clear();
			} else {
				account.rlmiLists.remove(listUri);
			}
			return PJ_SUCCESS;
		}
	}

	private static void notifyWatchers(Account account) {
		Account watcher = defaultAccount();
		Boolean authorized = watcher != null ? account.watchers.get(watcher.user.toLowerCase(Locale.US)) : null;
		if (authorized == null || !authorized) {
			return;
		}
		for (Subscription subscription : sSubscriptions) {
			if (sameUser(subscription.user, account.user)) {
				notify(subscription, account, true);
			}
		}
	}

	private static void notify(Subscription subscription, Account account, boolean authorized) {
		final String uri = subscription.uri;
		final int status = authorized ? account.effectivePresence() : PRESENCE_OFFLINE;
		final String text = authorized ? account.presenceText : "";
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onPresence(uri, status, text);
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	private static Account registeredAccount(String user) {
		Account account = accountOf(user);
		return account != null && account.registered ? account : null;
	}

	private static Account accountOf(String user) {
		for (Account account : sAccounts.values()) {
			if (sameUser(account.user, user)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The device's own account, which the listener hears server notices for: the first one made after init, as the app
	 * makes its account when it starts and a test adds the far side's after it.
	 */
	private static Account deviceAccount() {
		return sAccounts.isEmpty() ? null : sAccounts.values().iterator().next();
	}

	/** The account subscriptions are made for: the first registered one, as pjsua's default account. */
	private static Account defaultAccount() {
		for (Account account : sAccounts.values()) {
			if (account.registered) {
				return account;
			}
		}
		return null;
	}

	/** The user part of "Name" <sip:user@host:port;params>, sip:user@host or user. */
	static String userOf(String uri) {
		String address = address(uri);
		int at = address.indexOf('@');
		String user = at >= 0 ? address.substring(0, at) : address;
		int semicolon = user.indexOf(';');
		return semicolon >= 0 ? user.substring(0, semicolon) : user;
	}

	/** The host part, without port and parameters; "" when there is none. */
	static String hostOf(String uri) {
		String address = address(uri);
		int at = address.indexOf('@');
		if (at < 0) {
			return "";
		}
		String host = address.substring(at + 1);
		int end = host.length();
		for (char c : new char[] {':', ';', '?'}) {
			int i = host.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return host.substring(0, end);
	}

	private static String address(String uri) {
		if (uri == null) {
			return "";
		}
		String address = uri.trim();
		int open = address.indexOf('<');
		if (open >= 0) {
			int close = address.indexOf('>', open);
			address = close > open ? address.substring(open + 1, close) : address.substring(open + 1);
		}
		int colon = address.indexOf(':');
		if (colon >= 0 && address.substring(0, colon).matches("(?i)sips?|tel")) {
			address = address.substring(colon + 1);
		}
		return address.trim();
	}

	private static boolean sameUser(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String reasonOf(int code) {
		switch (code) {
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 480:
			return "Temporarily Unavailable";
		case 486:
			return "Busy Here";
		case 487:
			return "Request Terminated";
		case 603:
			return "Decline";
		default:
			return "Status " + code;
		}
	}

	/** The MESSAGE reaches the listener, as the stack hands an incoming one to its account. */
	private static void postPager(final PendingMessage message) {
		post(new Callback() {
			@Override
			public void call(PJSIPListener listener) {
				listener.onPager(message.from, message.to, message.body, message.mime);
			}
		});
	}

	private static void post(final Callback callback) {
		ScheduledExecutorService worker = sWorker;
		if (worker == null) {
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				PJSIPListener listener = sListener;
				if (listener != null) {
					callback.call(listener);
				}
			}
		});
	}

	private static void schedule(final Runnable task, long delayMs) {
		ScheduledExecutorService worker = sWorker;
		if (worker == null) {
			return;
		}
		worker.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (sLock) {
					task.run();
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}
}
