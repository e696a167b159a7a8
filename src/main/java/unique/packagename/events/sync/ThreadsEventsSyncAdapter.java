/*
 * Downloads a thread's events from the server and merges them into the local events and threads
 * content provider. onPerformSync broadcasts a start intent, runs downloadEvents, then records a
 * finished flag in the account's user data and broadcasts the finish. downloadEvents pulls command
 * events out of the reply and merges the rest through processEvents. Only after a successful
 * download does it run the commands and drop local type 1 events that lack a server id. Login,
 * type, external flag and context are static, so every getInstance call rewrites them for the
 * single shared instance.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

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

public class ThreadsEventsSyncAdapter extends AbstractThreadedSyncAdapter {

	private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

	private static final String TAG = "ThreadsEventsAdapter";

	public static final String EVENTS_SYNC_ACTION = "com.dalromex.whizxpress.EVENTS_SYNC";
	public static final String EVENTS_SYNC_STARTED = "com.dalromex.whizxpress.EVENTS_SYNC_STARTED";
	public static final String EVENTS_SYNC_FINISHED = "com.dalromex.whizxpress.EVENTS_SYNC_FINISHED";

	/**
	 * Set by every getInstance call; the download and all provider access use this context, while
	 * the broadcasts use getContext(), the context given when the instance was first constructed.
	 */
	private static Context mContext;
	private static String mLogin;
	private static String mType;
	private static boolean mIsExternal;

	private static ThreadsEventsSyncAdapter instance = null;

	/**
	 * The first call constructs the instance; later calls keep it and only overwrite the static
	 * parameters, so autoInitialize takes effect only on the first call.
	 */
	public static ThreadsEventsSyncAdapter getInstance(Context context, boolean autoInitialize, String login, String type, boolean isExternal){

		if(null == instance){
			instance = new ThreadsEventsSyncAdapter(context, autoInitialize, login, type, isExternal);
		} else {
			setParameters(context, autoInitialize, login, type, isExternal);
		}
		return instance;
	}

	private static void setParameters(Context context, boolean autoInitialize, String login, String type, boolean isExternal){
		mType = type;
		mLogin = login;
		mIsExternal = isExternal;
		mContext = context;
	}

	public ThreadsEventsSyncAdapter(Context context, boolean autoInitialize, final String login, final String type, boolean isExternal) {
		super(context, autoInitialize);
		setParameters(context, autoInitialize, login, type, isExternal);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// A null account skips everything, including both broadcasts.
		if(account != null) {

			//Broadcast action - sync started
			Intent intent = new Intent(EVENTS_SYNC_ACTION);
			intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
			getContext().sendBroadcast(intent);

			downloadEvents(syncResult,mLogin, mType, syncResult);

			//Broadcast action - sync finished
			AccountManager am = AccountManager.get(getContext());
			// The finished flag is written before the finish broadcast and is set to "true" even
			// when the download failed.
			am.setUserData(account, EVENTS_SYNC_FINISHED, "true");
			intent = new Intent(EVENTS_SYNC_ACTION);
			intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
			getContext().sendBroadcast(intent);
		}
	}

	private String downloadEvents(SyncResult syncResult,final String userName, final String type, SyncResult result)
	{
		EventsPerThreadDownloadHttpAction action = new EventsPerThreadDownloadHttpAction(userName, mContext, type, mIsExternal);
		HttpActionResponse httpActionResponse = HttpRequestTask.execute(mContext, action);

		// Obtain handle to shared pref file or create one
		SharedPreferences settings = mContext.getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);

		// create a edit control for that preference
		Editor editor = settings.edit();

		// Set enable var
		editor.putBoolean("EnableToSync", true);

		// Save it
		editor.apply();

		boolean error = false;
		List<EventData> commandsToProcess = new ArrayList<EventData>();
		if(httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
			int totalCount = parseEventCount(httpActionResponse.getResults());
			// An unreadable count returns before any event is applied and without counting an I/O
			// error, so neither the commands nor the cleanup run.
			if(totalCount == -1){
				return null;
			}
			// The reply is one page of the thread, however many events the total counts; it is
			// applied in full, and the next page starts from its last entry.
			EventDataMap eventDataMap = (EventDataMap) httpActionResponse.getObj();
			commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
			processEvents(eventDataMap);
		} else {
			error = true;
		}

		if (!error) {
			// Commands and the cleanup run only after processEvents has written the regular
			// events.
			processCommands(commandsToProcess);
			removeUnsyncedEvents();
		} else {
			// Any non-OK status is counted as one I/O exception in the sync stats.
			++result.stats.numIoExceptions;
		}
		return null;
	}

	private void removeUnsyncedEvents() {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
		// events without server id of type 1
		builder.withSelection("source_id is -1 AND type = 1", null);
		operationList.add(builder.build());
		// A failed batch is only logged; nothing is retried.
		try {
			mContext.getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", operationList);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}

	private void processCommands(List<EventData> commandsToProcess) {
		// Block and unblock commands are keyed by number in a TreeMap, so for each number only the
		// last one in list order runs. They run after all phones commands, in ascending string
		// order of number: blocked 200, then unblocked 200, then blocked 100 runs block 100, then
		// unblock 200.
		Map<String,EventData> recentCommands = new TreeMap<>();
		String data1;
		for (EventData event : commandsToProcess) {
			data1 = event.getData("data1");
			// A data1 containing phones is processed at once, in the order the commands were
			// collected.
			if (data1.contains("phones")) {
				processCommand(event);
			} else if (data1.contains("blocked") || data1.contains("unblocked")) {
				try {
					String number = null;
					// Parses the text after the first colon, so x:{"blocked":"5"} yields
					// {"blocked":"5"}; with no colon, indexOf gives -1 and the whole string is
					// parsed. When both keys are present, unblocked wins.
					JSONObject root = new JSONObject(data1.substring(data1.indexOf(":") + 1));
					if (root.has("blocked")) {
						number = root.getString("blocked");
					}
					if (root.has("unblocked")) {
						number = root.getString("unblocked");
					}
					recentCommands.put(number, event);
				} catch (JSONException e) {
					Log.e(TAG, "Error during processing command", e);
				}
			}
		}
		for (EventData event : recentCommands.values()) {
			processCommand(event);
		}
	}

	private void processCommand(EventData event) {
		// Every command goes to the single handler the provider returns for -1; when that is null,
		// the event is dropped without a log.
		ICommand command = CommandProvider.getCommand(-1);
		if (command != null) {
			command.processCommand(mContext, event.getNumber(), event.getData("data1"));
		}
	}

	/**
	 * Reads the total count from the first result string; null, empty or non-numeric results give
	 * -1, which downloadEvents treats as a reason to stop.
	 */
	private int parseEventCount(String[] results) {
		if(results != null && results.length > 0){
			try {
				return Integer.parseInt(results[0]);
			}catch(NumberFormatException ex){
				Log.w(TAG, "Cannot parse range count", ex);
				return -1;
			}

		}
		return -1;
	}

	private List<EventData> collectCommandsToProcess(final EventDataMap eventDataMap) {
		// Iterates a copy ordered by source id, so commands come out in ascending source id and
		// deleting them from eventDataMap does not disturb the loop.
		TreeMap<Integer,EventData> sourceIdsMap = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap());
		List<EventData> result = new ArrayList<>();
		for (EventData data : sourceIdsMap.values()) {
			if (data.isCommand()) {
				result.add(data);
				eventDataMap.delete(data);
			}
		}
		return result;
	}

	private void processEvents(final EventDataMap eventDataMap) {

		// The copy holds the entries as they were before the processors ran; matched entries are
		// removed from it, and whatever remains at the end is inserted as new.
		TreeMap<Integer,EventData> sourceIdsMap = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap());

		if(sourceIdsMap.isEmpty()){
			return;
		}

		// Each registered processor gets the whole map after the commands have been removed from
		// it.
		for(IEventProcessor processor:EventProcessorProvider.getProcessorList()){
			processor.process(mContext, eventDataMap);
		}

		Set<Integer> sourceIds = sourceIdsMap.keySet();

		// Source ids are integers joined into the IN list: 3, 8 and 12 give source_id IN (3,8,12).
		Cursor cursor = mContext.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				"source_id IN (" + TextUtils.join(",", sourceIds)+")", null, null);

		List<EventData> dataToUpdate = new ArrayList<EventData>();
		EventData newItem,oldItem,tmpItem;
		List<EventData> items;

		if(cursor != null){
			while(cursor.moveToNext()){
				// columns 6 and 7: type and subtype
				IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
				if(factory == null){
					continue;
				}
				newItem = factory.newData(cursor);
				oldItem = sourceIdsMap.get(newItem.getSourceId());
				if(oldItem != null){
					// The local row, rebuilt by its factory, takes the server's sync data and
					// leaves the copy so it is not inserted again; rows whose type and subtype
					// have no factory are skipped.
					newItem.updateSync(oldItem);
					dataToUpdate.add(newItem);
					sourceIdsMap.remove(newItem.getSourceId());
				} else {
					Log.e(TAG,"Cannot handle this event!! Fix me "
							+ "event for sourceId:"+newItem.getSourceId()
							+ " event:"+newItem);
				}
			}
			cursor.close();
		}

		Iterator<EventData> iterator = sourceIdsMap.values().iterator();
		while(iterator.hasNext()){
			newItem = iterator.next();
			IEventFactory fact = EventFactoryProvider.getFactoryByType(newItem.getType(),newItem.getSubtype());
			if(fact != null){
				// Server events with no row of the same source_id are matched by the factory's own
				// rule. Every match is updated from the server item, and the item leaves the copy;
				// items with no factory or no match stay to be inserted.
				items = fact.findMatched(mContext.getContentResolver(),newItem);
				if(items != null && !items.isEmpty()){
					if(items.size() > 1){
						Log.e(TAG,"found "+items.size()+" events matched to "+newItem+". Please report this and fixme me!!");
					}
					Iterator<EventData> iter = items.iterator();
					while(iter.hasNext()){
						tmpItem = iter.next();
						tmpItem.updateSync(newItem);
						dataToUpdate.add(tmpItem);
					}
					iterator.remove();
				}
			}
		}


		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		iterator = dataToUpdate.iterator();
		while(iterator.hasNext()){
			EventData data = iterator.next();
			operationList.add(data.getContentProviderOperation());
		}

		Map<String,ThreadData> threadDatas = new HashMap<String,ThreadData>();
		ThreadData threadData;
		Iterator<EventData>iter = sourceIdsMap.values().iterator();
		while(iter.hasNext()){
			EventData data = iter.next();

			// Deleted events left unmatched are not inserted. Threads of the others are keyed by
			// number and type, so of two events with number 555 and type 1, only the later one's
			// thread is kept.
			if(!data.isDeleted()){
				threadData = data.getThread();
				if(threadData != null){
					threadDatas.put(data.getNumber()+":"+data.getType(), threadData);
				}
				operationList.add(data.getContentProviderOperation());
			}
		}

		try {
			// Events are written first in one batch; if it fails, the error is only logged and the
			// thread step still runs.
			mContext.getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", operationList);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}

		operationList.clear();

		for(ThreadData thData:threadDatas.values()){
			// A thread missing locally is inserted. An existing one is updated under its local id
			// only when it differs and its allowed operation is INSERT_OR_UPDATE; otherwise it is
			// left as is.
			ThreadData data = findMatchedThread(thData.getNumber(),thData.getType());
			if(data == null){
				operationList.add(thData.getInsertOperation());
			}else{
				if(!data.equals(thData) && ThreadData.Operation.INSERT_OR_UPDATE.equals(thData.getAllowedOperation())){
					thData.setId(data.getId());
					operationList.add(thData.getUpdateOperation());
				}
			}
		}
		try {
			mContext.getContentResolver().applyBatch("com.dalromex.whizxpress.db.provider", operationList);
		}catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}

	private ThreadData findMatchedThread(String number, int type){
		ThreadData data = null;

		final Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
				"th_number=? AND th_type=?",
				new String[]{number, Integer.toString(type) }, null);

		if ( cursor != null ) {
			// Only the first row matching number and type is read; no rows give null.
			if(cursor.moveToFirst()){
				data = new ThreadData(cursor);
			}
			cursor.close();
		}

		return data;
	}
}
