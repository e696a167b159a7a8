/*
 * Works like EventsService but only for text messages: its query keeps rows with subtype 0, so the
 * two services split the dirty rows between them without overlap. It owns its own handler thread,
 * content observer and network listener, all created once by startService. A change under the
 * events content URI or a network reconnect cancels the pending run and schedules a new one after
 * a short delay. On that thread the run happens only with internet active; it dispatches each row
 * through its factory and then starts the sync service once the first events sync is marked
 * finished.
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
 * <b>This is only for text messages (subtype 0).</b>
 */
public class EventsServiceForTextMessage {
    /**
     * Same tag as EventsService, so this service's thread and its log lines carry that name too.
     */
    static final String TAG = "EventsService";
    /**
     * Delay time before we process queued events. Repeated changes within
     * the delay are handled by a single processing run.
     */
    private static final int MSG_PROCESS_EVENT = 1;
    /**
     * Delay in milliseconds. Example: three changes 100 ms apart each reschedule the message,
     * which leaves one run 500 ms after the last change.
     */
    private static final int MSG_PROCESS_EVENT_DELAY = 500;

    private static ServiceHandler mServiceHandler;
    private static OnDataChangedObserver mObserver;
    private static NetworkConnectionMonitor mNetworkConnectionMonitor;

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
     * Both the observer and the network listener call postProcessingEvents, which uses
     * mServiceHandler, so the handler is created before either one is registered.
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
     * Releases only the network monitor; the observer stays registered and isInited stays true.
     */
    public static void stopService(Context context) {
        if (null != mNetworkConnectionMonitor) {
            mNetworkConnectionMonitor.release();
        }
    }

    private static void postProcessingEvents() {
        // Removing the message before sending it keeps at most one processing message queued.
        mServiceHandler.removeMessages(MSG_PROCESS_EVENT);
        mServiceHandler.sendEmptyMessageDelayed(MSG_PROCESS_EVENT,
                MSG_PROCESS_EVENT_DELAY);
    }

    private static void processEvent(Context context) {
        // The current time in milliseconds is the only bound argument; it is compared against
        // process_timestamp so that rows due later are skipped.
        Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
                EventsContract.DataColumns.JOINED_PROJECTION,
                "dirty > 0 AND (process_timestamp is null OR process_timestamp < ?) AND deleted>-1 AND subtype=0",
                new String[] {
                    Long.toString(new Date().getTime())
                }, null);

        if (null != cursor) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6),
                            cursor.getInt(7));
                    // A type and subtype pair with no factory is logged together with the row data
                    // and finished through saveAndFinishProcessing rather than dispatched.
                    if (eventFactory == null) {
                        EventData eventData = new EventData(cursor);
                        Log.w(TAG, "cannot bind a factory to type:" + cursor.getInt(6) + " and subtype:"
                                + cursor.getInt(7) + " data:" + eventData);
                        eventData.saveAndFinishProcessing(context);
                        continue;
                    }
                    EventData eventData = eventFactory.newData(cursor);

                    // isIncoming decides which of the factory's two dispatch paths handles the
                    // row.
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
                // Processing is skipped while offline; the network listener schedules another run
                // on reconnect.
                if (mNetworkConnectionMonitor != null && mNetworkConnectionMonitor.isInternetConnectionActive()) {
                    processEvent(applicationcontext);
                    Account account = Authenticator.getAccount(applicationcontext);
                    // Only the exact string "true" in the account's user data starts the sync
                    // service; a missing account or value leaves it unstarted.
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
         * Empty on purpose: scheduling happens only in the two-argument overload, which runs on
         * this service's handler thread.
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
