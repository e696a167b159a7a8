/*
 * Runs a two-way sync between the local event and thread tables and a remote server, started by
 * the platform's sync framework. onPerformSync first gathers locally changed rows into an
 * EventsIdCollector and uploads them. It then downloads events in ranges and writes them as
 * content provider batches, and runs the command and mark-as-read steps. Finally it fetches
 * changed threads if the server reports a newer thread date. Progress and outcome go out as
 * broadcasts and as AccountManager user data on the account. Download and thread cursors are kept
 * as dates in that user data between runs.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "EventsSyncAdapter";

    /**
     * Key under which the server's Last-Modified header is stored after a successful event
     * download and sent back on the next request.
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";

    /**
     * Key storing the last X-Threads-Last-Modified value whose threads were fetched successfully.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";
    /**
     * Used both as the broadcast action and as the extra name whose value is EVENTS_SYNC_STARTED
     * or EVENTS_SYNC_FINISHED.
     */
    public static final String EVENTS_SYNC_ACTION = "com.dalromex.whizxpress.EVENTS_SYNC";
    public static final String EVENTS_SYNC_CUSTOM = "com.dalromex.whizxpress.EVENTS_SYNC_CUSTOM";
    /**
     * These status constants double as AccountManager user data keys, each holding the string
     * "true" or "false".
     */
    public static final String EVENTS_SYNC_STARTED = "com.dalromex.whizxpress.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FAILED = "com.dalromex.whizxpress.EVENTS_SYNC_FAILED";
    public static final String EVENTS_FIRST_TIME_SYNC_FINISHED = "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED";
    public static final String EVENTS_SYNC_FINISHED = "com.dalromex.whizxpress.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_LAST_DATE = "com.dalromex.whizxpress.EVENTS_SYNC_LAST_DATE";

    /**
     * Size of each download range; a reported count at or above this switches downloadEvents to
     * paged requests.
     */
    private static final int EVENTS_PER_REQUEST = 500;
    /**
     * Number of consecutive failed range requests that ends paging; a successful range resets the
     * count.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Upload runs before download, so local starred, unstarred and deleted changes reach the
     * server before its state is pulled. With a null account nothing happens and no broadcast is
     * sent.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AccountManager am = AccountManager.get(getContext());
        if (account != null) {
            Intent broadcast = new Intent(EVENTS_SYNC_ACTION);
            broadcast.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
            getContext().sendBroadcast(broadcast);

            am.setUserData(account, EVENTS_SYNC_STARTED, Boolean.TRUE.toString());
            EventsIdCollector eventsIdCollector = new EventsIdCollector();
            collectEventsToUpload(eventsIdCollector);
            collectThreadsToUpload(eventsIdCollector);
            // The upload request is skipped entirely when nothing changed locally.
            if (!eventsIdCollector.isEmpty()) {
                uploadEventsAndThreads(eventsIdCollector);
            }
            String lastModified = downloadEvents(account, syncResult);
            // Threads are checked only when the event response carried an X-Threads-Last-Modified
            // header.
            if (!TextUtils.isEmpty(lastModified)) {
                downloadThreadsIfNeeded(account, lastModified);
            }
            // hasError becomes true when downloadEvents increments numIoExceptions, so the FAILED
            // flag follows the download result; the FINISHED flag is set to true either way.
            if (!syncResult.hasError()) {
                final String firstTimeSynced = am.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
                // The first-time flag is written once and never cleared here; downloadEvents reads
                // it to decide whether to request all events.
                if (TextUtils.isEmpty(firstTimeSynced)) {
                    am.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, Boolean.TRUE.toString());
                }
                am.setUserData(account, EVENTS_SYNC_FINISHED, Boolean.TRUE.toString());
                am.setUserData(account, EVENTS_SYNC_FAILED, Boolean.FALSE.toString());
            } else {
                am.setUserData(account, EVENTS_SYNC_FINISHED, Boolean.TRUE.toString());
                am.setUserData(account, EVENTS_SYNC_FAILED, Boolean.TRUE.toString());
            }
            broadcast = new Intent(EVENTS_SYNC_ACTION);
            broadcast.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
            getContext().sendBroadcast(broadcast);
            am.setUserData(account, EVENTS_SYNC_STARTED, Boolean.FALSE.toString());
        }
    }

    private void collectEventsToUpload(EventsIdCollector eventsIdCollector) {
        // SQL binds AND tighter than OR, so this selects (source_id >= 0 AND sync >= 1) OR deleted
        // >= 1: deleted rows are picked up whatever their source_id.
        Cursor c = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id >=0 AND sync>=1 OR deleted>=1", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long id = c.getLong(1);
                int deleted = c.getInt(20);
                // Deleted rows go only to the delete list; the starred checks below are not made
                // for them.
                if (deleted > 0) {
                    eventsIdCollector.idsToDelete.add(id);
                } else {
                    // Rows whose column 15 is zero are skipped, so they are sent as neither
                    // starred nor unstarred.
                    boolean starredExists = c.getInt(15) > 0;
                    if (starredExists) {
                        boolean starred = c.getInt(19) > 0;
                        if (starred) {
                            eventsIdCollector.idsToStarred.add(id);
                        } else {
                            eventsIdCollector.idsToUnStarred.add(id);
                        }
                    }
                }
            }
            c.close();
        }
    }

    private void collectThreadsToUpload(EventsIdCollector eventsIdCollector) {
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Archived state is encoded as 1 when the column is positive and 2 otherwise, so a
                // zero column gives 2, never 0.
                int isArchived = cursor.getInt(4) > 0 ? 1 : 2;
                eventsIdCollector.thItems.add(new EventsIdCollector.Item(cursor.getInt(2), isArchived, cursor.getString(1)));
            }
            cursor.close();
        }
    }

    /**
     * Local state changes only after an OK response; on any other status the delete and sync flags
     * stay set and the same rows are collected again on the next sync.
     */
    private void uploadEventsAndThreads(EventsIdCollector eventsIdCollector) {
        EventsUploadHttpAction action = new EventsUploadHttpAction(eventsIdCollector);
        HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            if (!eventsIdCollector.idsToDelete.isEmpty()) {
                // Rows are removed by source_id using the ids read from column 1 in
                // collectEventsToUpload.
                deleteEvents(eventsIdCollector.idsToDelete);
            }
            List<Long> marksAsSynced = eventsIdCollector.getMarkAsSyncedEvents();
            if (!marksAsSynced.isEmpty()) {
                markEventsAsSynced(marksAsSynced);
            }
            List<String> markAsSyncedThreads = eventsIdCollector.getMarkAsSyncedThreads();
            if (!markAsSyncedThreads.isEmpty()) {
                markThreadsAsSynced(markAsSyncedThreads);
            }
        }
    }

    /**
     * The numeric ids are joined into the IN list directly; the caller passes only a non-empty
     * list.
     */
    private void deleteEvents(List<Long> ids) {
        getContext().getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, "source_id in (" + TextUtils.join(",", ids) + ")", null);
    }

    private void markEventsAsSynced(List<Long> ids) {
        ContentValues cv = new ContentValues();
        cv.put("sync", 0);
        getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, cv, "source_id in (" + TextUtils.join(",", ids) + ")", null);
    }

    /**
     * Clearing th_sync keeps these threads out of the next collectThreadsToUpload query.
     */
    private void markThreadsAsSynced(List<String> threadNumbers) {
        ContentValues cv = new ContentValues();
        cv.put("th_sync", 0);
        getContext().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, cv, "th_number in (" + joinQuoted(threadNumbers) + ")", null);
    }

    // Quotes each value as an SQL string literal and joins them with commas
    private static String joinQuoted(Collection<String> values) {
        // Callers pass only non-empty collections, so the resulting IN list is never empty.
        List<String> quoted = new ArrayList<String>();
        for (String value : values) {
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return TextUtils.join(",", quoted);
    }

    /**
     * Returns the X-Threads-Last-Modified header, or null when the first request failed or sent no
     * headers. The stored date is advanced, commands run and unsynced rows removed only when no
     * request and no batch write failed.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {
        String lastModified = null;
        boolean batchFailed = false;
        AccountManager am = AccountManager.get(getContext());
        String lastDate = am.getUserData(account, SYNC_LAST_DATE);
        final String syncFinished = am.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
        // Any stored value other than "true", including none, asks the server for all events.
        boolean syncAllEvents = null == syncFinished || !Boolean.TRUE.toString().equals(syncFinished);
        EventsDownloadHttpAction eventsDownloadHttpAction = new EventsDownloadHttpAction(getContext(), syncAllEvents);
        // The first request asks for range 0 to 500; its results hold the total count used to
        // decide on paging.
        eventsDownloadHttpAction.setRange(0, EVENTS_PER_REQUEST);
        if (!TextUtils.isEmpty(lastDate)) {
            eventsDownloadHttpAction.setLastModDate(lastDate);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), eventsDownloadHttpAction);
        boolean failed = false;
        List<EventData> commandsToProcess = new ArrayList<EventData>();
        List<EventData> eventsToMarkAsRead = new ArrayList<EventData>();
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                lastDate = headers.get("Last-Modified");
                lastModified = headers.get("X-Threads-Last-Modified");
            }
            String[] rangeResults = response.getResults();
            int eventsCount = parseEventCount(rangeResults);
            Log.e("TESTY", "evencount " + eventsCount);
            // An unreadable count returns at once without storing a date or marking an error; when
            // the application is neither in the foreground nor on screen, System.exit ends the
            // process first.
            if (eventsCount == -1) {
                if (VippieApplication.isApplicationInForeground() || VippieApplication.isApplicationOnScreen()) {
                    return lastModified;
                } else {
                    System.exit(0);
                    return lastModified;
                }
            }
            // Paging walks downward from the count. With 1200 events the ranges requested are
            // 700..1200, 200..700 and 0..200, and the first response's own events are not
            // processed on this path.
            if (eventsCount >= EVENTS_PER_REQUEST) {
                int lastId = eventsCount;
                // the retry counter restarts after every successfully downloaded range
                int i = 0;
                while (lastId > 0 && i < FAIL_RETRY_CONNECTION_COUNT) {
                    int idGt = Math.max(0, lastId - EVENTS_PER_REQUEST);
                    eventsDownloadHttpAction.setRange(idGt, lastId);
                    response = HttpRequestTask.execute(getContext(), eventsDownloadHttpAction);
                    if (response.getStatus() == HttpActionResponse.Status.OK) {
                        // Moving lastId down only after success means a failed range is requested
                        // again, up to three times in a row.
                        lastId = idGt;
                        i = 0;
                        EventDataMap eventDataMap = (EventDataMap) response.getObj();
                        commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
                        eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(eventDataMap));
                        // The |= keeps a failed batch recorded even if later batches succeed.
                        batchFailed |= !processEvents(eventDataMap);
                    } else {
                        ++i;
                    }
                }
                // Paging ends either with lastId at 0 or after three straight failures; only the
                // latter counts as failed.
                failed = i >= FAIL_RETRY_CONNECTION_COUNT;
            } else {
                EventDataMap eventDataMap = (EventDataMap) response.getObj();
                commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
                eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(eventDataMap));
                batchFailed = !processEvents(eventDataMap);
            }
        } else if (response.getStatusCode() != 304) {
            failed = true;
        }
        failed = failed || batchFailed;
        if (!failed) {
            if (!TextUtils.isEmpty(lastDate)) {
                am.setUserData(account, SYNC_LAST_DATE, lastDate);
            }
            processCommands(commandsToProcess);
            processServerEvents(eventsToMarkAsRead);
            removeUnsyncedEvents();
        } else {
            // Counting an I/O exception is what makes syncResult.hasError true for onPerformSync.
            ++syncResult.stats.numIoExceptions;
        }
        return lastModified;
    }

    /**
     * Commands are gathered in ascending source id order and handed to eventDataMap.delete, so the
     * later steps run on the map after that delete. This must run before collectEventsToMarkAsRead
     * and processEvents.
     */
    private List<EventData> collectCommandsToProcess(EventDataMap eventDataMap) {
        TreeMap<Integer, EventData> sortedEvents = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap()); //sort by id
        List<EventData> commands = new ArrayList<EventData>();
        for (EventData eventData : sortedEvents.values()) {
            if (eventData.isCommand()) {
                commands.add(eventData);
                eventDataMap.delete(eventData);
            }
        }
        return commands;
    }

    private List<EventData> collectEventsToMarkAsRead(EventDataMap eventDataMap) {
        List<EventData> eventsToMarkAsRead = new ArrayList<EventData>();
        for (EventData eventData : eventDataMap.getSourceIdMap().values()) {
            // Only incoming, new events with no conf id are sent to the server as read.
            if (TextUtils.isEmpty(eventData.getConfId()) && eventData.isIncoming() && eventData.isNew()) {
                eventsToMarkAsRead.add(eventData);
            }
        }
        return eventsToMarkAsRead;
    }

    /**
     * Returns the integer in the first result, or -1 when results are null, empty or not a number.
     */
    private int parseEventCount(String[] strs) {
        if (null != strs && strs.length > 0) {
            try {
                return Integer.parseInt(strs[0]);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Cannot parse range count", e);
            }
        }
        return -1;
    }

    private String parseLastModDate(String[] strs) {
        String result = "";
        if (null != strs && strs.length > 1) {
            result = strs[1];
        }
        return result;
    }

    /**
     * Returns false when the batch of event rows could not be written.
     */
    private boolean processEvents(EventDataMap eventDataMap) {
        // The sorted copy is taken before the processors run, so entries they add to or remove
        // from the map are not seen in it, while changes to shared EventData objects are.
        TreeMap<Integer, EventData> sortedEvents = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap()); //sort by id
        if (sortedEvents.isEmpty()) {
            return true;
        }

        //preprocess events
        final List<IEventProcessor> eventProcessorList = EventProcessorProvider.getProcessorList();
        for (IEventProcessor eventProcessor : eventProcessorList) {
            eventProcessor.process(getContext(), eventDataMap);
        }

        //find for update events with sourceId
        Set<Integer> sourceIds = sortedEvents.keySet();
        // Existing rows whose source_id is in this batch are updated from the server copy; each
        // match is removed from sortedEvents so it is not inserted again below.
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", sourceIds) + ")", null, null);
        final List<EventData> matchedEvents = new ArrayList<EventData>();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                if(eventFactory != null) {
                    EventData newData = eventFactory.newData(cursor);
                    EventData eventData = sortedEvents.get(newData.getSourceId());
                    if(eventData != null) {
                        newData.updateSync(eventData);
                        matchedEvents.add(newData);
                        sortedEvents.remove(newData.getSourceId());
                    } else {
                        Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + newData.getSourceId() + " event:" + newData);
                    }
                }
            }
            cursor.close();
        }

        // find for update local events that were not matched by sourceId
        for (Iterator<EventData> iterator = sortedEvents.values().iterator(); iterator.hasNext(); ) {
            EventData eventData = iterator.next();
            IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
            if(eventFactory != null) {
                List<EventData> matchedData = eventFactory.findMatched(getContext().getContentResolver(), eventData);
                if(matchedData != null && !matchedData.isEmpty()) {
                    if(matchedData.size() > 1) {
                        Log.e(TAG, "found " + matchedData.size() + " events matched to " + eventData + ". Please report this and fixme me!!");
                    }
                    for (EventData matchedDatum : matchedData) {
                        matchedDatum.updateSync(eventData);
                        matchedEvents.add(matchedDatum);
                    }
                    iterator.remove();
                }
            }
        }

        // Matched events are written with the operation each EventData builds, in the same batch
        // as the new events.
        ArrayList<ContentProviderOperation> eventsOperations = new ArrayList<ContentProviderOperation>();
        for (EventData event : matchedEvents) {
            eventsOperations.add(event.getContentProviderOperation());
        }

        Map<String, ThreadData> threadsToProcess = new HashMap<String, ThreadData>();
        // What is left in sortedEvents is new; deleted ones are neither inserted nor used for
        // threads.
        for (EventData eventData : sortedEvents.values()) {
            if (!eventData.isDeleted()) {
                ThreadData thread = eventData.getThread();
                if (thread != null) {
                    // Threads are keyed by number and type, for example "123:1", so several events
                    // for one conversation yield one thread entry.
                    if (threadsToProcess.containsKey(eventData.getNumber() + ":" + eventData.getType())) {
                        if (TextUtils.isEmpty(threadsToProcess.get(eventData.getNumber() + ":" + eventData.getType()).getName())) {
                            threadsToProcess.put(eventData.getNumber() + ":" + eventData.getType(), thread);
                        } else {
                            threadsToProcess.put(eventData.getNumber() + ":" + eventData.getType(), eventData.getThread());
                        }
                    } else {
                        threadsToProcess.put(eventData.getNumber() + ":" + eventData.getType(), thread);
                    }
                }
                eventsOperations.add(eventData.getContentProviderOperation());
            }
        }
        boolean eventsWritten = true;
        try {
            // Event rows are written before threads are compared, and a failed batch is logged
            // and marks the download as failed, while thread processing still runs.
            getContext().getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", eventsOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
            eventsWritten = false;
        }
        // The list is reused for the thread batch, so it is cleared after the event batch.
        eventsOperations.clear();

        for (ThreadData threadData : threadsToProcess.values()) {
            ThreadData inDBThreadData = findMatchedThread(threadData.getNumber(), threadData.getType());
            // Missing threads are inserted; an existing thread that differs is fully updated only
            // when its allowed operation is INSERT_OR_UPDATE, otherwise only when it fills in an
            // empty stored name.
            if (inDBThreadData == null) {
                eventsOperations.add(threadData.getInsertOperation());
            } else if (!inDBThreadData.equals(threadData)) {
                if (ThreadData.Operation.INSERT_OR_UPDATE.equals(threadData.getAllowedOperation())) {
                    threadData.setId(inDBThreadData.getId());
                    eventsOperations.add(threadData.getUpdateOperation());
                } else if (TextUtils.isEmpty(inDBThreadData.getName()) && !TextUtils.isEmpty(threadData.getName())) { //update only empty name threads
                    threadData.setId(inDBThreadData.getId());
                    eventsOperations.add(threadData.getUpdateOperation());
                }
            }
        }
        try {
            getContext().getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", eventsOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
        // Only the event batch decides the result; a failed thread batch is just logged.
        return eventsWritten;
    }

    private ThreadData findMatchedThread(String number, int type) {
        // Returns the first thread row with this number and type, or null when none exists or the
        // query returns no cursor.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number=? AND th_type=?", new String[]{number, Integer.toString(type)}, null);
        ThreadData result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ThreadData(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes rows with source_id -1 and type 1; it runs only after a download with no failures.
     */
    private void removeUnsyncedEvents() {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        builder.withSelection("source_id is -1 AND type = 1", null);
        operations.add(builder.build());
        try {
            getContext().getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    /**
     * The stored thread date, which may be null, is sent with the request, and the new date is
     * stored only on an OK response, so a failed fetch is repeated on the next sync.
     */
    private void downloadThreadsIfNeeded(Account account, @NonNull String lastModified) {
        AccountManager am = AccountManager.get(getContext());
        String lastDate = am.getUserData(account, SYNC_THREAD_LAST_DATE);
        if (!lastModified.equals(lastDate)) {
            ThreadsDownloadHttpAction threadsDownloadHttpAction = new ThreadsDownloadHttpAction(lastDate);
            HttpActionResponse response = HttpRequestTask.execute(getContext(), threadsDownloadHttpAction);
            if (response.getStatus() == HttpActionResponse.Status.OK) {
                Map<String, ThreadData> threads = (Map<String, ThreadData>) response.getObj();
                if (threads != null && !threads.isEmpty()) {
                    processThreads(threads);
                }
                am.setUserData(account, SYNC_THREAD_LAST_DATE, lastModified);
            }
        }
    }

    private void processThreads(Map<String, ThreadData> threads) {
        // Only threads already stored locally are updated; a server thread with no local row of
        // that number is not inserted here.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number in (" + joinQuoted(threads.keySet()) + ")", null, null);
        if(cursor != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ThreadToUpdateComparator threadToUpdateComparator = new ThreadToUpdateComparator();
            while (cursor.moveToNext()) {
                ThreadData threadData = new ThreadData(cursor);
                ThreadData newThreadData = threads.get(threadData.getNumber());
                // A stored thread is changed only when the server copy has the same type and a
                // different archived flag.
                if(newThreadData != null && newThreadData.getType() == threadData.getType() && threadToUpdateComparator.compare(threadData, newThreadData) != 0) {
                    threadData.updateTo(newThreadData);
                    operations.add(threadData.getInsertOrUpdateOperation());
                }
            }
            cursor.close();
            if (!operations.isEmpty()) {
                try {
                    getContext().getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", operations);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    /**
     * Commands whose data contains "phones" run at once in list order. Block and unblock commands
     * are keyed by the number they name, so for each number only the last one in the list
     * survives, and these run afterwards in key order.
     */
    private void processCommands(List<EventData> commandsToProcess) {
        Map<String, EventData> commandDataMap = new TreeMap<String, EventData>();
        for (EventData eventData : commandsToProcess) {
            String data = eventData.getData("data1");
            if (data.contains("phones")) {
                processCommand(eventData);
            } else if (data.contains("blocked") || data.contains("unblocked")) {
                String key = null;
                try {
                    // With no ':' in the data, indexOf gives -1 and the whole string is parsed;
                    // for x:{"blocked":"42"} the key is "42".
                    String clearCommand = data.substring(data.indexOf(":") + 1); // skip everything up to the first ':'
                    JSONObject jsonData = new JSONObject(clearCommand);
                    if (jsonData.has("blocked")) {
                        key = jsonData.getString("blocked");
                    }
                    // When both keys are present, the unblocked value wins.
                    if (jsonData.has("unblocked")) {
                        key = jsonData.getString("unblocked");
                    }
                    commandDataMap.put(key, eventData);
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }
            }
        }
        for (EventData eventData : commandDataMap.values()) {
            processCommand(eventData);
        }
    }

    /**
     * Every command, whatever its type, goes to the single handler CommandProvider returns for -1,
     * with the event's number and data1 text.
     */
    private void processCommand(EventData eventData) {
        ICommand command = CommandProvider.getCommand(-1);
        if (command != null) {
            command.processCommand(getContext(), eventData.getNumber(), eventData.getData("data1"));
        }
    }

    /**
     * Sends the source ids to the server as {"id":[...]} under "setRead". On OK each EventData
     * gets state 2 in memory; nothing in this method writes that state to the database.
     */
    private void processServerEvents(List<EventData> eventsToMarkAsRead) {
        if (!eventsToMarkAsRead.isEmpty()) {
            try {
                List<Integer> ids = new ArrayList<Integer>();
                for (EventData eventData : eventsToMarkAsRead) {
                    ids.add(eventData.getSourceId());
                }
                JSONObject jsonData = new JSONObject();
                JSONArray idsArr = new JSONArray("[" + TextUtils.join(",", ids) + "]");
                jsonData.put("id", idsArr);

                EventsHttpAction evtAction = new EventsHttpAction("setRead", jsonData);
                HttpActionResponse response = HttpRequestTask.execute(getContext(), evtAction);
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    for (EventData eventData : eventsToMarkAsRead) {
                        eventData.setState(2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class ThreadToUpdateComparator implements Comparator<ThreadData> {
        private ThreadToUpdateComparator() {}

        @Override
        public int compare(ThreadData lhs, ThreadData rhs) { //only the archived flag is compared
            if (lhs.isArchived() == rhs.isArchived()) {
                return 0;
            }
            return 1;
        }
    }
}
