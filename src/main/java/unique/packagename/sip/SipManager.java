/*
 * Drives the SIP stack lifecycle as a lazily created singleton built on the application context.
 * The constructor creates the media, messages, MWI and presence managers. open() starts the
 * message and presence managers and then SipService, whose onOpen registers broadcast receivers
 * for registration state and account updates before onReady. register, unregister and
 * networkChanged forward to SipService and report their results through onRegistrationResult.
 * close() reports status 0, closes the components, unregisters receivers, unbinds and broadcasts a
 * delayed deinit; the static service context is set between start and stop and gates
 * createOrModifyAccount.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceBinder;

public class SipManager extends AbstractSipManager {
    private static SipManager sInstance;
    /**
     * Static, so getService() needs no instance; it holds the app context after startSipService or
     * the bound service after onServiceConnected, and is null after stopSipService.
     */
    private static Context mService;

    /**
     * Set on every open(); when true, register() does not call setRegistering(true).
     */
    private boolean mIsTriggeredFromPushNotification;
    /**
     * Reset to false on each open().
     */
    private boolean mIsMissedCallPushDisplayed;

    private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the status and info extras from the broadcast and forwards them as a
            // registration result.
            int status = intent.getExtras().getInt("EXTRA_REGSTATE");
            String info = intent.getExtras().getString("EXTRA_REGSTATE_INFO");
            onRegistrationResult(status, info);
        }
    };

    private BroadcastReceiver mAccountsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAccounts();
        }
    };

    /**
     * Connection to the background ISipService interface implementation
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Losing the connection shuts down the whole manager, not just the binding.
        public void onServiceDisconnected(ComponentName name) {
            Log.w("ISipService: Disconnected");
            close();
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ISipService: Connected");
            // The binder is cast to SipServiceBinder, so only that type may arrive here; onOpen
            // registers receivers before onReady runs.
            SipServiceBinder binder = (SipServiceBinder) service;
            mService = binder.getSipService();
            onOpen();
            onReady();
        }
    };
    private void notifyServiceReady(String action) {
        // onOpen, and with it receiver registration, runs only for the service-initialised action,
        // while onReady runs for every action.
        if ("com.dalromex.whizxpress.SERVICE_INITED".equals(action)) {
            onOpen();
        }
        onReady();
    }

    protected final Context mContext;

    private SipMediaManager mMediaManager;
    private SipMessagesManager mMessagesManager;
    private ISipPresenceManager mPresenceManager;

    private SipMwiManager mMwiManager;

    public SipManager(Context context) {
        Log.i("SipManager.create()");
        mContext = context;
        mMediaManager = new SipMediaManager(mContext);
        mMessagesManager = new SipMessagesManager();
        mMwiManager = new SipMwiManager();
        mPresenceManager = new WebPresenceManager(mContext);
        // Listeners are registered once per instance here, not on each open().
        registerListener(mPresenceManager);
        registerListener(AvatarManager.getInstance());
    }

    public static ISipManager getInstance() {
        // Locking on the class lets concurrent first calls create only one instance.
        synchronized (SipManager.class) {
            if (sInstance == null) {
                sInstance = new SipManager(VippieApplication.getContext());
            }
        }
        return sInstance;
    }

    public static Context getService() {
        return mService;
    }

    @Override
    public synchronized void open(boolean isTriggeredFromPushNotification) {
        Log.d("SipManager opening...");

        mIsTriggeredFromPushNotification = isTriggeredFromPushNotification;
        mIsMissedCallPushDisplayed = false;

        // Components open before startSipService, whose onOpen and onReady callbacks follow at
        // once.
        initSipManagerComponents();
        startSipService();
    }

    private void initSipManagerComponents() {
        mMessagesManager.open(this);
        mPresenceManager.open();
    }

    /**
     * Each close sits in its own try, so a failure in one still lets the others close; errors are
     * only logged.
     */
    private void destroySipManagerComponents() {
        try {
            mMessagesManager.close();
        } catch (Exception ex) {
            Log.e(ex);
        }
        try {
            mPresenceManager.close();
        } catch (Exception ex) {
            Log.e(ex);
        }
        try {
            // Uses mService before stopSipService nulls it, which is why close() runs this step
            // first.
            mMwiManager.close(mService);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    private void registerSipManagerReceivers() {
        // Each receiver has its own try, so a failure to register one still lets the other be
        // registered.
        try {
            IntentFilter presenceinetFilter = new IntentFilter("com.dalromex.whizxpress.REGSTATE_CHANGED");
            mContext.registerReceiver(mRegStateReceiver, presenceinetFilter);
            Log.d("SipManager registered regStateReceiver");
        } catch (Exception ex) {
            Log.w("SipManager regStateReceiver registration error: " + ex);
        }
        try {
            IntentFilter accountsIFilter = new IntentFilter("com.dalromex.whizxpress.SIP_ACOUNTS_MSG");
            mContext.registerReceiver(mAccountsReceiver, accountsIFilter);
            Log.d("SipManager registered regStateReceiver");
        } catch (Exception ex) {
            Log.w("SipManager accountsReceiver registration error: " + ex);
        }
    }

    private void unregisterSipManagerReceivers() {
        try {
            // IllegalArgumentException means the receiver was never registered, for example after
            // a failed registration, and is logged only at debug level.
            mContext.unregisterReceiver(mRegStateReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d("Reciver was not registered");
        } catch (Exception ex) {
            Log.e(ex);
        }
        try {
            mContext.unregisterReceiver(mAccountsReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d("Reciver was not registered");
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    private void startSipService() {
        try {
            Log.d("SipManager starting service...");
            SipService.startService(mContext);
            // Records the context as the service handle and runs onOpen and onReady directly,
            // without waiting for a binding; any exception is logged, not rethrown, so open()
            // returns normally.
            mService = mContext;
            onOpen();
            onReady();
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    private void unbindFromService() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException ex) {
            Log.d("SipManager Unbinding is not possible");
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    private void stopSipService() {
        unregisterSipManagerReceivers();
        unbindFromService();
        // The service is told through a broadcast to deinit after 1000 ms instead of being stopped
        // directly.
        int deinitDelay = 1000;
        Log.d(String.format("SipManager deinit service in %d ms", deinitDelay));
        Intent deinitIntent = SipService.createDeinitIntent(deinitDelay);
        mContext.sendBroadcast(deinitIntent);
        mService = null;
    }

    @Override
    public void close() {
        // Status 0 is reported first, and the components close while mService is still set; the
        // service is stopped and nulled after that.
        onRegistrationResult(0);
        destroySipManagerComponents();
        stopSipService();
        onClose();
        super.close();
    }

    @Override
    public void createOrModifyAccount() {
        // Skipped when no service has been started or bound.
        if (mService != null) {
            SipService.createOrModifyAccount();
        }
    }

    @Override
    public void register() throws SipManagerException {
        synchronized (this) {
            // Without internet the call returns quietly without throwing and leaves the
            // registering state unchanged.
            if (!VippieApplication.internetConnectionAvailable()) {
                Log.w("SipManager - register call ignored, internet connection not available");
                return;
            } else if (!mIsTriggeredFromPushNotification) {
                setRegistering(true);
            }
        }
        // The stack calls run outside the lock; any failure reports -1 and is rethrown wrapped,
        // and MWI opens only after both registrations succeed.
        try {
            Log.d("SipManager calling sip stack registration...");
            super.register();
            SipService.register();
            Log.d("SipManager sip stack registered");
            mMwiManager.open(mService);
        } catch (Exception ex) {
            onRegistrationResult(-1);
            throw new SipManagerException(ex);
        }
    }

    @Override
    public synchronized void unregister() throws SipManagerException {
        // Does nothing when not registered; status 0 is reported on both success and failure.
        if (isRegistered()) {
            Log.d("SipManager - unregistering...");
            try {
                SipService.unregister();
                super.unregister();
                Log.d("SipManager - unregistered");
            } catch (Exception ex) {
                onRegistrationResult(0);
                throw new SipManagerException(ex);
            }
            onRegistrationResult(0);
        }
    }

    @Override
    public synchronized void networkChanged() throws SipManagerException {
        Log.d("SipManager - networkChanged...");
        try {
            // Status 0 is reported whether or not the change succeeds.
            SipService.networkChanged();
            super.networkChanged();
        } catch (Exception ex) {
            onRegistrationResult(0);
            throw new SipManagerException(ex);
        }
        onRegistrationResult(0);
    }

    @Override
    public ISipMediaManager getMediaManager() {
        return mMediaManager;
    }

    @Override
    public ISipMessagesManager getMassagesManager() {
        return mMessagesManager;
    }

    @Override
    public ISipPresenceManager getPresenceManager() {
        return mPresenceManager;
    }

    @Override
    public AvatarManager getAvatarsManager() {
        // Returns the shared singleton, the same one registered as a listener in the constructor.
        return AvatarManager.getInstance();
    }

    @Override
    public void onOpen() {
        Log.d("SipManager onOpen");
        // Receivers are registered each time onOpen runs, before the base class handles it.
        registerSipManagerReceivers();
        super.onOpen();
    }

    @Override
    public boolean isStartedFromPushNotification() {
        return mIsTriggeredFromPushNotification;
    }

    @Override
    public boolean isMissedCallPushDisplayed() {
        return mIsMissedCallPushDisplayed;
    }

    @Override
    public void setMissedCallPushDisplayed(boolean isDisplayed) {
        mIsMissedCallPushDisplayed = isDisplayed;
    }

    @Override
    public void reloadNatTraversal() {
        SipService.reloadNatTraversal();
    }

    static public class SipServiceReceiver extends BroadcastReceiver {
        /**
         * Static and shared by every receiver instance; broadcasts are forwarded only while it is
         * set.
         */
        static public Handler handler;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SipManager service broadcast received: " + String.valueOf(intent));
            if (handler != null) {
                // Forwards the intent's action as the message obj with what 0; without a handler
                // the broadcast is dropped after a warning.
                Message param = handler.obtainMessage(0, intent.getAction());
                handler.sendMessage(param);
            } else {
                Log.w("SipManager: no bind handler set");
            }
        }
    }
}
