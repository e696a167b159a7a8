/*
 * Acts as the process-wide hub of a SIP calling app. On creation it sets up logging, native
 * libraries, crash reporting, analytics, the database, image loading and service factories, then
 * exposes that state through static helpers. Registration starts from register() or a push and
 * goes through NetHandler, which opens the SIP manager on its own looper thread; the manager's
 * onReady callback then queues the actual registration, and failed results may be retried through
 * RegistrationScheduler with a short and then a long delay. Connectivity broadcasts feed the same
 * queue through ConnectionReceiver. Screen broadcasts and delayed messages on ApplicationHandler
 * track whether the app is in front, unregistering in the background and registering again in
 * front; most state is static, so the helpers assume onCreate has run.
 */
package unique.packagename;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Pair;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;
import com.jalvatra.jni.NativeLibrariesLoader;
import com.jalvatra.logstorage.FileLogStorage;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipServersManager;
import com.jalvatra.sip.SipUri;
import unique.packagename.util.AndroidLogger;
import com.jalvatra.util.Log;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.db.DataProviderHelper;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.IFeaturesManager;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.service.ContactWatchService;
import unique.packagename.service.CpuWakeLock;
import unique.packagename.service.ServiceExecutorFactory;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.SipService;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.RegistrationScheduler;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.WebApiServersProvider;
import unique.packagename.util.imageloader.AppImageLoader;

public class VippieApplication extends Application {

    /**
     * Action codes taken by handleNumber; its switch treats ACTION_DEFAULT and ACTION_CALL the
     * same way and has no case for ACTION_SEND_MESSAGE.
     */
    public final static int ACTION_DEFAULT = 0;
    public final static int ACTION_CALL = 1;
    public final static int ACTION_SEND_MESSAGE = 2;

    private static final String TAG = "VippieApplication";

    /**
     * Bytes in one megabyte; getImageCacheMaxSize multiplies the computed megabyte count by it to
     * get the memory cache limit in bytes.
     */
    private static final int MAX_NORMAL_CACHE_MEGA = 1024 * 1024;
    private static final int MAX_NORMAL_CACHE_SIZE_IN_MB = 10;

    /**
     * Set in the constructor, so static helpers that reach system services or resources through it
     * work only once the application object exists.
     */
    private static Context sContext;
    /**
     * Created by initRegistrationScheduler and set back to null by destroyRegistrationScheduler,
     * so every use checks it for null first.
     */
    private static RegistrationScheduler sRegistrationScheduler;
    /**
     * Acquired for ten seconds after each scheduled registration attempt in RegisterExecutor.
     */
    private static CpuWakeLock sCpuWakelock;
    /**
     * Single worker thread that handles screen-state broadcasts one at a time and off the main
     * thread; onTerminate shuts it down.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static String sPackageName;
    /**
     * Read by the SIP listener on a failed registration: when false, no retry is scheduled and
     * pending ones are cancelled.
     */
    private static boolean mAutoReregisterEnabled;
    /**
     * Counts consecutive failed registrations; a 200 result resets it to zero, and autoReregister
     * uses it to choose the retry delay.
     */
    private static int mInvalidRegistrationAttempts;
    private static AlertDialog sAlertDialog;
    private static AndroidLogger sLogger;

    private static boolean mCallVoip;

    private static String mCallThruNumber = "number!@#";
    private static ILogStorage sLogStorage;    

    private static AssetManager assetManager;
    /**
     * Set by initAnalytics during onCreate; getTracker throws while it is still null.
     */
    private static Tracker tracker;
    /**
     * Created lazily on the first getWAServersProvider call and reused after that.
     */
    private static IWebApiServersProvider mWAServersProvider;

    /**
     * Only arms a restart: deinit reads the flag, clears it and starts the main activity, so the
     * restart happens on the next exit and only once.
     */
    public static void setRestartOnExit(boolean restartOnExit) {
        sRestartOnExit = restartOnExit;
    }

    /**
     * Returns {@code true} if user data (username+password) is present, else {@code false}.
     *
     * @see #getSettings()
     */
    public static boolean isRegisterPossible() {
        boolean registerPossible;

        AndroidSettings settings = getSettings();
        String user = settings.getUserName();
        String pass = settings.getPassword();

        // Trimming first means a user name or password made only of spaces counts as missing.
        boolean userValid = !StringUtils.isNullOrEmptyWhenTrimmed(user);
        boolean passwordValid = !StringUtils.isNullOrEmptyWhenTrimmed(pass);
        registerPossible = userValid && passwordValid;
        Log.d(String.format("registerPossible: %b userValid: %b passwordValid: %b", registerPossible, userValid, passwordValid));

        return registerPossible;
    }

    /**
     * Depends only on the stored wasRegistered setting, not on current credentials or
     * connectivity.
     */
    public static boolean isAutoRegisterPossible() {
        boolean autoRegisterPossible = getSettings().getWasRegistered();
        Log.d(String.format("autoRegisterPossible: %b", autoRegisterPossible));

        return autoRegisterPossible;
    }

    /**
     * Enables or disables automatic re-registration; disabling it cancels any scheduled registration.
     */
    public static void setAutoReregisterEnabled(boolean enabled) {
        Log.v("Auto reregister set to : " + enabled);
        mAutoReregisterEnabled = enabled;
        if (!enabled && sRegistrationScheduler != null) cancelRegistrationScheduler();
    }

