/*
 * Caches contacts' presence from presence notify broadcasts and publishes the user's own presence
 * through SipService. A notify is parsed on a single background executor, merged into a pending
 * map and, after a 4-second debounce, stored in the shared static storage, announced to listeners
 * and copied into the cache that getPresenceInfo reads. Subscribe, unsubscribe, publish and flush
 * tasks all share that executor, so they run one at a time in submission order. open() must come
 * before any of them because it creates the executor.
 */
package unique.packagename.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.service.SipService;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class RlmiPresenceManager implements ISipManager.SipManagerListener, ISipPresenceManager {


  public static final String TAG = "Rlmi";

  /**
   * Shared result for null or unknown URIs, with status 3 and timestamp 0; the same status
   * arriving for the user's own id makes handleMyPresence republish instead of updating the
   * profile.
   */
  public static final PresenceInfo NULL_PRESENCE_INFO = new RlmiSinglePresenceInfo(3, 0);

  public static final int MSG_RESUBSCRIBE = 0;
  public static final int RESUBSCRIBE_DELAY = 5000;

  public static final int MSG_INIT_BACKGROUND_SUBSCRIBER = 2;
  public static final int INIT_BACKGROUND_SUBSCRIBER_DELAY = 5 * 1000;

  private static final int STORE_PRESENCES_DELAY = 1000 * 4;
  public static final int SUBSCRIBE_DELAY = 5000;

  /**
   * Duplicate listeners are ignored, and each notify loop walks a snapshot, so adding or removing
   * a listener inside a callback leaves the running loop unchanged.
   */
  private CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener>();
  private boolean mIsInited;
  private int mVersionCounter;

  private ScheduledExecutorService mExecutor;
  /**
   * Updates waiting for the next flush, keyed by user id; a later update for the same id
   * overwrites the earlier one.
   */
  private final HashMap<String, PresenceInfo> mPresencesForFlush = new HashMap<String, PresenceInfo>();
  private ScheduledFuture<?> mScheduledStorePresenceFuture;
  private RlmiPresenceInfo mLastFullRlmiPresenceInfo;
  /**
   * Keyed by the user part of the SIP URI; every access locks this map because readers and the
   * flush task run on different threads.
   */
  private final HashMap<String, PresenceInfo> mCachedPresences = new HashMap<String, PresenceInfo>();
  private boolean mIsSubscribed=false;
  private boolean mIsPublished = false;

  PresenceInfo mMyCurrentPresence;

  private ApplicationBackgroundSubscribeHandler mApplicationBackgroundSubscribeHandler;

  /**
   * The no-argument Handler binds to the looper of the thread running the constructor, so the
   * manager must be built on a thread that has one.
   */
  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {

        case MSG_RESUBSCRIBE:
          doRefreshSubscription();
          break;
      }

    }
  };
  /**
   * Registered for two actions, but only the notify action is handled; delivery is on the main
   * thread, so parsing is passed to the executor.
   */
  private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dalromex.whizxpress.SIP_PRESENCE_NOTIFY".equals(action)) {
        handleReceivedNotify(intent);


      }
    }
  };
  private Context mContext;

  public RlmiPresenceManager(final Context context) {
    mContext = context;
    initPresenceStorage();


    mApplicationBackgroundSubscribeHandler = new ApplicationBackgroundSubscribeHandler(context, this);
  }

  private static IRlmiPresenceStorage sPresenceStorage;
  private static IRlmiPresenceStorage sStorageOverride;

  /**
   * Replaces the storage shared by all instances; if it is null, the next constructed manager
   * creates the phonebook-backed default.
   */
  public static void setStorageInstance(IRlmiPresenceStorage storage) {
    sPresenceStorage = storage;
  }

  public static IRlmiPresenceStorage getStorageOverride() {
    return sStorageOverride;
  }

  public static void setStorageOverride(IRlmiPresenceStorage storage) {
    sStorageOverride = storage;
  }


  @Override
  public void addPresenceListener(ISipPresenceManager.ISipPresenceListener listener) {
    if (listener == null) {
      return;
    }

    mListeners.add(listener);

  }

  @Override
  public PresenceInfo getPresenceInfo(SipUri sipUri, long timestamp) {
    if (sipUri == null) {
      return getNullPresenceInfo();
    }

    String uri = sipUri.getUser();

    PresenceInfo presenceInfo;
    synchronized (mCachedPresences) {
      presenceInfo = mCachedPresences.get(uri);
    }
    if (presenceInfo == null) {
      return getNullPresenceInfo();
    }

    return presenceInfo;
  }

  @Override
  public void getSettingsPrivacy() {
  }

  @Override
  public void sendSettingsPrivacy(final Privacy privacy1) {
  }

  @Override
  public void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener settingsPrivacyListener) {
  }

  /**
   * Debounces the flush: each call pushes the store task to 4 seconds after itself. Example:
   * batches at 0 s and 2 s schedule a flush at 4 s, then cancel it for 6 s, so both are stored
   * together. A task that is already running can't be cancelled with false, so no new one is
   * scheduled then.
   */
  private void updatePresenceInfo(Map<String, PresenceInfo> infos) {
    synchronized (mPresencesForFlush) {
      mPresencesForFlush.putAll(infos);
    }
    // reschedule the store task only if the pending one is gone or could be cancelled
    if (mScheduledStorePresenceFuture == null || mScheduledStorePresenceFuture.isDone()
        || mScheduledStorePresenceFuture.cancel(false)) {
      mScheduledStorePresenceFuture = mExecutor.schedule(new StorePresenceTask(), STORE_PRESENCES_DELAY, TimeUnit.MILLISECONDS);
    }
    final String myId = VippieApplication.getSettings().getUserName();
    if (infos.get(myId) != null) {
      handleMyPresence(infos.get(myId));
    }
  }


  /**
   * Status 3 republishes the stored profile and leaves it unchanged. Any other status is written
   * to the profile with its text and avatar time and committed, then published once until
   * onRegistrationResult clears mIsPublished.
   */
  private void handleMyPresence(final PresenceInfo newInfo) {
    if (newInfo.getPresenceStatus() == 3) {
      publishMyPresence();
      mIsPublished = true;
      return;
    }

    mMyCurrentPresence = newInfo;
    final IUserProfileEditor profileEditor = UserProfileProvider.getMyProfile().edit();
    profileEditor.setPresenceStatus(newInfo.getPresenceStatus());
    profileEditor.setPresenceText(newInfo.getPresenceText());
    profileEditor.setAvatarTimestamp(newInfo.getAvatarLastChange());
    profileEditor.commit();
    notifyMyPresenceChanged(newInfo);
    if (mIsPublished == false) {
      publishMyPresence();
      mIsPublished = true;
    }
    return;
  }

  private void notifyMyPresenceChanged(PresenceInfo newInfo) {
  }

  @Override
  public void removePresenceListener(ISipPresenceManager.ISipPresenceListener listener) {
    if (listener == null) {
      return;
    }
    mListeners.remove(listener);
  }

  @Override
  public void publishMyPresence() {
    publishMyPresence(-1);
  }

  @Override
  public void publishMyPresence(final boolean avatar, final boolean changeAvatar) {
    publishMyPresence(-1);
  }

  /**
   * Builds the body from the profile's avatar timestamp, formatted with VersionManager.SDF, and
   * its XML-escaped text. Status -1 means the profile's stored status; release passes 3.
   */
  private void publishMyPresence(int status) {
    final IUserProfile myProfile =UserProfileProvider.getMyProfile();

    final String rlmiPidfPresenceinfo = String.format("<alc>%s</alc><text>%s</text>",
        VersionManager.SDF.format(myProfile.getAvatarTimestamp()),
        StringUtils.escapeXml(myProfile.getPresenceText()));
    if (status == -1) {
      submit(new PublishMyPresenceTask(myProfile.getPresenceStatus(), rlmiPidfPresenceinfo));
    } else {
      submit(new PublishMyPresenceTask(status, rlmiPidfPresenceinfo));
    }
  }

  /**
   * Any exception from SipService is logged and swallowed, so a failed publish is not retried.
   */
  private static void publishMyPresenceBlocking(int status, String rlmiPidfPresenceinfo) {
    try {
      SipService.publishMyPresence(status, rlmiPidfPresenceinfo);
    } catch (Exception e1) {
      Log.e(TAG, "", e1);
    }
  }

  private void setSubscribed(boolean subscribe) {
    this.mIsSubscribed = subscribe;
  }

  private boolean isSubscribed() {
    return this.mIsSubscribed;
  }

  private void notifyPresence(HashMap<String, PresenceInfo> mPresencesForFlush) {
    for (PresenceInfo presence : mPresencesForFlush.values()) {
      notifyPresenceChange(presence.getUri(), presence.getPresenceStatus(), presence.getPresenceText());
    }
  }

  private void notifyAlcChange(SipUri uri, long lastChange) {
  }

  /**
   * Each listener gets one onPresenceChanged per entry, taking the URI from the entry, not from
   * the map key.
   */
  private void notifyPresenceChange(SipUri uri, int status, String text) {
    for (ISipPresenceManager.ISipPresenceListener listener : mListeners) {
      listener.onPresenceChanged(uri,status,text);
    }
  }

  private void notifyPresenceChanged() {
    for (ISipPresenceManager.ISipPresenceListener listener : mListeners) {
      listener.onAllPresencesChanged();
    }
  }

  /**
   * A single worker thread, so queued and scheduled tasks never overlap.
   */
  private synchronized void createExecutorIfNeeded() {
    if (mExecutor == null) {
      mExecutor = Executors.newSingleThreadScheduledExecutor();
    }
  }

  /**
   * Throws NullPointerException before open() or after close(), when mExecutor is null.
   */
  private synchronized void submit(final Runnable task) {
    mExecutor.submit(task);
  }

  private synchronized void closeExecutor() {
    if (mExecutor != null) {
      // shutdown() still runs tasks already queued, such as the status-3 publish that release
      // queues just before.
      mExecutor.shutdown();
      mExecutor = null;
    }
  }

  private static void validatePresenceStatus(int presenceStatus) {
    switch (presenceStatus) {
      case 2:
      case 3:
      case 4:
      case 5:
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void open() {
    init();
  }

  @Override
  public void close() {
    release();
  }

  @Override
  public void onOpen(ISipManager sipManager) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.dalromex.whizxpress.SIP_PRESENCE");
    filter.addAction("com.dalromex.whizxpress.SIP_PRESENCE_NOTIFY");
    try {
      // On Android 13 and later the receiver is not exported, so broadcasts from other apps are
      // not delivered; a registration failure is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        mContext.registerReceiver(mPresenceReceiver, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
      } else {
        mContext.registerReceiver(mPresenceReceiver, new IntentFilter(filter));
      }
    } catch (Exception e) {
      Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
    }
  }

  private synchronized void initPresenceStorage() {
    if (sPresenceStorage == null) {
      sPresenceStorage = new RlmiPhonebookPresenceStorage(mContext);
    }
  }

  private synchronized void releasePresenceStorage() {
    if (sPresenceStorage != null) {
      sPresenceStorage.release();
      sPresenceStorage = null;
    }
  }

  private synchronized void storePresence(Map<String, PresenceInfo> infos) {
    if (sPresenceStorage != null) {
      sPresenceStorage.storePresenceInfo(infos);
    }
  }

  private synchronized void init() {
    createExecutorIfNeeded();
    mIsInited = true;
    setSubscribed(false);
  }

  /**
   * Returns at once unless init ran. A subscribed manager unsubscribes on the calling thread, then
   * queues a status-3 publish before the executor shuts down; an unregister error is only logged.
   */
  private synchronized void release() {
    if (!mIsInited) {
      return;
    }
    mIsInited = false;
    mVersionCounter = 0;
    if (mIsSubscribed) {
      unsubscribeFromResourceListBlocking();
      publishMyPresence(3);
    }
    closeExecutor();
    mListeners.clear();
    try {
      mContext.unregisterReceiver(mPresenceReceiver);
    } catch (Exception e) {
      Log.w(TAG, "Unregistering presence receiver");
    }
    mApplicationBackgroundSubscribeHandler.release();
  }


  @Override
  public void onReady(ISipManager sipManager) {

  }

  @Override
  public void onClose(ISipManager sipManager) {

  }

  @Override
  public void onRegistrationStarted(ISipManager sipManager) {

  }

  @Override
  public void onAccounts(ISipManager sipManager) {

  }

  @Override
  public void onRegistrationResult(ISipManager sipManager, int resultCode, int lastCode, String lastStatus) {
    // Acts only when the code changes, and any change clears both flags. Example: 200 after 200 is
    // ignored; a move to 200 subscribes if the app is in the foreground; a move to any other code
    // empties the cache.
    if (lastCode != resultCode) {
      setSubscribed(false);
      mIsPublished = false;
      if (resultCode != 200) {
        setAllPresencesToOffline();
      } else {
        if (VippieApplication.isApplicationInForeground() && !isSubscribed()) {
          subscribeToResourceList();
        }
      }

    }
  }

  /**
   * With the cache empty, getPresenceInfo returns NULL_PRESENCE_INFO for every contact; listeners
   * get one onAllPresencesChanged, not one call per contact.
   */
  private void setAllPresencesToOffline() {
    synchronized (mCachedPresences) {
      mCachedPresences.clear();
    }
    notifyPresenceChanged();

  }

  void subscribeToResourceList() {
    // Nothing is queued while the background subscribe handler disallows it; the task itself skips
    // if already subscribed.
    if (mApplicationBackgroundSubscribeHandler.isSubscribeAllowed()) {
      submit(new SubscribeForPresenceTask(true));
    }
  }

  private void refreshSubscription(String reason) {
    submit(new SubscribeForPresenceTask(false));
    submit(new SubscribeForPresenceTask(true));
  }

  void unsubscribeFromResourceList() {
    submit(new SubscribeForPresenceTask(false));
  }

  /**
   * Runs on the caller's thread so the unsubscribe finishes before release shuts the executor
   * down.
   */
  private void unsubscribeFromResourceListBlocking() {
    new SubscribeForPresenceTask(false).run();
  }

  @Override
  public void onContacsChanged() {
  }

  @Override
  public void registerPresenceChangedReceiver(Context context,
      SipUri uri, long timestamp,
      BroadcastReceiver receiver) {
  }

  @Override
  public void unRegisterPresenceChangedReceiver(Context context,
      SipUri uri, BroadcastReceiver receiver) {
  }

  private void handleReceivedNotify(Intent intent) {
    String content = intent.getStringExtra("EXTRA_CONTENT");
    if (content == null) {
      return;
    }
    submit(new HandleNotifyTask(content));
  }

  private PresenceInfo getNullPresenceInfo() {
    return NULL_PRESENCE_INFO;
  }

  private void refreshSubscription() {
    mHandler.removeMessages(MSG_RESUBSCRIBE);
    Message msg = mHandler.obtainMessage(MSG_RESUBSCRIBE);
    mHandler.sendMessageDelayed(msg, RESUBSCRIBE_DELAY);
  }

  private void doRefreshSubscription() {
    refreshSubscription();
  }

  @Override
  public void refreshAllPresences() {

  }

  class SubscribeForPresenceTask implements Runnable {

    private boolean mSubscribe;

    public SubscribeForPresenceTask(boolean subscribe) {
      mSubscribe = subscribe;
    }

    @Override
    public void run() {
      final Settings settings = VippieApplication.getSettings();
      final String resourceListUri = String.format("sip:%s@%s", settings.getUserName(), settings.getSipServer());

      if (mSubscribe == true) {
        // Skips when already in the requested state. The flag flips only if SipService returns
        // normally; after an exception it stays, so a later task for the same state is not
        // skipped.
        if (mSubscribe == isSubscribed()) {
          Log.w(TAG, "RlmiPresenceManager subscribe skipped - already subscribed");
          return;
        }
        mVersionCounter = 0;
        try {
          SipService.rlmiSubscribeToList(resourceListUri);
          setSubscribed(mSubscribe);
        } catch (Exception e) {
          Log.w(TAG, "Error while subscribing for presence list", e);
        }

      } else {
        if (mSubscribe == isSubscribed()) {
          Log.w(TAG, "RlmiPresenceManager unsubscribe skipped - already unsubscribed");
          return;
        }
        try {
          SipService.rlmiUnsubscribeFromList(resourceListUri);
          setSubscribed(mSubscribe);
        } catch (Exception e) {
          Log.w(TAG, "Error while unsubscribing from presence list", e);
        }
      }

    }
  }

  class StorePresenceTask implements Runnable {

    private StorePresenceTask() {
    }

    @Override
    public void run() {

      // Holds the pending-map lock for the whole flush, so updatePresenceInfo waits; the cache
      // lock is only taken inside it, never the other way round.
      synchronized (mPresencesForFlush) {
        // drop presences that are already cached unchanged
        Iterator<Map.Entry<String, PresenceInfo>> iterator = mPresencesForFlush.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, PresenceInfo> info = iterator.next();
          boolean cached;
          synchronized (mCachedPresences) {
            // Compared with equals against every cached value, not by key, so an entry equal to
            // any cached one is neither stored nor announced.
            cached = mCachedPresences.containsValue(info.getValue());
          }
          if (cached) {
            iterator.remove();
          }
        }
        storePresence(mPresencesForFlush);
        notifyPresence(mPresencesForFlush);
        synchronized (mCachedPresences) {
          mCachedPresences.putAll(mPresencesForFlush);
        }
        // Cleared only after storing, notifying and caching, so the next batch starts empty.
        mPresencesForFlush.clear();
      }
    }

  }

  class HandleNotifyTask implements Runnable {

    private String mNotify;

    public HandleNotifyTask(String notifyContent) {
      mNotify = notifyContent;

    }

    @Override
    public void run() {
      try {
        // An IOException from either parse is logged and the notify is dropped.
        RlmiNotify rlmiNotify = RlmiNotify.parse(mNotify);
        RlmiPresenceInfo rlmiPresenceInfo = RlmiPresenceInfo.parse(rlmiNotify);
        int version = rlmiPresenceInfo.getVersion();
        if (rlmiPresenceInfo.isFullState()) {
          handleFullStateNotify(rlmiPresenceInfo, version);
        } else {
          handlePartialStateNotify(rlmiPresenceInfo, version);
        }

      } catch (IOException e) {
        Log.e(TAG, "RlmiPresenceManager Unable to handle Notify", e);
      }
    }

    private void handleFullStateNotify(RlmiPresenceInfo info, int version) {
    }


    private void handleRemotelyDeletedContacts(RlmiPresenceInfo info) {
      Map<String, PresenceInfo> presenceInfoMap = findDeletedContacts(info, mLastFullRlmiPresenceInfo);
      int count = presenceInfoMap.size();
      if (count > 0) {
        Log.w(TAG, "RlmiPresenceManager Detected remotely deleted contacts: " + count);
        for (String deletedPresenceContact : presenceInfoMap.keySet()) {

        }

      }
    }

    /**
     * Returns the second argument's entries whose keys are missing from the first. Example: keys
     * {a, b} then {b, c} yield {c}.
     */
    private Map<String, PresenceInfo> findDeletedContacts(RlmiPresenceInfo last, RlmiPresenceInfo next) {
      Map<String, PresenceInfo> deletedContacts = new HashMap<String, PresenceInfo>();
      Map<String, PresenceInfo> mapLast = last.getPresenceInfoMap();
      Map<String, PresenceInfo> mapNext = next.getPresenceInfoMap();
      for (String key : mapNext.keySet()) {
        if (mapLast.containsKey(key) == false) {
          deletedContacts.put(key, mapNext.get(key));
        }
      }
      return deletedContacts;
    }

    private void handlePartialStateNotify(RlmiPresenceInfo info, int version) {
      updatePresenceInfo(info.getPresenceInfoMap());
    }
  }

  /**
   * Holds only the status and body built when queued, so a later profile change does not affect
   * what this task publishes.
   */
  static class PublishMyPresenceTask implements Runnable {

    private int mPresenceStatus;
    private String mPresenceText;

    public PublishMyPresenceTask(int status, String pidfPresenceinfo) {
      mPresenceStatus = status;
      mPresenceText = pidfPresenceinfo;
    }

    @Override
    public void run() {
      publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
    }
  }

}
