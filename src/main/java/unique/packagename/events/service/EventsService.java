/*
 * Processes locally changed non-text events (subtype other than 0) on a background thread and
 * hands each one to the factory for its type and subtype. startService must run first, because it
 * creates the handler that both triggers post to: a change under the events content URI and a
 * network reconnect. Each trigger cancels any pending run and schedules a new one, so a burst of
 * changes collapses into one run. A run happens only while internet is active; it dispatches the
 * dirty rows and then starts the sync service if the account has finished its first events sync.
 */
package unique.packagename.events.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

/**
 * Service to process messages queued and dispatch them to corresponding manager.
 */
public class EventsService {
    static final String TAG = "EventsService";
    /**
     * Delay time before we process queued events. Repeated changes within
     * the delay are handled by a single processing run.
     */
    private static final int MSG_PROCESS_EVENT = 1;
    /**
     * In milliseconds. Example: changes arrive at 0 ms and 300 ms; the second one removes the
     * pending message, so a single run starts at 800 ms.
     */
    private static final int MSG_PROCESS_EVENT_DELAY = 500;

    private static ServiceHandler mServiceHandler;
    private static OnDataChangedObserver mObserver;
    private static NetworkConnectionMonitor mNetworkConnectionMonitor;

    /**
     * Makes startService create the thread, observer and listener only once; nothing here sets it
     * back to false.
     */
    private static boolean isInited;

    private static INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {

        @Override
        public final void onNetworkConnectionStateChanged(INetworkConnectionMonitor monitor, boolean connected,
                Context context) {
            if (connected) {
                postProcessingEvents();
            }
        }
    };

    /**
     * The handler is built before the observer and the listener are registered, because both of
     * them post straight to mServiceHandler. The handler keeps only the application context.
     */
    public static void startService(Context context) {
        if (!isInited) {
            isInited = true;
            HandlerThread thread = new HandlerThread(TAG,
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            Looper serviceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(serviceLooper, context.getApplicationContext());
            mObserver = new OnDataChangedObserver(mServiceHandler);
            context.getContentResolver().registerContentObserver(EventsContract.DataColumns.CONTENT_URI, true, mObserver);
            mNetworkConnectionMonitor = new NetworkConnectionMonitor(context);
            mNetworkConnectionMonitor.init();
            mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);
        }
    }

    /**
     * Only the network monitor is released; the handler thread, the content observer and the
     * isInited flag stay as they are.
     */
    public static void stopService(Context context) {
        if (null != mNetworkConnectionMonitor) {
            mNetworkConnectionMonitor.release();
        }
    }

    private static void postProcessingEvents() {
        mServiceHandler.removeMessages(MSG_PROCESS_EVENT);
        mServiceHandler.sendEmptyMessageDelayed(MSG_PROCESS_EVENT,
                MSG_PROCESS_EVENT_DELAY);
    }

    private static void processEvent(Context context) {
        // Selects dirty rows whose process timestamp is unset or earlier than now, that have
        // deleted above -1, and whose subtype is not 0; text messages (subtype 0) are left to
        // EventsServiceForTextMessage.
        Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
                EventsContract.DataColumns.JOINED_PROJECTION,
                "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype!=0",
                new String[] {
                    Long.toString(new Date().getTime())
                }, null);

        if (null != cursor) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Columns 6 and 7 of the joined projection are read as type and subtype, as
                    // the warning below labels them.
                    IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                            cursor.getInt(7));
                    if (eventFactory == null) {
                        // A row with no matching factory is logged and passed to
                        // saveAndFinishProcessing instead of being dispatched.
                        EventData eventData = new EventData(cursor);
                        Log.w(TAG, "cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:"
                                + cursor.getInt(7) + " data:" + eventData);
                        eventData.saveAndFinishProcessing(context);
                        continue;
                    }
                    EventData eventData = eventFactory.newData(cursor);

                    if (eventData.isIncoming()) {
                        eventFactory.dispatchIncomingEvent(context, eventData);
                    } else {
                        eventFactory.dispatchOutgoingEvent(context, eventData);
                    }
                }
            }

            cursor.close();
        }
    }

    static class ServiceHandler extends Handler {

        private Context applicationcontext;

        public ServiceHandler(Looper looper, Context context) {
            super(looper);
            this.applicationcontext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_PROCESS_EVENT) {
                // With no active internet the message is dropped; the connection listener posts a
                // new one when the network returns, so pending rows are picked up then.
                if (mNetworkConnectionMonitor != null && mNetworkConnectionMonitor.isInternetConnectionActive()) {
                    processEvent(applicationcontext);
                    Account account = Authenticator.getAccount(applicationcontext);
                    // The sync service starts only when the account's user data holds exactly the
                    // string "true" under the first-sync-finished key; a missing value counts as
                    // not finished.
                    if (account != null &&
                            "true".equals(AccountManager.get(applicationcontext).getUserData(account, "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED"))) {
                        EventsSyncService.startService(applicationcontext);
                    }
                }
            }
        }

    }

    static class OnDataChangedObserver extends ContentObserver {

        public OnDataChangedObserver(Handler handler) {
            super(handler);
        }

        /**
         * Left empty, so only the two-argument overload, which the framework calls with the
         * changed URI, schedules processing. The callback runs on the service handler's thread
         * because the observer was built with that handler.
         */
        @Override
        public void onChange(boolean selfChange) {
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            postProcessingEvents();
        }
    }

}
