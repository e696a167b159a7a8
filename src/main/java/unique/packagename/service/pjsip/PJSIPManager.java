/*
 * Wraps a native SIP stack behind static methods for account registration, calls, messages,
 * presence and resource lists. init applies settings-driven NAT, user-agent and media-security
 * configuration, then starts the stack. createOrModifyAccount caches the account fields and id
 * that later calls reuse. The nested listener turns stack callbacks into in-app broadcasts,
 * incoming-call activities and parsed, stored events. Outgoing messages are kept in a confId-keyed
 * pending map until their delivery status arrives. Calls into the wrapper are serialized on one
 * lock, while sIsInited and the account id gate most methods.
 */
package unique.packagename.service.pjsip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

/**
 * Static-only facade. sIsInited is set only after a successful init and cleared at the start of
 * release; most public methods return early, or return -1 or "", while it is false.
 */
public class PJSIPManager {
    /**
     * Private so the class is never instantiated; all state is static.
     */
    private PJSIPManager() {
        //
    }

    //-------------------------------------------------------------------------

    static final class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {
        /**
         * Private, but init can still create the one listener it registers, because the class is
         * nested.
         */
        private PJSIPListenerImpl() {
            //
        }

        /**
         * Every status except 406 is stored for getRegistrationStatus and broadcast with its info
         * text to the app's own package. A 406 does neither: the status field keeps its old value.
         */
        @Override
        public final void onRregState(int accountId, int status, String statusInfo) {
            // 406 means the account is no longer accepted: remove it and restart
            if (status != 406) {
                sRegistrationStatus = status;
                Intent intent = new Intent(
                        "com.dalromex.whizxpress.REGSTATE_CHANGED");
                intent.putExtra("EXTRA_REGSTATE", status);
                intent.putExtra("EXTRA_REGSTATE_INFO", statusInfo);
                broadcastIntent(intent);

            } else {
                // Set before deleteAppAccount, because that path ends in exitApp once the account
                // is gone.
                VippieApplication.setRestartOnExit(true);
                deleteAppAccount();
            }
        }