    /**
     * Returns true if internet connection is available
     */
    public static boolean internetConnectionAvailable() {
        boolean retVal = false;
        // Any exception, such as one raised while sContext is still null, is logged and leaves the
        // result false.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                NetworkInfo.State networkState = networkInfo.getState();
                boolean networkConnected = networkInfo.isConnected();
                boolean networkAvailable = networkInfo.isAvailable();
                Log.d(String.format("Internet connection state: %s connected: %b available: %b", networkState, networkConnected, networkAvailable));
                // All three must hold; a network that is still CONNECTING, or reports connected
                // but unavailable, yields false.
                retVal = networkState == NetworkInfo.State.CONNECTED && networkConnected && networkAvailable;
            }
        } catch (Exception e) {
            Log.w("Error while checking internet connection availability: " + e);
        }

        return retVal;
    }

    /**
     * Unlike the neighbouring checks this one has no try block, so an exception while reaching the
     * connectivity service propagates to the caller.
     */
    public static boolean isMobileConnectionActive() {
        boolean result = false;
            ConnectivityManager connectManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
        // True only for a connected network of mobile type; Wi-Fi or no active network gives
        // false.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                result = true;
        return result;
    }

    public static boolean isWifiConectionActive() {
        boolean retVal = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // With no active network getActiveNetworkInfo returns null, getType throws, and the
            // catch turns that into false.
            int type = networkInfo.getType();

            // The result depends on the network type alone; the connection state is not consulted
            // here.
            if (type == ConnectivityManager.TYPE_WIFI){
                retVal = true;
            }
        } catch (Exception e) {
            Log.w("Error while checking internet connection availability: " + e);
        }

        return retVal;
    }

    /**
     * Called by RegisterExecutor when a scheduled registration fires. Does nothing while the app
     * is not marked running; with no internet it schedules another try after
     * LONG_REREGISTER_DELAY, 30 s, instead of registering.
     */
    private static void registerIfPossible(boolean shouldUnregister) {
        boolean appRunning = isApplicationRunning();
        boolean internetConnectionAvailable = internetConnectionAvailable();
        Log.d(String.format("Register if possible appRunning:%b internetConnectionAvailable:%b",
                appRunning, internetConnectionAvailable));
        if (appRunning) {
            if (internetConnectionAvailable()) {
                // networkChanged posts its message before register posts the open message, so on
                // the shared NetHandler queue the SIP manager handles the network change first.
                if (shouldUnregister) {
                    Log.d("Forced unregister before registering");
                    networkChanged();
                }
                register();
            } else {
                registerAfter(LONG_REREGISTER_DELAY, false);
            }
        }
    }

    /**
     * Retry tuning for autoReregister, in milliseconds: up to five consecutive failures retry
     * after 5000 ms, later ones after 30000 ms.
     */
    public static final int MAX_INVALID_REGISTRATION_ATTEMPTS = 5;
    public static final int SHORT_REREGISTER_DELAY = 1000 * 5;
    public static final int LONG_REREGISTER_DELAY = 1000 * 30;

    /**
     * sContext is set before onCreate so that static helpers called during startup can use it.
     * assetManager reads its own still-unset static field, so it stays null until onCreate sets
     * it.
     */
    public VippieApplication() {
        super();
        // The logger is installed before anything else, so logging during startup, including
        // onCreate, already goes through AndroidLogger.
        Log.setLogger(new AndroidLogger());
        sContext = this;

        assetManager = getAssetsManager();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed while the base context is attached, before onCreate runs
        // code that may live in secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        assetManager = getAssets();
        // Log files go into a logs folder inside the app's private files directory.
        sLogStorage = new FileLogStorage(getFilesDir() + File.separator + "logs");
        Log.v("VippieApplication.onCreate()");
        
        NativeLibrariesLoader.loadLibraries(getContext());

        initializeVParametersAndVersionManger(this);
        initCrashlytics();

        // init is guarded by sInited, so a second call from elsewhere does nothing. It creates the
        // registration scheduler, screen receiver, wakelock, event bus and image loader.
        init(this.getApplicationContext());
        StorageUtils.init(this);
        // Enabled from the start, so failed registrations are retried unless this is switched off
        // later.
        setAutoReregisterEnabled(true);

        initAnalytics();

        VippieDatabase.open(this);

        // register, unregister, networkChanged and the other NetHandler helpers dereference
        // sNetHandler, so they must not run before this point.
        sNetHandler = new NetHandler();

        // Factories are installed only if none exist yet; see initFactories.
        initFactories(this.getApplicationContext());
    }

    private void initializeVParametersAndVersionManger(VippieApplication vippieApplication) {
        VersionManager.init(vippieApplication);
    }

    public void initCrashlytics() {
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        Settings settings = getSettings();
        String displayName = settings.getDisplayName();
        String userName = settings.getUserName();

        // An empty display name or user name is replaced with a fixed placeholder before it is
        // reported as the crash user identity.
        if ("".equals(displayName)) {
            displayName = "startingDisplayname";
        }

        if ("".equals(userName)) {
            userName = "startingUsername";
        }

        Crashlytics.setUserIdentifier(displayName);
        Crashlytics.setUserName(userName);
    }

    private void initAnalytics() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched locally and dispatched every 1800 seconds, which is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        // The tracking ID comes from a string resource; advertising-ID collection and automatic
        // activity tracking are switched on for this tracker.
        tracker = analytics.newTracker(getString(R.string.ga_trackingId));
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Throws rather than returning null, so a caller learns right away when onCreate has not set
     * up analytics.
     */
    public static Tracker getTracker() {
        if (tracker == null){
            throw new NullPointerException("Analytics tracker is null, analytics seems not enabled here");
        }
        return tracker;
    }


    /**
     * Set under the class lock in init, so concurrent or repeated calls run the setup only once.
     */
    private static boolean sInited = false;
    public static synchronized void init(Context context) {
        if(!sInited) {
            sInited = true;
            initRegistrationScheduler();
            registerScreenStateReceiver();
            initCpuWakelock();

            initEventBus();
            initImageLoader(context);
        }
    }

    public static void initFactories(Context context) {
        // Each provider is set only when none exists yet, so one installed earlier is kept and
        // repeated calls change nothing.
        if (ServiceExecutorProvider.getsFactory() == null) {
            ServiceExecutorProvider.setFactory(
                    new ServiceExecutorFactory(context.getApplicationContext()));
        }

        if (ContactsDAOProvider.getProvider() == null) {
            ContactsDAOProvider.setContactFactory(
                    new ContactsDAO(context));
        }
    }

    public static void initImageLoader(Context context) {
        // Downloaded images live in an attachments folder from StorageUtils, which also serves as
        // the unlimited disk cache; mkdir creates only the last directory level.
        File downloadFolder = new File(StorageUtils.getFolder("attachments/"));
        if(!downloadFolder.exists()) downloadFolder.mkdir();

        // The memory cache is an LRU bounded in bytes by getImageCacheMaxSize, and each image is
        // held in memory at only one size at a time.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LRULimitedMemoryCache(getImageCacheMaxSize(context)))
                .defaultDisplayImageOptions(AppImageLoader.OPTIONS_GLOBAL_DEFAULT)
                .imageDownloader(new CommonDownloader(context))
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(downloadFolder))
                .build();

        // The loader is configured only on the first call; later calls build a configuration and
        // then drop it.
        if (!AppImageLoader.getInstance().isInited()) {
            AppImageLoader.getInstance().init(config,context);
        }
    }

    private static void initEventBus()
    {
        // The default EventBus can be installed only once per process, which init's sInited guard
        // ensures; messages about events with no subscriber are not logged.
        EventBus.builder().logNoSubscriberMessages(false).installDefaultEventBus();
    }

    /**
     * Example: a memory class of 64 MB becomes (64 - 25) / 2 = 19 MB in applyHeapSizeStrategy, and
     * 19 * 1048576 = 19922944 bytes becomes the cache limit.
     */
    private static int getImageCacheMaxSize(Context context){
        return getImageCacheMaxSizeMB(context) * MAX_NORMAL_CACHE_MEGA;
    }

    private static int getImageCacheMaxSizeMB(Context context){
        // getMemoryClass reports this device's per-app heap limit in megabytes.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        Log.d(TAG + " memoryClass: " + Integer.toString(memoryClass));
        memoryClass = applyHeapSizeStrategy(memoryClass);
        Log.d(TAG + " memoryClass using custom heap size: " + Integer.toString(memoryClass));

        return memoryClass;
    }

    /**
     * Reduces the device memory class (in MB) to the size used for the image memory cache.
     */
    private static int applyHeapSizeStrategy(int startingHeapSize) {

        // Integer division truncates: 64 gives 19 and 48 gives 11.
        return (startingHeapSize - 25) / 2;
    }

    /**
     * Called when the application exits; optionally restarts the main activity.
     *
     * @see #exitApp(boolean)
     */
    public static synchronized void deinit() {
        // Receivers and the scheduler are torn down first; then, if setRestartOnExit armed it, the
        // main activity is started again.
        unregisterScreenStateReceiver();
        destroyRegistrationScheduler();
        // The flag is cleared before starting, so one armed restart is used only once.
        if (sRestartOnExit) {
            sRestartOnExit = false;
            Intent intent = new Intent(sContext, Main.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context rather than an activity; CLEAR_TASK together with CLEAR_TOP empties the
            // existing stack first.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sContext.startActivity(intent);
        }
    }

    private static void initCpuWakelock() {
        // Created only once; later calls keep the existing lock.
        if (sCpuWakelock == null) sCpuWakelock = new CpuWakeLock(VippieApplication.getContext());
    }

    private static void releaseCpuWakelock() {
        // Calls releaseUntilRefCountIsZero and then drops the reference, so the next
        // initCpuWakelock creates a new lock.
        if (sCpuWakelock != null) {
            sCpuWakelock.releaseUntilRefCountIsZero();
            sCpuWakelock = null;
        }
    }

    /**
     * Listener for RegistrationScheduler: each scheduled request runs registerIfPossible and then
     * holds the CPU wakelock for ten seconds.
     */
    static class RegisterExecutor implements RegistrationScheduler.IListener {
        private RegisterExecutor() {
        }

        @Override
        public void onRegisterRequest(boolean shouldUnregister) {
            try {
                Log.d(String.format("Register triggered by scheduled MSG_POSTPONED_REGISTER"));
                // shouldUnregister is passed through, so registerIfPossible can queue a network
                // change before it registers.
                registerIfPossible(shouldUnregister);

                //hold wakelock for 10s
                final int CPU_WAKELOCK_TIMEOUT = 10 * 1000;
                sCpuWakelock.acquireForSpecificTimePeriod(CPU_WAKELOCK_TIMEOUT);
            } catch (Exception e) {
                // Any error is logged and swallowed, so a failed attempt does not propagate out of
                // the scheduler callback.
                Log.w(String.format("VippieApplication onRegisterRequest error: %s", e));
            }
        }
    }

    private static void initRegistrationScheduler() {
        // Created lazily; the foreground branch of ApplicationHandler calls this again after
        // destroyRegistrationScheduler has set it to null.
        if (sRegistrationScheduler == null) {
            sRegistrationScheduler = new RegistrationScheduler(VippieApplication.getContext());
            sRegistrationScheduler.setListener(new RegisterExecutor());
        }
    }

    private static void destroyRegistrationScheduler() {
        // Pending requests are cancelled before the reference is dropped, so no scheduled
        // registration fires after the scheduler is gone.
        if (sRegistrationScheduler != null) {
            cancelRegistrationScheduler();
            sRegistrationScheduler = null;
        }
    }

    private void setupDefaultUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only adjusts the default handler when it is an analytics ExceptionReporter; any other
        // handler is left untouched.
        if (oldHandler instanceof ExceptionReporter) {
            ((ExceptionReporter) oldHandler).setExceptionParser(new ReleaseExceptionParser());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("VippieApplication.onLowMemory()");

        // Only the image memory cache is cleared; the disk cache in the attachments folder is
        // kept.
        if(AppImageLoader.getInstance().isInited()) AppImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.v("VippieApplication.onTerminate()");

        // Marking the app stopped first makes registerIfPossible and ConnectionReceiver skip
        // registrations during shutdown.
        setApplicationRunning(false);

        unregisterConnectionReceiver();

        ISipManager sipManager = getSipManager();
        // Same close-then-detach order as handleSipManagerClose.
        sipManager.close();
        sipManager.unregisterListener(sSipManagerListener);

        VippieDatabase.release();
        getFeaturesManager().getGeolocationManager().release();

        try {
            sExecutor.shutdownNow();
        } catch (Exception e) {
        }
        if (sNetHandler != null) {
            // Quits the NetHandler looper; messages posted after that are no longer handled.
            sNetHandler.close();
        }
    }

    /**
     * The app's own log, which the logger writes to and the log sender collects; null before onCreate.
     */
    public static ILogStorage getLogStorage() {
        return sLogStorage;
    }

    /**
     * Returns the static application {@link Context}.
     */
    @Deprecated
    public static Context getContext() {
        return sContext;
    }

    public static String getVippiePackageName() {
        // Cached after the first successful lookup; if the lookup fails the field stays null, null
        // is returned, and the next call tries again.
        if (sPackageName == null) {
            final PackageManager packageManager = sContext.getPackageManager();
            try {
                sPackageName = packageManager.getPackageInfo(sContext.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("VippieApplication: cannot generate package name", e);
            }
        }
        return sPackageName;
    }

    public static ISipManager getSipManager() {
        return SipManager.getInstance();
    }

    public static IFeaturesManager getFeaturesManager() {
        return FeaturesManager.getInstance();
    }

    public static AndroidSettings getSettings() {
        return SettingsManagerImpl.getInstance();
    }

    /**
     * Releases the {@link AndroidSettings} instance, if any.
     *
     * @see #getSettings()
     */
    public static void releaseSettings() {
        SettingsManagerImpl.release();
    }

    public static ContentResolver getContentResolverStatic() {
        return sContext.getContentResolver();
    }

    @Deprecated
    public static ContactsRepository getContactsRepository() {
        return ContactsRepositoryImpl.getInstance();
    }

    public static void nativeCall(Activity act, String phoneNumber) {
        Log.d("VippieApplication nativeCall: " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(phoneNumber), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API levels above 19 use the telecom package for this intent and older levels use the
        // phone package.
        if (19 < Build.VERSION.SDK_INT) {
            intent.setPackage("com.android.server.telecom");
        } else {
            intent.setPackage("com.android.phone");
        }
        // The method ends by opening the dial screen through nativeCallChoosenDialog, which shows
        // the number without placing the call.
        nativeCallChoosenDialog(act, phoneNumber);
    }

    @SuppressLint("MissingPermission")
	public static void nativeCallChoosenDialog(Context context, String number){
        Log.d("VippieApplication nativeCallchooseDialog: " + number);
        // ACTION_DIAL only fills in the dialer, so the user still has to start the call;
        // Uri.decode first turns percent-escapes such as %2B back into characters.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", Uri.decode(number), null));
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start the
        // dialer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getDisplayName(Contact contact, String defName) {
        String displayName = "";

        // Takes the first usable name: the contact's display name when the contact has a
        // non-negative id and a non-blank name, then defName, then the user part of the contact's
        // first phone URI, and otherwise an empty string. Example: a contact with id -1 and
        // defName "123" gives "123".
        if (contact != null && contact.getId() >= 0 && contact.getDisplayName() != null && !contact.getDisplayName().trim().equals("")) {
            displayName = contact.getDisplayName();
        } else if (defName != null) {
            displayName = defName;
        } else if (contact != null) {
            Phone phone = contact.getFirstPhone();
            if (phone != null) {
                displayName = phone.getUri().getUser();
            }
        }

        return displayName;
    }

    public static String getDisplayName(String phoneNumber) {
        String displayName;
        // An empty or null number gives the default contact name resource. Otherwise the number is
        // looked up, and because it is passed as defName, the number itself is shown when no named
        // contact matches.
        if (!isNullOrEmpty(phoneNumber)) {
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phoneNumber, false);
            displayName = getDisplayName(contact, phoneNumber);
        } else {
            displayName = sContext.getString(R.string.contact_name_default);
        }
        return displayName;
    }

    public static String normalizeNumber(String number){
        // Keeps only digits and plus signs; for example "+48 (12) 345-67" becomes "+481234567".
        // The argument must not be null.
        return number.replaceAll("[^+0-9]","");
    }

    @Deprecated
    public static void handleNumber(SipUri uri, int action) {
        // With a valid URI, ACTION_DEFAULT and ACTION_CALL only log and toast that the action is
        // unsupported, and any other action falls through the switch and does nothing. An invalid
        // URI shows the empty-number error instead.
        if (uri.isValid()) {
            switch (action) {
                case ACTION_DEFAULT:
                case ACTION_CALL:
                    Log.e("Action is not supported:" + action);
                    Toast.makeText(sContext, "Action is not supported:" + action, Toast.LENGTH_LONG).show();

                    break;
            }
        } else {
            Toast.makeText(sContext, R.string.empty_number_error, Toast.LENGTH_LONG).show();
        }
    }

    public static void showContactNumbersDialog(Context context, String title, String[] numbers, DialogInterface.OnClickListener listener) {
        // The dialog is built and shown at once, so context must be able to host a dialog, such as
        // an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(numbers, listener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static boolean register() {
        Log.i("Sip trigering register");
        // Watches connectivity so that later network changes trigger registration again, cancels
        // pending scheduled retries, and queues opening the SIP manager on the NetHandler thread.
        // The actual REGISTER is queued later by onReady when credentials exist, so the true
        // result only means the work was queued.
        registerConnectionReceiver();
        cancelRegistrationScheduler();
        sNetHandler.register(false);
        return true;
    }

    private static void cancelRegistrationScheduler() {
        if (sRegistrationScheduler != null) {
            sRegistrationScheduler.cancel();
        }
    }

    private static void registerAfter(long millis, boolean unregisterFirst) {
        // Without a scheduler, for example after the app went to the background, the delayed
        // request is dropped.
        if (sRegistrationScheduler != null) {
            sRegistrationScheduler.registerAfter(millis, unregisterFirst);
        }
    }

    public static boolean registerFromPushNotification() {
        registerConnectionReceiver();
        // Unlike register, scheduled retries are left in place, and the push-specific open message
        // makes openSipManagerBlocking pass true to the server list init and to open.
        sNetHandler.register(true);
        return true;
    }

    private static synchronized void registerConnectionReceiver() {
        // Registers only while the field is null; on failure the field is reset, so the next call
        // tries again.
        if (sConnectionReceiver == null) {
            try {
                Log.d("VippieApplication connection receiver registering");
                // The receiver records the current network and IP in its constructor, so the first
                // broadcast is compared against the state at registration time.
                sConnectionReceiver = new ConnectionReceiver(getContext());
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                sContext.registerReceiver(sConnectionReceiver, intentFilter);
                Log.d("VippieApplication connection receiver registered");
            } catch (Exception e) {
                sConnectionReceiver = null;
                Log.w(String.format("VippieApplication error registering connection receiver: %s", e));
            }
        }
    }

    private static synchronized void unregisterConnectionReceiver() {
        try {
            if (sConnectionReceiver != null) {
                sContext.unregisterReceiver(sConnectionReceiver);
                Log.d("VippieApplication connection receiver unregistered");
            }
        } catch (Exception e) {
            Log.w(String.format("VippieApplication error unregistering connection receiver: %s", e));
        }
        // Cleared even when unregistering failed, so the next registerConnectionReceiver creates
        // and registers a fresh receiver.
        sConnectionReceiver = null;
    }

    private static synchronized void openSipManagerBlocking(boolean fromPushNotification) {
        Log.d("Handling sipManager open...");
        ISipManager sipManager;

        // Runs on the NetHandler thread. The server list is initialised and the listener attached
        // before open, so callbacks raised while opening, such as onReady, reach
        // sSipManagerListener; errors are only logged.
        try {
            sipManager = getSipManager();
            SipServersManager.getInstance().init(fromPushNotification);
            sipManager.registerListener(sSipManagerListener);
            sipManager.open(fromPushNotification);
        } catch (ISipManager.SipManagerException e) {
            Log.w("Opening sip manager error: " + e);
        }
    }

    private static void handleSipManagerClose() {
        Log.v("Handling sipManger close...");
        // Closes first and then detaches the listener. exitApp calls this directly on the calling
        // thread, while releaseAllNetworkServices reaches it through the NetHandler queue.
        ISipManager sipManager = getSipManager();
        sipManager.close();
        sipManager.unregisterListener(sSipManagerListener);
    }

    private static synchronized void registerBlocking() {
        Log.d("Handling sipManager registration...");
        AndroidSettings settings = getSettings();
        String user = settings.getUserName();
        String password = settings.getPassword();

        String sipServer = settings.getSipServer();
        int sipPort = settings.getSipPort();

        // Runs on the NetHandler thread when MSG_REGISTER is handled. Registration needs a user, a
        // password, a SIP server and a positive port; unlike isRegisterPossible these checks do
        // not trim, so a value made of spaces passes.
        boolean userProvided = !isNullOrEmpty(user);
        boolean passwordProvided = !isNullOrEmpty(password);
        boolean proxyProvided = !isNullOrEmpty(sipServer);
        boolean portProvided = isPortCorrect(sipPort);

        if (userProvided && passwordProvided && proxyProvided && portProvided) {
            Log.v(String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration proceed", userProvided, passwordProvided, proxyProvided, portProvided));
            try {
                // SipManagerException is only logged, so a failed call here schedules no retry by
                // itself.
                if (getSipManager() != null) {
                    getSipManager().register();
                }
            } catch (ISipManager.SipManagerException e) {
                Log.w("Error while registering", e);
            }
        } else {
            Log.v(String.format("User - userProvided: %b passwordProvided: %b proxyProvided: %b portProvided: %b - registration aborted", userProvided, passwordProvided, proxyProvided, portProvided));
        }
    }

    public static void unregister() {
        // Any queued register is removed first, so it cannot run after the unregister.
        sNetHandler.unregister();
    }

    public static void networkChanged() {
        // Drops a queued register and asks the SIP manager, on the NetHandler thread, to react to
        // the new network.
        sNetHandler.networkChanged();
    }

    public static void registerDelayed() {
        // Repeated calls keep pushing the single pending register back, so a burst of connectivity
        // broadcasts leads to one registration six seconds after the last one.
        sNetHandler.registerDelayed();
    }

    public static void cancelRegistrationErrorMessage() {
        if (sAlertDialog != null) {
            try {
                // IllegalArgumentException is caught because the dialog may already be dismissed
                // or its window gone.
                sAlertDialog.cancel();
            } catch (IllegalArgumentException e) {
                Log.d("Alert dialog was canceled before");
            }
        }
    }

    private static boolean isNullOrEmpty(String str) {
        // Unlike StringUtils.isNullOrEmptyWhenTrimmed, a string of spaces counts as present here.
        return str == null || str.equals("");
    }

    public static void showToast(String message) {
        // Posting to sHandler lets callers on any thread request a toast; the toast is made when
        // the handler runs the message.
        Message toastMessage = sHandler.obtainMessage(MSG_SHOW_TOAST, message);
        sHandler.sendMessage(toastMessage);
    }

    public static void showToast(int stringResourceId, Object... formatParams) {
        // The resource id travels in arg1 and the format arguments in obj; ApplicationHandler
        // formats the string only when the arguments are non-null.
        Message toastMessage = sHandler.obtainMessage(MSG_SHOW_TOAST_RES, stringResourceId, 0, formatParams);
        sHandler.sendMessage(toastMessage);
    }

    public static void exitApp() { exitApp(false); }

    public static void exitApp(boolean restart) {
        Log.d("VippieApplication.Application exit");

        // Shutdown order: stop watching connectivity, clear the hello flag and running state so no
        // new registration starts, close the service executor, close the SIP manager
        // synchronously, broadcast the finish action, then deinit.
        unregisterConnectionReceiver();

        setHelloCheck(false);
        setApplicationRunning(false);

        ServiceExecutorProvider.getServiceExecutor().close();
        releaseAllNetworkServicesBlocking();

        closeAllActivities();

        // deinit starts the main activity again only if setRestartOnExit(true) was called earlier.
        deinit();
    }

    public static void closeAllActivities() {
        Log.d("Closing all activities");

        // Activities are not finished directly here; only this broadcast is sent.
        Intent broadcastIntent = new Intent("unique.packagename.FINISH");
        sContext.sendBroadcast(broadcastIntent);
    }

    public static void releaseAllNetworkServices() {
        // Any queued register is dropped, and the SIP manager is closed on the NetHandler thread.
        sNetHandler.releaseAllNetworkServices();
    }

    private static void releaseAllNetworkServicesBlocking() {
        handleSipManagerClose();
    }

    /**
     * Read and cleared by deinit.
     */
    private static boolean sRestartOnExit = false;

    /**
     * Assigned once in the static initializer and used for every open, register and close of the
     * SIP manager, so the same instance can be detached later.
     */
    protected static final VippieSipManagerListener sSipManagerListener;

    /**
     * Non-null only while registered with the system; changed only through the synchronized
     * register and unregister helpers.
     */
    private static ConnectionReceiver sConnectionReceiver;
    /**
     * Created in onCreate; every NetHandler-based helper depends on it.
     */
    private static NetHandler sNetHandler;
    /**
     * Whether the app counts as running. registerIfPossible, ConnectionReceiver and
     * ApplicationHandler read it, exitApp and onTerminate clear it, and access goes through
     * synchronized accessors.
     */
    private static boolean sRunning;

    public static synchronized void setApplicationRunning(boolean running) {
        sRunning = running;
    }

    public static synchronized boolean isApplicationRunning() {
        return sRunning;
    }

    public static void setCallVoip(boolean callVoip) {
        mCallVoip = callVoip;
    }

    public static void setCallThruNumber(String callThruNumber) {
        mCallThruNumber = callThruNumber;
    }

    public static String getAppVersion() {
        String version = "";
        // Returns an empty string when the package info cannot be read; the error is logged.
        try {
            Context c = getContext();
            version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(e);
        }
        return version;
    }

    /**
     * Turns CONNECTIVITY_ACTION broadcasts into SIP work on the NetHandler thread, remembering the
     * last network and IPv4 address so a real change can be told apart from a repeat.
     */
    public static class ConnectionReceiver extends BroadcastReceiver {

        /**
         * Last active network and local IPv4 address seen; both are updated at the end of every
         * onReceive.
         */
        private NetworkInfo mPreviousNetworkInfo;
        private String mPreviousLocalIpAddress;

        public ConnectionReceiver(Context context) {
            setUpConnectionReceiver(context);
        }

        private void setUpConnectionReceiver(Context context) {
            ConnectivityManager connectManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Captured at construction so the first broadcast has a baseline; with no active
            // network the baseline is null, and the first connected broadcast then counts as a
            // change.
            mPreviousNetworkInfo = connectManager.getActiveNetworkInfo();
            mPreviousLocalIpAddress = getLocalIpAddress();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.
                    getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            ConnectivityManager connectManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo currentNetworkInfo = connectManager.getActiveNetworkInfo();
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            String currentLocalIpAddress = getLocalIpAddress();
            Log.i("ConnectionReceiver: noConnectivity=" + noConnectivity);
            Log.i("ConnectionReceiver: currentNetworkInfo=" + reason);
            Log.i("ConnectionReceiver: isFailover=" + isFailover);
            Log.i("ConnectionReceiver: currentNetworkInfo=" + currentNetworkInfo);
            Log.i("ConnectionReceiver: currentNetworkInfo=" + currentLocalIpAddress);
            Log.i("ConnectionReceiver: previousNetworkInfo=" + mPreviousNetworkInfo);
            Log.i("ConnectionReceiver: previousNetworkInfo=" + mPreviousLocalIpAddress);
            Log.i("ConnectionReceiver: otherNetworkInfo=" + otherNetworkInfo);

            try {
                // Connected and running with a changed network or IP leads to networkChanged
                // followed by a delayed register; connected and running but unchanged leads only
                // to the delayed register; connected but not running does nothing; not connected,
                // or no active network, leads to networkChanged.
                if (currentNetworkInfo != null) {
                    if (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        boolean appRunning = isApplicationRunning();
                        Log.d("Connection established appRunning: " + appRunning);
                        if (appRunning) {
                            boolean hasChanged = hasNetworkChanged(currentNetworkInfo, currentLocalIpAddress);
                            Log.i("ConnectionReceiver: hasNetworkChanged=" + hasChanged);
                            if (hasChanged) {
                                networkChanged();
                            }
                            registerDelayed();
                        }
                    } else {
                        networkChanged();
                    }
                } else {
                    networkChanged();
                }
            } catch (Exception e) {
                Log.w("Error while handling connectivity state change: " + e);
            }

            // The new state is saved even when handling threw, so the next broadcast is compared
            // against this one.
            mPreviousNetworkInfo = currentNetworkInfo;
            mPreviousLocalIpAddress = currentLocalIpAddress;
        }

        boolean hasNetworkChanged(final NetworkInfo currentNetworkInfo, String currentLocalIpAddress) {
            if (mPreviousNetworkInfo == null) {
                return true;
            }
            else if (currentNetworkInfo != null){
                if (mPreviousNetworkInfo.getType() != currentNetworkInfo.getType()) {
                    return true;
                }
                else if (mPreviousNetworkInfo.getType() == currentNetworkInfo.getType() &&
                        (currentLocalIpAddress == null ? mPreviousLocalIpAddress != null
                                : !currentLocalIpAddress.equals(mPreviousLocalIpAddress))) {
                    return true;
                }
            }
            return false;
        }

        public static String getLocalIpAddress() {
            try {
                // Walks the interfaces and their addresses in enumeration order and returns the
                // first non-loopback address in dotted IPv4 form, so IPv6 addresses never match.
                // Returns null when none is found or enumeration fails.
                for (Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                    NetworkInterface netI = enNetI.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String currIp = inetAddress.getHostAddress();
                            // only dotted IPv4 addresses
                            if (currIp.matches("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b")) {
                                return currIp;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex.toString());
            }
            return null;
        }
    }

    static {
        // Runs when the class is initialised, before any instance exists. ApplicationHandler uses
        // the no-argument Handler constructor, so it is bound to the looper of the thread that
        // first loads this class.
        sHandler = new ApplicationHandler();
        sSipManagerListener = new VippieSipManagerListener();
    }

    /**
     * Runs SIP manager operations on a dedicated looper thread.
     */
    static class NetHandler {

        /**
         * Message codes for InnerHandler. They reuse numbers from ApplicationHandler's codes
         * without conflict, because each handler only receives its own messages.
         */
        public static final int MSG_OPEN_SIP_MANAGER = 0;
        public static final int MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION = 1;
        public static final int MSG_REGISTER = 2;
        public static final int MSG_UNREGISTER = 3;
        public static final int MSG_RELEASE_ALL_NETWORK_SERVICES = 4;
        public static final int MSG_NETWORK_CHANGED = 5;

        /**
         * Created lazily by requestHandler on a new looper thread and reused from then on, so
         * every SIP operation runs one after another on that single thread.
         */
        private android.os.Handler mHandler;

        private NetHandler() {
        }

        static class InnerHandler extends android.os.Handler {

            public InnerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each case calls the SIP manager synchronously, so a slow open or register delays
                // every later message in the queue.
                switch (msg.what) {
                    case MSG_OPEN_SIP_MANAGER:
                        openSipManagerBlocking(false);
                        break;
                    case MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION:
                        openSipManagerBlocking(true);
                        break;
                    case MSG_REGISTER:
                        registerBlocking();
                        break;
                    case MSG_UNREGISTER:
                        try {
                            getSipManager().unregister();
                        } catch (ISipManager.SipManagerException e) {
                            Log.w("Error while unregistering", e);
                        }
                        break;
                    case MSG_RELEASE_ALL_NETWORK_SERVICES:
                        releaseAllNetworkServicesBlocking();
                        break;
                    case MSG_NETWORK_CHANGED:
                        try {
                            getSipManager().networkChanged();
                        } catch (ISipManager.SipManagerException e) {
                            Log.w("Error while unregistering", e);
                        }
                }
            }
        }

        public void register(final boolean fromPushNotification) {
            // Push-triggered and normal opens use different message codes, so
            // openSipManagerBlocking receives the matching flag.
            if (fromPushNotification) {
                requestHandler().sendEmptyMessage(MSG_OPEN_SIP_MANAGER_FROM_PUSH_NOTIFICATION);
            } else {
                requestHandler().sendEmptyMessage(MSG_OPEN_SIP_MANAGER);
            }
        }

        public void register() {
            // Removing first keeps at most one MSG_REGISTER queued, so repeated onReady calls do
            // not register twice in a row.
            requestHandler().removeMessages(MSG_REGISTER);
            requestHandler().sendEmptyMessage(MSG_REGISTER);
        }

        public void registerDelayed() {
            requestHandler().removeMessages(MSG_REGISTER);
            // Example: calls at 0 s and 2 s leave a single register due at 8 s.
            requestHandler().sendEmptyMessageDelayed(MSG_REGISTER, 1000 * 6);
        }

        public void close() {
            // Quitting discards the queued messages; the handler object is kept, so later posts go
            // to the stopped looper and are not handled.
            requestHandler().getLooper().quit();
        }

        public void unregister() {
            requestHandler().removeMessages(MSG_REGISTER);
            requestHandler().sendEmptyMessage(MSG_UNREGISTER);
        }

        public void networkChanged() {
            requestHandler().removeMessages(MSG_REGISTER);
            requestHandler().sendEmptyMessage(MSG_NETWORK_CHANGED);
        }

        public void releaseAllNetworkServices() {
            requestHandler().removeMessages(MSG_REGISTER);
            requestHandler().sendEmptyMessage(MSG_RELEASE_ALL_NETWORK_SERVICES);
        }

        private synchronized Handler requestHandler() {
            // Synchronized so that two threads calling at once cannot create two looper threads;
            // LooperCreator supplies the looper of its own thread.
            if (mHandler == null) {
                //Setup new handler in own thread
                LooperCreator requestHandlerLooperCreator = new LooperCreator();
                mHandler = new InnerHandler(requestHandlerLooperCreator.getLooper());
            }
            return mHandler;
        }
    }

    /**
     * Main thread {@link Handler} for toasts and application foreground changes.
     *
     * @see VippieApplication#showToast(String)
     * @see VippieApplication#showToast(int, Object...)
     * @see VippieApplication#setApplicationForeground(boolean, String)
     */
    protected static class ApplicationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String toastMessage;

            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    toastMessage = (String) msg.obj;
                    Toast.makeText(sContext, toastMessage, Toast.LENGTH_LONG).show();
                    break;

                case MSG_SHOW_TOAST_RES:
                    int resId = msg.arg1;
                    Object[] args = (Object[]) msg.obj;
                    // showToast(int) with no format arguments still passes an empty array rather
                    // than null, and getString accepts it; the null branch covers messages sent
                    // without an array.
                    if (args != null) {
                        toastMessage = sContext.getString(resId, args);
                    } else {
                        toastMessage = sContext.getString(resId);
                    }
                    Toast.makeText(sContext, toastMessage, Toast.LENGTH_LONG).show();
                    break;

                case MSG_APP_STATUS:
                    Pair<Boolean,String> pair = (Pair<Boolean,String>) msg.obj;
                    // Unboxing compares the requested state with sForeground; a message that
                    // repeats the current state is only logged.
                    if (sForeground != pair.first) {
                        sForeground = pair.first;
                        notifyApplicationForeground(pair.first);

                        // While the app is not marked running, each foreground change starts the
                        // events and notification services.
                        if(!isApplicationRunning()) {
                            EventsService.startService(sContext);
                            EventsServiceForTextMessage.startService(sContext);
                            NotificationService.startService(sContext);
                        }

                        Log.v(String.format("Application set foreground: %b from class: %s",
                                pair.first, pair.second));

                        // Going to the background unregisters from SIP, stops the SIP service and
                        // starts contact watching. Coming to the foreground recreates the
                        // registration scheduler and screen receiver and stops contact watching.
                        if (pair.first == false) {
                            try {
                                unregisterScreenStateReceiver();
                                destroyRegistrationScheduler();
                                // If unregister throws, the service stop and the contact-watch
                                // start that follow it are skipped.
                                getSipManager().unregister();
                                SipService.stopService(sContext);

                                Intent contactsIntent = new Intent(VippieApplication.getContext(), ContactWatchService.class);
                                VippieApplication.getContext().startService(contactsIntent);

                            } catch (ISipManager.SipManagerException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            initRegistrationScheduler();
                            // Unregistering first keeps a single registration of the screen
                            // receiver; an error from unregistering, such as when none was
                            // registered, is only logged.
                            unregisterScreenStateReceiver();
                            registerScreenStateReceiver();
                            VippieApplication.getContext().stopService(new Intent(VippieApplication.getContext(), ContactWatchService.class));
                        }

                    } else {
                        Log.v(String.format("Application set foreground skipped, app is in foreground: %b from class: %s",
                                pair.first, pair.second));
                    }
                    break;

            }
        }
    }

    /**
     * Main-thread handler created in the static initializer; showToast and
     * setApplicationForeground post to it.
     */
    protected static ApplicationHandler sHandler;

    /**
     * Cleared by exitApp; other code sets it through setHelloCheck.
     */
    private static boolean mHelloChecked = false;

    /**
     * Drives registration from SIP manager callbacks: onReady queues MSG_REGISTER when credentials
     * exist, and onRegistrationResult resets or advances the retry counter.
     */
    static class VippieSipManagerListener implements ISipManager.SipManagerListener {

        private VippieSipManagerListener() {
        }

        @Override
        public void onOpen(ISipManager sipManager) {
            Log.i("SipManager.onOpen");
        }

        @Override
        public void onReady(ISipManager sipManager) {
            Log.d("VippieApplication sipManager ready");
            // Only queues the register; registerBlocking repeats the credential checks and adds
            // the server and port checks on the NetHandler thread.
            if (VippieApplication.isRegisterPossible()) {
                Log.d("VippieApplication handleSipManagerRegister");
                sNetHandler.register();
            }
        }

        @Override
        public void onClose(ISipManager sipManager) {
            Log.w("SipManager.onClose");
        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {
            Log.v("SipManager.onRegistrationStarted()");
        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int responseCode,
                                         int accountIndex, String accountUserName) {
            // 200 means success and 0 is ignored; every other code counts as a failure and may
            // schedule a retry.
            switch (responseCode) {
                case 200:
                    // Success clears the failure count, any pending retry and the error dialog.
                    VippieApplication.mInvalidRegistrationAttempts = 0;
                    VippieApplication.cancelRegistrationScheduler();
                    VippieApplication.cancelRegistrationErrorMessage();
                    break;
                case 0:
                    break;
                default: {
                    boolean internetConnectionAvailable = VippieApplication.internetConnectionAvailable();
                    Log.d(String.format("AutoReregister enabled: %b internet: %b invalidRegAttempts: %d",
                            VippieApplication.mAutoReregisterEnabled, internetConnectionAvailable,
                            mInvalidRegistrationAttempts));
                    // Without auto re-registration or without internet, pending retries are
                    // cancelled instead; a later attempt can then come from a connectivity
                    // broadcast or a switch to the foreground.
                    if (VippieApplication.mAutoReregisterEnabled && internetConnectionAvailable) {
                        autoReregister();
                    } else {
                        if (sRegistrationScheduler != null) {
                            sRegistrationScheduler.cancel();
                        }
                    }
                }
            }
        }

        @Override
        public void onAccounts(ISipManager sipManager) {
        }

        private void autoReregister() {
            // Example: failures 1 through 5 retry after 5000 ms, and the sixth and later failures
            // retry after 30000 ms until a 200 result resets the count.
            mInvalidRegistrationAttempts++;
            int newDelay;
            if (mInvalidRegistrationAttempts <= VippieApplication.MAX_INVALID_REGISTRATION_ATTEMPTS) {
                newDelay = VippieApplication.SHORT_REREGISTER_DELAY;
            } else {
                newDelay = VippieApplication.LONG_REREGISTER_DELAY;
            }
            Log.d("Next registration attempt after: " + newDelay);

            //Cancel and register after newDelay
            VippieApplication.cancelRegistrationScheduler();
            VippieApplication.registerAfter(newDelay, false);
        }
    }

    /**
     * Receives foreground changes from notifyApplicationForeground; only one listener is kept, and
     * setting a new one replaces the old.
     */
    public interface ApplicationForegroundListener {
        void onApplicationInForeground(boolean inForeground);
    }

    /**
     * Delay in milliseconds before a requested foreground change takes effect, so a quick switch
     * to the background and back between activities cancels out.
     */
    private static final int MSG_DELAY = 3000;
    private static final int MSG_APP_STATUS = 7;
    private static final int MSG_SHOW_TOAST = 5;
    private static final int MSG_SHOW_TOAST_RES = 6;

    /**
     * Cleared by screen-off broadcasts and set by user-present broadcasts and by
     * setApplicationForeground; updateApplicationForeground combines it with sForeground.
     */
    private static boolean sScreenOn;
    /**
     * Current foreground state, written by ApplicationHandler on its thread and by
     * updateApplicationForeground on the executor thread.
     */
    private static boolean sForeground;
    private static ApplicationForegroundListener sForegroundListener;

    /**
     * IDs of messages recorded as received; add and remove are synchronized, duplicates are
     * allowed, and remove drops only the first match.
     */
    private static ArrayList<String> sLastRecievedMessageIDs = new ArrayList<String>();

    private static BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            try {
                // The work is handed to sExecutor so it runs off the main thread and in arrival
                // order.
                sExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String action = intent.getAction();
                        // ACTION_SCREEN_ON is in the filter but matches neither branch, so it
                        // changes nothing; the screen counts as on again only after user-present.
                        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            sScreenOn = false;
                            updateApplicationForeground();
                        }
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            sScreenOn = true;
                            updateApplicationForeground();
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returns the live list, not a copy.
     */
    public static ArrayList<String> getLastRecievedMessageIDs(){
        return sLastRecievedMessageIDs;
    }

    public static synchronized void addLastRecievedMessageID(String messageId){
        sLastRecievedMessageIDs.add(messageId);
    }

    public static synchronized void removeLastRecievedMessageID(String messageId){
        sLastRecievedMessageIDs.remove(messageId);
    }

    public static boolean isApplicationInForeground() {
        return sForeground;
    }

    public static boolean isApplicationOnScreen() {
        return sScreenOn;
    }

    public static boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top task: true when it belongs to another package, false when it is
        // this app or no task comes back.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo topActivity = tasks.get(0);
            if (!topActivity.topActivity.getPackageName().equals(sContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void setApplicationForeground(boolean foreground, String className) {
        // The screen is treated as on at once, while the foreground state itself changes only
        // after MSG_DELAY.
        sScreenOn = true;
        // Example: leaving activity A posts false to run 3000 ms later; if activity B posts true
        // 200 ms after that, the false message is removed, and when true runs it changes anything
        // only if sForeground was false.
        sHandler.removeMessages(MSG_APP_STATUS);
        Message msg = sHandler.obtainMessage(MSG_APP_STATUS);
        msg.obj = new Pair<Boolean, String>(foreground, className);
        sHandler.sendMessageDelayed(msg, MSG_DELAY);
        Log.v(String.format("Application set foreground scheduled: %b from classname: %s",
                foreground, className));
    }

    public static void updateApplicationForeground() {
        // Trace: screen-off sets sScreenOn false, so a foreground app becomes false and the
        // listener is told; user-present sets it true, but sForeground && true stays false, so
        // only setApplicationForeground(true) brings it back. This path only notifies and skips
        // the unregister and service changes made in ApplicationHandler.
        boolean currForeground = checkFullApplicationForegroundCondition(sForeground);
        Log.v(String.format("VippieApplication update foreground:%b prevForeground:%b",
                currForeground, sForeground));
        if (sForeground != currForeground) {
            sForeground = currForeground;
            notifyApplicationForeground(currForeground);
        }
    }

    private static boolean checkFullApplicationForegroundCondition(boolean baseForegroundState) {
        boolean isForeground = baseForegroundState && sScreenOn;

        Log.v(String.format("VippieApplication check foreground:%b (baseForegroundState:%b screenOn:%b)",
                isForeground, baseForegroundState, sScreenOn));

        return isForeground;
    }

    private static void notifyApplicationForeground(boolean foreground) {
        Log.i("Sip trigering register notifyApplicationForeground");
        // Becoming foreground always calls register, which reopens the SIP manager; going to the
        // background only informs the listener.
        if (foreground) {
            register();
        }

        if (sForegroundListener != null) {
            sForegroundListener.onApplicationInForeground(foreground);
        }
    }

    public static void setApplicationForegroundListener(ApplicationForegroundListener listener) {
        sForegroundListener = listener;
    }

    private static void registerScreenStateReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);

        try {
            // Failures are logged rather than thrown, so init and the foreground branch carry on
            // without the receiver.
            sContext.registerReceiver(screenStateReceiver, screenStateFilter);
        } catch (Exception e) {
            Log.w(String.format("VippieApplication error registering screen state receiver: %s", e));
        }
    }

    private static void unregisterScreenStateReceiver() {
        // unregisterReceiver throws when the receiver is not registered; that case is logged and
        // ignored, which lets callers unregister unconditionally.
        try {
            sContext.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
            Log.w(String.format("VippieApplication error unregistering screen state receiver: %s", e));
        }
    }

    /**
     * Null until onCreate assigns it.
     */
    public static AssetManager getAssetsManager() {
        return assetManager;
    }

    public static IWebApiServersProvider getWAServersProvider() {
        // Created lazily on first use and reused afterwards.
        if (mWAServersProvider == null) mWAServersProvider = new WebApiServersProvider();
        return mWAServersProvider;
    }

    public static void setHelloCheck(boolean value) {
        if (value) {
            mHelloChecked = true;
        } else {
            mHelloChecked = false;
        }
    }

    public static boolean wasHelloChecked() {
        return mHelloChecked;
    }

    public static void registerPushNotificationService(){
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }

    public static void unregisterPushNotificationService(){
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }

    public static void restartSipManager(){
        // Both requests go to the same NetHandler queue, so closing runs before the new open.
        releaseAllNetworkServices();
        register();
    }

    public static void clearData(Context context) {
        SettingsEditor editor = getSettings().getEditor();
        // Settings are reset, committed and written to the default shared preferences so the
        // stored values match the defaults; then profile, database and provider data are wiped,
        // followed by the SIP server list and saved sign-up states.
        editor.resetToDefaults();
        editor.commit();
        editor.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context));
        UserProfileProvider.clearAllData();
        VippieDatabase.clearData();
        DataProviderHelper.clearAllData(context);

        clearServers();
        clearRegistrationStates(context);
    }

    private static void clearServers() {
        (SipServersManager.getInstance()).clearServersList();
    }

    private static void clearRegistrationStates(Context context) {
        SignUpByNumberHandler signUpHandler = new SignUpByNumberHandler(context);
        signUpHandler.open("-1");
        signUpHandler.clearSavedStates();
        signUpHandler.close();
    }

    private static int getArrayId(Context context, String key) {

        // getIdentifier returns 0 when no array resource has that name.
        return context.getResources().getIdentifier(key, "array", context.getPackageName());
    }

    private static boolean isPortCorrect(int port) {
        // Any positive value passes, for example 5060; zero and negative values fail.
        return port > 0;
    }
}