        /**
         * Removes the device account asynchronously. The callback clears app data and calls this
         * method again, so once the account no longer exists the next pass reaches exitApp.
         */
        private void deleteAppAccount() {
            AccountManager am = AccountManager.get(sContext);
            Account account = Authenticator.getAccount(sContext);
            if (account != null) {
                // Contact sync for the account is cancelled before removal, so no sync is left
                // running against it.
                ContentResolver.cancelSync(account, "com.android.contacts");
                am.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> future) {
                        VippieApplication.clearData(sContext);
                        deleteAppAccount();
                    }
                }, null);
            } else {
                VippieApplication.exitApp();
            }
        }

        /**
         * Runs on a stack callback and starts the call screen directly. sContext must already be
         * set through setContext, because it is used here without a null check.
         */
        @Override
        public final void onIncomingCall(int callId, String from, boolean withVideo) {
            Intent intent;
            final SipUri uri = SipUri.parse(from);
            // A caller whose user part starts with "88881" gets the group-chat call intent. Every
            // other caller opens the regular call activity class.
            if ( uri.getUser().startsWith("88881") ) {
                intent = CallGroupChatActivity.newIncomingGroupChatCall(sContext, uri);
            } else {
                intent = new Intent(sContext, CallActivity.getClassInstance());
            }
            // NEW_TASK is needed to start an activity from a non-Activity context. CLEAR_TOP
            // reuses an existing instance of the target activity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("EXTRA_CALL_ID", callId);
            Boolean isExternal = uri.isExternal();
            String displayName = uri.getDisplayName();
            String normalizedNumber = uri.getNormalizedNumber();
            String user = uri.getUser();
            intent.putExtra("EXTRA_CALL_HOST", uri.getHost());
            intent.putExtra("EXTRA_CALL_EXTERNAL", isExternal);
            intent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
            intent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
            intent.putExtra("EXTRA_CALL_USER", user);
            intent.putExtra("EXTRA_CALL_TYPE", 0);
            intent.putExtra("EXTRA_CALL_VIDEO", withVideo);

            // The contact is looked up by the same external flag the URI reports. The extra is
            // attached only on a match, so the call screen must cope without it.
            Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(new SipFormattedUri(uri, uri.isExternal()));
            if (contact != null) {
                intent.putExtra("contact", contact);
            }

            sContext.startActivity(intent);
        }

        /**
         * Pure relay: no call state is kept here, and receivers track calls by EXTRA_CALL_ID.
         */
        @Override
        public final void onCallState(int callId, int state, int status, String statusInfo) {
            Intent intent = new Intent("com.dalromex.whizxpress.CALLSTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_CALLSTATE", state);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
            broadcastIntent(intent);
        }

        /**
         * Commands take priority over events. The first command whose matchTo accepts the body
         * handles it, and the body is then not parsed as an event.
         */
        @Override
        public final void onPager(String from, String to, String body, String info) {
            for (ICommand command : CommandProvider.getCommandList()) {
                if (command.matchTo(body)) {
                    command.processCommand(sContext, from, body);
                    return;
                }
            }

            parseEventData(from, body);
        }

        /**
         * Tries the registered factory parsers in list order and uses only the first one whose
         * parser accepts the body. Every path that matches ends with break or return, so the loop
         * body completes at most once per match. If that parser leaves a sub-body, the first
         * matching sub-parser refines the data. Eligible data then passes through every processor,
         * in list order, before it is saved.
         */
        protected final void parseEventData(String from, String body) {
            EventData data = null;
            IEventFactory factoryParser = null;
            int factoryParserIndex = 0;
            for (;;) {
                // The size is re-read on every pass. An index past the end leaves data null, so
                // nothing is processed or saved.
                if (factoryParserIndex >= EventFactoryProvider.getSipFactoryParsers().size()) {
                    break;
                }

                factoryParser = (IEventFactory) EventFactoryProvider.getSipFactoryParsers().get(factoryParserIndex);
                ISipMessageEventParser sipMessageParser = factoryParser.getParser();
                if ( !sipMessageParser.matchBodyTo(body, false) ) {
                    ++factoryParserIndex;
                    continue;
                }

                SipUri source = SipUri.parse(from);
                data = factoryParser.newData();
                // A factory that yields no data stops the whole parse. The remaining factories are
                // not tried.
                if (data == null) {
                    return;
                }
                // Receive time, incoming direction and the new flag are set before parseBody runs.
                data.setTimestamp(new Date().getTime());
                data.setDirection(1);
                data.setIsNew(true);

                // parseBody fills data and returns any remaining part of the body. A null or empty
                // remainder means the outer parse is complete.
                String subBody = sipMessageParser.parseBody(data, body, source, false);
                if (!TextUtils.isEmpty(subBody)) {
                    IEventFactory subFactoryParser = null;
                    ISipMessageEventParser subSipMessageParser = null;

                    boolean doSubParse = false;
                    Iterator<IEventFactory> subFactoryParsers = EventFactoryProvider.getSipFactorySubParsers().iterator();
                    while (subFactoryParsers.hasNext()) {
                        subFactoryParser = subFactoryParsers.next();
                        subSipMessageParser = subFactoryParser.getParser();
                        if ( subSipMessageParser.matchBodyTo(subBody, false) ) {
                            doSubParse = true;
                            break;
                        }
                    }

                    // When no sub-parser accepts the remainder, the outer data is kept as is and
                    // can still be saved.
                    if (!doSubParse) {
                        break;
                    } else {
                        // The sub-factory builds new data from the outer data, and its parser gets
                        // no source URI. factoryParser still refers to the outer factory, and that
                        // is the one saveOrUpdateEventData receives.
                        data = subFactoryParser.newData(data);
                        subSipMessageParser.parseBody(data, subBody, null, false);
                    }
                }

                break;
            }

            // data is null when no factory matched. Processors see the data before it is saved,
            // not after.
            if (data != null && data.isEligibleToSave()) {
                for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
                    processor.process(sContext, data);
                }
                saveOrUpdateEventData(factoryParser, data);
            }
        }

        /**
         * With a confId, saved events with the same confId are updated in place. If there are
         * none, only incoming data is saved. With no confId, the data itself is not saved here;
         * only the four event and notification services are started.
         */
        private void saveOrUpdateEventData(IEventFactory factoryParser, EventData data) {
            if (factoryParser == null || data == null) {
                return;
            }

            String confId = data.getConfId();

            if (!TextUtils.isEmpty(confId)) {
                List<EventData> alreadySavedMatch = factoryParser.findMatched(sContext.getContentResolver(), data);
                if (alreadySavedMatch != null && !alreadySavedMatch.isEmpty()) {
                    // Several matches are all updated, and the count is logged as an error.
                    if (alreadySavedMatch.size() > 1) {
                        Log.e("PJSIPManager found " + alreadySavedMatch.size() + " events with the same confId:" + confId + ". Please report this and fixme me!!");
                    }

                    for (EventData savedMatch : alreadySavedMatch) {
                        savedMatch.update(data);
                        savedMatch.saveForProcessing(sContext);
                    }
                } else {
                    if (data.isIncoming()) {
                        data.saveForProcessing(sContext);
                    } else {
                        Log.d("PJSIPManager ignore event:" + data);
                    }
                }

            } else {
                EventsService.startService(sContext);
                EventsServiceForTextMessage.startService(sContext);
                NotificationService.startService(sContext);
                EventsSyncService.startService(sContext);
            }
        }

        /**
         * sipCode is the SIP response code for a sent MESSAGE, and messageId is the confId that
         * sendMessage used as the map key.
         */
        @Override
        public final void onPagerStatus(final String to, String messageId, int sipCode) {
            // A 408 timeout triggers networkChanged to restart the transport. The pending entry
            // below is still resolved.
            if (sipCode == 408) {
                Log.d("onPagerStatus 408 restarting transport");
                PJSIPManager.networkChanged();
            }

            // remove, not get, so each pending message gets its confirmation dispatched at most
            // once. After release has cleared the map, late statuses land in the not-found branch.
            EventData eventData = sEventPendingTransactionMap.remove(messageId);
            if (eventData != null) {
                IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
                if (eventFactory != null) {

                    IEventFactory.Status status;

                    // Any 2xx counts as delivered: for example 200 or 202 gives OK, while 404 or
                    // 408 gives FAILED.
                    if (sipCode >= 200 && sipCode < 300) {
                        status = IEventFactory.Status.OK;
                    } else {
                        status = IEventFactory.Status.FAILED;
                    }

                    eventFactory.dispatchEventConf(sContext, eventData, status, sipCode);
                }

            } else {
                Log.e("onPagerStatus not found pending transaction for confId:" + messageId);
            }
        }

        /**
         * The audio media state is forwarded unchanged. This and the broadcast callbacks after it
         * keep no state; they only reach receivers in this app's package.
         */
        @Override
        public final void onCallAudioMediaState(int callId, int audioMediaState) {
            Intent intent = new Intent("com.dalromex.whizxpress.MEDIASTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaState);
            broadcastIntent(intent);
        }

        public final void onCallVideoMediaState(int callId, int isVideoCallRequested) {
            Intent intent = new Intent("com.dalromex.whizxpress.VIDEOMODE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", callId);
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoCallRequested);
            broadcastIntent(intent);
        }

        public final void onCallRemoteVideoOfferCallback(int callId) {
            Intent intent = new Intent("com.dalromex.whizxpress.INTENT_REMOTE_VIDEO_OFFER");
            intent.putExtra("EXTRA_CALL_ID", callId);
            broadcastIntent(intent);
        }

        /**
         * The accountId is dropped; receivers get only the message-waiting body.
         */
        public final void onMWI(int accountId, String messageBody) {
            Intent intent = new Intent("com.dalromex.whizxpress.MWI");
            intent.putExtra("EXTRA_MESSAGE_BODY", messageBody);
            broadcastIntent(intent);
        }

        public final void onPresence(String uri, int status, String statusInfo) {
            Intent intent = new Intent("com.dalromex.whizxpress.SIP_PRESENCE");
            intent.putExtra("EXTRA_URI", uri);
            intent.putExtra("EXTRA_STATUS", status);
            intent.putExtra("EXTRA_STATUS_INFO", statusInfo);
            broadcastIntent(intent);
        }

        @Override
        public final void onPresenceSubscriptionRequest(String uri) {
            Intent intent = new Intent("com.dalromex.whizxpress.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            intent.putExtra("EXTRA_URI", uri);
            broadcastIntent(intent);
        }

        public final void onRlmiNotifyCallback(String contentType, String content) {
            Intent intent = new Intent("com.dalromex.whizxpress.SIP_PRESENCE_NOTIFY");
            intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
            intent.putExtra("EXTRA_CONTENT", content);
            broadcastIntent(intent);
        }

        /**
         * Only the sender is logged. The XML body goes to receivers in the intent.
         */
        @Override
        public final void onInfoCallback(String from, String xml) {
            Log.d("PJSIPManager info from:" + from);
            Intent intent = new Intent("com.dalromex.whizxpress.SIP_INFO_MSG");
            intent.putExtra("EXTRA_URI", from);
            intent.putExtra("EXTRA_SIP_INFO_BODY", xml);
            broadcastIntent(intent);
        }

        @Override
        public final void onAccountSet() {
            Log.d("PJSIPManager Account set");
            Intent intent = new Intent("com.dalromex.whizxpress.SIP_ACOUNTS_MSG");
            broadcastIntent(intent);
        }
    }

    //-------------------------------------------------------------------------

    private static int sAccountId = -1;

    //-------------------------------------------------------------------------

    private static final Object sLock = new Object();
    /**
     * Written only by init (true) and release (false). Guard checks read it outside sLock.
     */
    private static boolean sIsInited;
    /**
     * Transport mode from settings, captured by init. addTransportTag reads it every time a URI is
     * built.
     */
    private static int sTransport;
    /**
     * The server, port, user and name fields are cached by the private createOrModifyAccount.
     * getMyURI rebuilds the local URI from them, so they are null or 0 until an account has been
     * created.
     */
    private static String sServer;
    private static int sPort;
    private static String sUserName;
    private static String sAuthUserName;
    private static String sDisplayName;
    /**
     * Reset to -1 whenever the account is created or modified, then overwritten by each
     * registration callback other than a 406.
     */
    private static int sRegistrationStatus;
    /**
     * Must be set through setContext before callbacks arrive and before init selects ZRTP.
     * broadcastIntent skips null, but the activity and account paths use it directly.
     */
    protected static Context sContext;

    /**
     * Outgoing messages awaiting a status, keyed by confId. Filled by sendMessage on a zero
     * status, drained by onPagerStatus, and cleared by release.
     */
    private static final HashMap<String, EventData> sEventPendingTransactionMap = new HashMap<String, EventData>();

    //-------------------------------------------------------------------------
    // init/release

    public static boolean isCreatedAccount() {
        // True once the wrapper has returned a non-negative account id. Message sending checks
        // this instead of sIsInited.
        return sAccountId >= 0;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Returns the wrapper's result code unchanged and throws nothing, unlike init.
     */
    public static int create() {
        int result = PJSIPWrapper.create();
        return result;
    }

    /**
     * Order: read settings, register push if enabled, set the listener, apply configuration, init
     * the stack, then run main. The flag is set only after both return 0. On failure it stays
     * false, but the listener remains installed.
     */
    public static void init(Context context) throws PJSIPException {
        AndroidSettings settings = VippieApplication.getSettings();
        int transportMode = settings.getTransport();

        Log.v("SipService: Transport mode: " + Settings.Transport.getText(transportMode));
        sTransport = transportMode;

        boolean presencePublishingEnabled = settings.isSipPresencePublishEnabled();
        boolean isPushRunning = settings.isPushNotificationEnabled();

        if (isPushRunning) {
            VippieApplication.registerPushNotificationService();
        }

        String srvRecordDomain = null;
        Log.d(
            "PJSIPManager.init: transport=" + Settings.Transport.getText(transportMode) +
            " ,srvRecordsDomain=" + srvRecordDomain
        );

        synchronized (sLock) {
            // The listener is installed before PJSIPWrapper.init, inside the lock, so it is in
            // place for any callback raised during init or main.
            PJSIPWrapper.setListener(new PJSIPListenerImpl());
            // The configuration setters run before PJSIPWrapper.init. Setters that take sLock
            // themselves can do so here, because Java monitors are reentrant.
            initPjSipConfig(settings);
            int resultCode = PJSIPWrapper.init(
                context,
                transportMode,
                srvRecordDomain,
                presencePublishingEnabled,
                isPushRunning,
                true
            );
            if (resultCode != 0) {
                throw new PJSIPException("PJSIPWrapper.init: " + resultCode);
            }

            resultCode = PJSIPWrapper.main();
            if (resultCode != 0) {
                throw new PJSIPException("PJSIPWrapper.main(): " + resultCode);
            }

            sIsInited = true;
        }
    }

    /**
     * NAT traversal first, then the user agent, then media encryption.
     */
    private static void initPjSipConfig(AndroidSettings settings) {
        setNatTraversal(settings);
        setUserAgent();
        setTransportStreamEncription(settings);
    }

    /**
     * Shared with reloadNatTraversal, which reapplies only these four settings.
     */
    private static void setNatTraversal(AndroidSettings settings) {
        //outbound proxy
        setOutboundProxy(settings);

        //stun settings
        setStunServer(settings);

        //ice
        setIceEnabled(settings);

        //turn settings
        setTurnServer(settings);
    }

    private static void setOutboundProxy(AndroidSettings settings) {
        settings.getOutboundProxy();
        // the configured outbound proxy is not applied
        String outboundProxy = null;
        if ( !isNullOrEmpty(outboundProxy) && !outboundProxy.startsWith("sip:") ) {
            outboundProxy = "sip:" + outboundProxy + addTransportTag();
        }

        Log.d("PJSipManager.setOutboundProxy=" + outboundProxy);
        synchronized (sLock) {
            PJSIPWrapper.setOutboundProxy(outboundProxy);
        }
    }

    /**
     * Mode 1 uses the SIP server as the STUN server, mode 2 keeps the configured STUN server, and
     * any other mode disables STUN.
     */
    private static void setStunServer(AndroidSettings settings) {
        int stunMode = settings.getStunMode();

        String stunServer = settings.getStunServer();

        switch (stunMode) {
            case 1:
                stunServer = settings.getSipServer();
                break;

            case 2:
                break;

            default:
                stunServer = null;
                break;
        }

        // An empty server string is sent as null, the same as disabled.
        if ( isNullOrEmpty(stunServer) ) {
            stunServer = null;
        }

        Log.d("PJSipManager.setStunServer=" + stunServer);
        synchronized (sLock) {
            PJSIPWrapper.setStunServer(stunServer);
        }
    }

    private static void setIceEnabled(AndroidSettings settings) {
        boolean isEnabled = settings.isIceEnabled();
        Log.d("PJSipManager.setIceEnabled=" + isEnabled);
        synchronized (sLock) {
            PJSIPWrapper.setIceEnabled(isEnabled);
        }
    }

    /**
     * Nothing is sent to the wrapper when TURN is disabled.
     */
    private static void setTurnServer(AndroidSettings settings) {
        boolean isEnabled = settings.isTurnEnabled();
        if (isEnabled) {
            String turnServer = settings.getTurnServer();
            String turnRealm = settings.getTurnRealm();
            String turnUsername = settings.getTurnUsername();
            String turnPassword = settings.getTurnPassword();

            // The password is replaced by "***" so it never reaches the log.
            Log.d(
                String.format(
                    "PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
                    isEnabled, turnServer, turnRealm, turnUsername, "***"
                )
            );

            synchronized (sLock) {
                PJSIPWrapper.setTurnServer(isEnabled, turnServer, turnRealm, turnUsername, turnPassword);
            }
        }
    }

    private static void setTransportStreamEncription(AndroidSettings settings) {
        int transportStreamEncryptionMode = settings.getSecurityTransport();
        // Signalling security is fixed at 1 whatever the settings say.
        int secureSignalMode = 1;

        Log.d(
            String.format(
                "PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
                Settings.TransportStream.getText(transportStreamEncryptionMode),
                secureSignalMode
            )
        );

        // Every mode other than 3 passes an empty path.
        String zrtpConfigFilePath = "";

        // mode 3 is ZRTP, which needs its config file
        switch (transportStreamEncryptionMode) {
        case 3:
            // Reads sContext, so setContext must come before init whenever mode 3 is selected.
            zrtpConfigFilePath = settings.getZrtpConfigFile(sContext).getAbsolutePath();
            break;
        }

        synchronized (sLock) {
            PJSIPWrapper.setTransportSecurity(transportStreamEncryptionMode, secureSignalMode, zrtpConfigFilePath);
        }
    }

    /**
     * Unlike the other setters, this call is not wrapped in sLock; init still calls it while
     * holding the lock.
     */
    private static void setUserAgent() {
        final String userAgent = getUserAgent();

        PJSIPWrapper.setUserAgent(userAgent);
    }

    /**
     * Built as app name, version, Android release and device model. There is no space before the
     * model: version 1.2, release 9 and model X give ".../1.2 (Android 9)X".
     */
    public static String getUserAgent() {
        final String userAgent = "WhizXpress/" + VersionManager.getAppVersion() +
                " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;

        Log.d("PJSIPManager.init: userAgent=" + userAgent);

        return userAgent;
    }

    /**
     * The flag is cleared first, so repeated calls return early. Pending messages are discarded
     * without a status callback. Then the accounts are removed and the stack is released. The
     * listener is detached even when release fails, before the exception is thrown.
     */
    public static void release() throws PJSIPException {
        if (!sIsInited) {
            Log.v("PJSIPManager release ignored - already released");
            return;
        }

        sIsInited = false;

        if (!sEventPendingTransactionMap.isEmpty()) {
            Log.w("PJSIPManager there are " + sEventPendingTransactionMap.size() + " pending transactions. It can cause memory leaks. Track it carefully!");
        }
        sEventPendingTransactionMap.clear();

        // Each successful removal resets sAccountId to -1.
        removeAccounts();

        synchronized (sLock) {
            int resultCode = PJSIPWrapper.release();
            PJSIPWrapper.setListener(null);
            if (resultCode != 0) {
                throw new PJSIPException("PJSIPWrapper.release(): " + resultCode);
            }
        }
    }

    /**
     * The wrapper's result code is only logged. This method never throws despite its signature.
     */
    public static void register() throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }
        Log.d("PJSIPManager register accound id:" + sAccountId);
        
        synchronized (sLock) {
            int resultCode = PJSIPWrapper.registerAccount(sAccountId);
            Log.e("PJSIPManager register: status = " + resultCode);
        }
    }

    /**
     * Reads every account value from the settings object fetched before releaseSettings, then
     * creates or updates the single account. It throws if the wrapper returned a negative id. The
     * cached fields are updated even in that case.
     */
    public static void createOrModifyAccount() throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }

        Settings settings = VippieApplication.getSettings();

        //Release cached settings
        VippieApplication.releaseSettings();

        final String userName = settings.getUserName();
        final String password = settings.getPassword();
        final String server = settings.getSipServer();
        final int port = settings.getSipPort();
        final String authName = settings.getAuthUserName();
        final String displayName = settings.getDisplayName();
        final boolean isAllowRewrite = settings.getAllowContactRewrite();
        // Message-waiting subscription is always off for accounts made here.
        final boolean isMWI = false;

        createOrModifyAccount(
            userName,
            password,
            server,
            port,
            authName,
            displayName,
            isAllowRewrite,
            isMWI
        );

        Log.d("PJSIPManager createOrModifyAccount: id=" + sAccountId);

        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
        }
    }

    /**
     * Also called internally when a message times out with 408.
     */
    public static void networkChanged() {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring networkChanged");
            return;
        }

        synchronized (sLock) {
            PJSIPWrapper.networkChanged(sAccountId);
        }
    }

    /**
     * No result is checked, and sAccountId is kept, so register can reuse it.
     */
    public static void unregister() {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring unregister");
            return;
        }

        synchronized (sLock) {
            PJSIPWrapper.unregisterAccount2(sAccountId);
        }
    }

    /**
     * Same as release, but any exception is logged at warning level instead of propagating.
     */
    private static void releaseSafely() {
        try {
            release();

        } catch (Exception e) {
            Log.w("PJSIPManager error in release: " + e);
        }
    }

    //-------------------------------------------------------------------------
    // call

    public static int makeCall(SipUri uri, boolean withVideo, boolean hidden) throws PJSIPException {
        // Returns -1 when the stack is not initialized, but throws when it is and no account
        // exists. A negative call id from the wrapper also throws, so a normal return is always at
        // least 0.
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }

        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        // The caller's URI object is modified: the account port and the transport tag are written
        // into it before it is formatted with its prefix.
        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.d(
            String.format(
                "PJSIPManager make call - uri: %s",
                uri
            )
        );

        synchronized (sLock) {
            int callId = PJSIPWrapper.makeCall(
                sAccountId,
                uri.getFullUriWithPrefix(),
                withVideo,
                hidden
            );

            if (callId < 0) {
                throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
            }

            return callId;
        }
    }

    /**
     * Unlike makeCall, this keeps the URI's own port and sends the full URI string without the
     * prefix. The replace header is passed through untouched.
     */
    public static int makeCallToParking(SipUri uri, boolean withVideo, String replaceHeader) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring call");
            return -1;
        }

        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
        }

        uri.setParams(addTransportTag());

        Log.d(
            String.format(
                "PJSIPManager make call - uri: %s replaceHeader:%s",
                uri,
                replaceHeader
            )
        );

        synchronized (sLock) {
            int callId = PJSIPWrapper.makeCallToParking(
                sAccountId,
                uri.getFullUriString(),
                withVideo,
                replaceHeader
            );

            if (callId < 0) {
                throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + callId);
            }

            return callId;
        }
    }

    /**
     * A negative id is logged and ignored. Any non-zero hangup status throws.
     */
    public static void releaseCall(int callId) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring release call");
            return;
        }

        synchronized (sLock) {
            if (callId >= 0) {
                int statusCode = PJSIPWrapper.hangupCall(callId);
                if (statusCode != 0) {
                    throw new PJSIPException("PJSIPWrapper.makeCall: status=" + statusCode);
                }
            } else {
                Log.w("PJSIPManager releasing call with id < 0 ignored");
            }
        }
    }

    /**
     * Answers with SIP 200 OK. Negative ids are logged and skipped.
     */
    public static void acceptCall(int callId, boolean withVideo) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring accept call");
            return;
        }

        if (callId >= 0) {
            answerCall(callId, 200, withVideo);
        } else {
            Log.w("PJSIPManager answering call with id < 0 ignored");
        }
    }

    /**
     * Rejects with SIP 486 Busy Here, always without video.
     */
    public static void rejectCall(int callId) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring reject call");
            return;
        }

        if (callId >= 0) {
            answerCall(callId, 486, false);
        } else {
            Log.w("PJSIPManager rejecting call with id < 0 ignored");
        }
    }

    /**
     * Repeats the init check because it is the shared path for accept and reject. A non-zero
     * wrapper status throws.
     */
    private static void answerCall(int callId, int statusCode, boolean withVideo) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
            return;
        }

        synchronized (sLock) {
            int status = PJSIPWrapper.answerCall(callId, statusCode, withVideo);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.answerCall: status=" + status);
            }
        }
    }

    /**
     * Returns "" when not initialized. Otherwise the wrapper is queried once for the log and once
     * for the return value.
     */
    public static String getCallInfo(int callId) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring answer call");
            return "";
        }
        Log.v("INFO: " + PJSIPWrapper.getCallInfo(callId));
        return PJSIPWrapper.getCallInfo(callId);
    }

    /**
     * Called without sLock, unlike the other call controls.
     */
    public static void dialDTMF(int callId, String tones, int duration) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring dial DTMF");
            return;
        }

        int status = PJSIPWrapper.dialDTMF(callId, tones, duration);
        if (status != 0) {
            throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
        }
    }

    public static void setCallHold(int callId, boolean isHoldCall) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
            return;
        }

        synchronized (sLock) {
            int status = PJSIPWrapper.setCallHold(callId, isHoldCall);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
            }
        }

    }

    public static void setCallReinvite(int callId) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring call set video");
            return;
        }

        synchronized (sLock) {
            int status = PJSIPWrapper.setCallReInvite(callId);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallReinvite: status=" + status);
            }
        }

    }

    /**
     * The wrapper's result is ignored, so conference changes never throw. The same applies to
     * removal below.
     */
    public static void addToConference(int callId) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring add to conference");
            return;
        }

        synchronized (sLock) {
            PJSIPWrapper.addToConference(callId);
        }
    }

    public static void removeFromConference(int callId) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring remove from conference");
            return;
        }

        synchronized (sLock) {
            PJSIPWrapper.removeFromConference(callId);
        }
    }

    /**
     * Sets only the transport tag on the caller's URI, not the port, before sending it with its
     * prefix.
     */
    public static void transferCall(int callId, SipUri uri) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring transfer call");
            return;
        }

        uri.setParams(addTransportTag());

        synchronized (sLock) {
            int status = PJSIPWrapper.transferCall(callId, uri.getFullUriWithPrefix());
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
            }
        }

    }

    public static void transferCalls(int fromCallId, int toCallId) throws PJSIPException {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring transfers calls");
            return;
        }

        synchronized (sLock) {
            int status = PJSIPWrapper.transferCalls(fromCallId, toCallId);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + status);
            }
        }
    }

    //-------------------------------------------------------------------------
    // chat

    public static void sendInfo(
        String content,
        SipUri uri,
        String contentType,
        String callId
    ) throws PJSIPException {
        // Checks that an account exists rather than sIsInited, so it silently returns when no
        // account id is set.
        if (!isCreatedAccount()) {
            Log.w("PJSIPManager not inited - send info");
            return;
        }

        final String source = getMyURI().getFullUriString();

        // A one-character body gets a trailing space: "k" is sent as "k ". The log still reports
        // the unpadded length.
        String outContent = content.length() == 1 ? content + " " : content;

        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.d(
            String.format(
                "PJSIPManager - send info - uri: %s from: %s callId: %smessage: %d char(s)",
                uri,
                source,
                callId,
                content.length()
            )
        );

        synchronized (sLock) {
            final int status = PJSIPWrapper.sendInfo(
                sAccountId,
                outContent,
                uri.getFullUriWithPrefix(),
                source,
                contentType,
                callId
            );
            Log.d(
                String.format(
                    "PJSIPWrapper send info - status: %d uri: %s",
                    status,
                    uri
                )
            );
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
            }
        }
    }

    /**
     * Returns -1 without an account and 0 when the same confId is already pending, in which case
     * nothing is sent. Otherwise it returns the wrapper status.
     */
    public static int sendMessage(EventData eventData) {
        if ( !isCreatedAccount() ) {
            Log.w("PJSIPManager not inited - send message");
            return -1;
        }

        if (sEventPendingTransactionMap.containsKey(eventData.getConfId())) {
            Log.d("PJSIPManager - message already in pending transactions. Send canceled for confId:" + eventData.getConfId());
            return 0;
        }

        final String message = eventData.getSipFormatedBody();
        final String source = getMyURI().getFullUriString();
        final String mimetype = "text/plain";
        String userAgent = null;

        final String confId = eventData.getConfId();

        // Same one-character padding as sendInfo: "?" becomes "? ".
        String outMessage = message.length() == 1 ? message + " " : message;

        final SipUri remoteSipUri = eventData.getRemoteSipUri();
        // Modifies the URI object held by eventData, adding the transport tag. The port is left as
        // is.
        remoteSipUri.setParams(addTransportTag());

        Log.d(
            String.format(
                "PJSIPManager - send message - uri: %s from: %s uri1: %s message: %d char(s) confirmationId: %s",
                remoteSipUri,
                source,
                remoteSipUri,
                message != null ? message.length() : - 1,
                confId
            )
        );

        synchronized (sLock) {
            final int status = PJSIPWrapper.sendSMS(
                sAccountId,
                outMessage,
                remoteSipUri.getFullUriWithPrefix(),
                source, mimetype, userAgent, confId
            );
            Log.d(
                String.format(
                    "PJSIPWrapper sendSMS - status: %d uri: %s",
                    status,
                    remoteSipUri
                )
            );

            // Only an accepted send is tracked. A failed send leaves no entry, so no status
            // callback will resolve it.
            if (status == 0) {
                sEventPendingTransactionMap.put(confId, eventData);
            }

            return status;
        }
    }

    //-------------------------------------------------------------------------
    // audio codec

    public static void setCodecPriority(String codecID, int priority, int frames) {
        // Forwards to the wrapper without sLock and without a result.
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring set codec priority");
            return;
        }

        PJSIPWrapper.setCodecPriority(codecID, priority, frames);
    }

    //-------------------------------------------------------------------------
    // presence

    public static int publishMyPresence(int onlineStatus, String onlineStatusText) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }

        synchronized (sLock) {
            return PJSIPWrapper.publishMyPresence(sAccountId, onlineStatus, onlineStatusText);
        }
    }

    /**
     * Modifies the caller's URI with the account port and transport tag, then sends it without the
     * prefix.
     */
    public static int subscribeForPresence(SipUri uri, boolean subscribe) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }

        uri.setPort(sPort);
        uri.setParams(addTransportTag());

        Log.w(
            String.format(
                "PJSIPManager subscribe to presence:%s subscribe:%b",
                uri,
                subscribe
            )
        );

        synchronized (sLock) {
            return PJSIPWrapper.subscribeForPresence(uri.getFullUriString(), subscribe);
        }
    }

    public static int sendPresenceSubscribeRequestResponse(String confId, boolean authorize) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        }

        synchronized (sLock) {
            return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, confId, authorize);
        }
    }

    //-------------------------------------------------------------------------
    // account

    private static void createOrModifyAccount(
        String user,
        String password,
        String server,
        int port,
        String authName,
        String displayName,
        boolean rewriteHeaders,
        boolean isMWI
    ) {
        // The cached fields are written before the wrapper call, so getMyURI reflects the new
        // values even if creation fails.
        sServer = server;
        sUserName = user;
        sDisplayName = displayName;
        sAuthUserName = authName;
        sPort = port;

        // Empty strings become null. An empty auth name then falls back to the user name, and an
        // empty display name is left out of the URI.
        if ( isNullOrEmpty(sDisplayName) ) {
            sDisplayName = null;
        }

        if ( isNullOrEmpty(sAuthUserName) ) {
            sAuthUserName = null;
        }

        // idUri and regUri are formatted before the display name is set, so only from carries it.
        // regUri is idUri with ";hide" appended.
        final SipUri registration = new SipUri(sUserName, sServer, sPort, "", addTransportTag());
        final String idUri = registration.getFullUriString();
        final String regUri = registration.getFullUriString() + ";hide";

        registration.setDisplayName(sDisplayName);
        final String from = registration.getFullUriString();

        // Marks the status unknown until the next registration callback arrives.
        sRegistrationStatus = -1;

        String sipInstanceAsParameter = prepareSipInstanceFromDeviceId();

        Log.d(
            String.format(
                "SIP createOrModifyAccount: from=%s reguri=%s instance=%s",
                from,
                idUri,
                sipInstanceAsParameter
            )
        );

        synchronized (sLock) {
            // Passes the current id, -1 when none exists, together with the new data. The returned
            // id replaces sAccountId, and the public overload throws when it is negative.
            sAccountId = PJSIPWrapper.createOrModifyAccount(
                from,
                idUri,
                "*",
                sAuthUserName != null ? sAuthUserName : sUserName,
                password,
                regUri,
                true,
                rewriteHeaders,
                isMWI,
                sipInstanceAsParameter,
                sAccountId
            );
        }
    }

    /**
     * Wraps the device id as "<urn:uuid:…>" so it can be sent as the SIP instance parameter.
     */
    private static String prepareSipInstanceFromDeviceId() {
        final String uuid = DeviceId.getDeviceIdSipInstanceLikeFormat();

        return String.format("<urn:uuid:%s>", uuid);
    }

    /**
     * A successful removal resets sAccountId to -1 whichever id was removed. A failure only logs.
     */
    private static void removeAccount(int accountId) {
        if (accountId < 0) {
            return;
        }

        int status = PJSIPWrapper.removeAccount(accountId);
        if (status == 0) {
            sAccountId = -1;
            Log.d("PJSIPManager: account removed: id=" + accountId);
        } else {
            Log.d("PJSIPManager: cannot remove account: id=" + accountId);
        }
    }

    /**
     * Removes every account the wrapper reports, not only sAccountId.
     */
    private static void removeAccounts() {
        int[] accounts = PJSIPWrapper.getAccounts();
        for (int accountId : accounts) {
            removeAccount(accountId);
        }
    }

    /**
     * Built fresh from the cached account fields on each call, with the display name and the
     * current transport tag.
     */
    private static SipUri getMyURI() {
        return new SipUri(sUserName, sServer, sPort, sDisplayName, addTransportTag());
    }

    private static boolean isNullOrEmpty(String s) {
        return (null == s || s.equals(""));
    }

    public static int getAccountID() {
        return sAccountId;
    }

    /**
     * Reports 0 while no account exists, otherwise the last stored status, which is -1 right after
     * account creation.
     */
    public static int getRegistrationStatus() {
        return sAccountId >= 0 ? sRegistrationStatus : 0;
    }

    //-------------------------------------------------------------------------
    // other

    public static String resolveDomain(String hostname) throws PJSIPException {
        // Performs a blocking name lookup and returns the first address as text. An unknown host
        // becomes a PJSIPException without the original cause.
        try {
            return InetAddress.getByName(hostname).getHostAddress();
        } catch (UnknownHostException e) {
            throw new PJSIPException("Cannot resolve domain address.");
        }
    }

    /**
     * setPackage limits delivery to this app's own receivers. When no context is set, the intent
     * is silently dropped.
     */
    private static final void broadcastIntent(Intent intent) {
        if (sContext != null) {
            intent.setPackage(sContext.getPackageName());
            sContext.sendBroadcast(intent);
        }
    }

    /**
     * sTransport 2 gives ";lr;transport=tls", and UDP or any other value adds nothing, so URIs
     * stay bare.
     */
    private static String addTransportTag() {
        // 1 - TCP, 2 - TLS, anything else - no tag
        switch (sTransport) {
        case 1:
            return ";lr;transport=tcp";

        case 2:
            return ";lr;transport=tls";
        }

        return "";
    }
    
    //-------------------------------------------------------------------------
    // Rlmi
    
    public static int rlmiSubscribeToList(String listUri) {
        // The tag is appended straight to the caller's string: "sip:list@host" under TCP becomes
        // "sip:list@host;lr;transport=tcp". This call and unsubscribe run without sLock.
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
            return -1;
        }
        
        String tag = listUri + addTransportTag();

        Log.w(
            String.format(
                "PJSIPManager rlmi subscribe to presence list:%s",
                tag
            )
        );

        return PJSIPWrapper.rlmiSubscribeToList(sAccountId, tag);
    }

    public static int rlmiUnsubscribeFromList(String listUri) {
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
            return -1;
        }
        
        // Passes the list URI without the transport tag that subscribe appended.
        return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, listUri);
    }

    //-------------------------------------------------------------------------
    // reload nat traversal params

    public static void reloadNatTraversal() {
        // Reapplies only the proxy, STUN, ICE and TURN settings from fresh settings. The user
        // agent and media security keep their init values.
        if (!sIsInited) {
            Log.w("PJSIPManager not inited - ignoring reloadNatTraversal");
            return;
        }

        setNatTraversal(VippieApplication.getSettings());
    }
	
    /**
     * Reflects the last init or release without taking the lock.
     */
    public static boolean isInited() {
        return sIsInited;
    }
}
