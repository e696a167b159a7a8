/*
 * Builds and drives message events: it creates message data and view entries, finds stored rows
 * that match an event by confirmation id, and moves each event through its delivery states.
 * Incoming and outgoing dispatch first record the body size, then hand the event to the SIP
 * service, send a read mark over HTTP, or just save it. dispatchEventConf later advances the state
 * when the server confirms, or stores the server's error code. SubEventFactory reaches these
 * methods through its base-factory lookup, and VideoAttachmentEventFactory also calls sendMessage,
 * uploadToServer and uploadParticipantsToServer directly.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;
import unique.packagename.events.sync.EventsHttpAction;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.SipService;

public class MessageEventFactory implements IBaseEventFactory {

	private static final String TAG = MessageEventFactory.class.getSimpleName();
	
	/**
	 * One parser instance is returned to every caller of every factory instance, so any state it
	 * keeps is shared across messages.
	 */
	private static final MessageEventDataParser NEW_INSTANCE_PARSER = new MessageEventDataParser();

	@Override
	public EventData newData() {
		return new MessageEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new MessageEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new MessageEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new MessageEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new TinyEventEntry();
	}

	@Override
	public List<EventData> findMatched(ContentResolver cr, EventData data) {
		Cursor cursor = null;
		// Without a confirmation id nothing can match, and the caller gets null rather than an
		// empty list.
		if (TextUtils.isEmpty(data.getConfId())) {
			return null;
		}
		// A source id of -1 is treated as unset, so rows are matched on confirmation id and
		// direction alone. Otherwise rows with the same source id or with -1 also match; for
		// example, source id 42 matches rows holding 42 or -1.
		if (data.getSourceId() == -1) {
			cursor = cr.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION
			, "type=3"
			+ " AND conf_id=?" 
			+ " AND direction=?" 
			, new String[] {data.getConfId(), Integer.toString(data.getDirection())}, null);
		}
		else {
			cursor = cr.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION
			, "type=3" 
			+ " AND conf_id=?" 
			+ " AND direction=?" 
			+ " AND (source_id=? OR source_id=-1)"
			, new String[] {data.getConfId(), Integer.toString(data.getDirection()), Integer.toString(data.getSourceId())}, null);
		}
		
		// Rows whose type and subtype map to no factory are skipped, and a null cursor yields an
		// empty list.
		List<EventData> result = new ArrayList<EventData>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// columns 6 and 7 hold the event type and subtype
				IEventFactory f = EventFactoryProvider.getFactoryByType(
				cursor.getInt(6), cursor.getInt(7));
				if (f != null) {
					result.add(f.newData(cursor));
				}
			}
			cursor.close();
		}
		return result;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
		String confId = data.getConfIdReplay();
		EventData result = null;
		// Every matching row is decoded in turn and only the last one is kept. The result is null
		// when the reply confirmation id is empty, the cursor is null, or no row decodes.
		if(TextUtils.isEmpty(confId) == false) {
			Cursor c = cr.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION
			, "conf_id==?", new String[] {confId}, null);
			if (c != null) {
				while (c.moveToNext()) {
					IEventFactory f = EventFactoryProvider.getFactoryByType(
					c.getInt(6), c.getInt(7));
					if (f != null) {
						result = f.newData(c);
					}
				}
				c.close();
			}
		}
		return result;
	}

	@Override
	public void dispatchIncomingEvent(final Context context, final EventData data) {
		// The body size is recorded before any branch, so it is stored even when nothing else
		// happens.
		saveTransferredBytes(data);
		if(TextUtils.isEmpty(data.getConfId()) == false) {
			int state = data.getState();
			switch (state) {
			case 0:
				sendMessage(data, context);
				break;
			// A state-1 event that is new falls through to default and is only saved; one that is
			// not new is sent.
			case 1:
				if(!data.isNew()) {
					sendMessage(data, context);
					break;
				}
			default:
				data.saveAndFinishProcessing(context);
				break;
			}
		}
		else if(data.getState() == 0) {
			markAsRead(data, context);
		}
	}

	@Override
	public void dispatchOutgoingEvent(final Context context, final EventData data) {
		saveTransferredBytes(data);
		// With an empty confirmation id nothing happens. Otherwise states 0 and -1 go to the SIP
		// service, while -2 and every other state are only saved.
		if(TextUtils.isEmpty(data.getConfId()) == false) {
			int state = data.getState();
			switch (state) {
			case -2:
				data.saveAndFinishProcessing(context);
				break;
			case 0:
			case -1:
				sendMessage(data, context);
				break;
			default:
				data.saveAndFinishProcessing(context);
				break;
			}
		}
	}

	private void saveTransferredBytes(EventData data) {
		// Only subtype 0 counts its body, as the byte length in the platform default charset; for
		// example, "héllo" is 6 bytes in UTF-8. This replaces any earlier count instead of adding
		// to it.
		if(data.getSubtype() == 0) {
			data.setTransferredBytes(data.getMessageBody().getBytes().length);
		}
	}

	@Override
	public void dispatchEventConf(final Context context, final EventData data,
								  final IEventFactory.Status result, final int serverResponse) {
		if(data.isIncoming()) {
			if(TextUtils.isEmpty(data.getConfId()) == false) {
				// A successful confirmation moves an incoming event from 0 to 1, or from 1 to 2
				// when it is not new; other states keep their value. The star is reloaded from the
				// row before the save.
				if(IEventFactory.Status.OK.equals(result)) {
					int state = data.getState();
					switch (state) {
					case 0:
						data.setState(1);
						break;
					case 1:
						if(!data.isNew()) {
							data.setState(2);
						}
						break;
					}
					keepStoredStar(context, data);
					data.saveAndFinishProcessing(context);
				}
				else {
					// A failure keeps the state and stores the numeric server response as the
					// error text.
					data.saveWithError(context, Integer.toString(serverResponse));
				}
			}
		}
		else {
			if(TextUtils.isEmpty(data.getConfId()) == false) {
				// Outgoing confirmations set state 1 whatever the earlier state was.
				if(IEventFactory.Status.OK.equals(result)) {
					data.setState(1);
					data.saveAndFinishProcessing(context);
				}
				else {
					data.saveWithError(context, Integer.toString(serverResponse));
				}
			}
		}
	}
	
	/**
	 * The row may have been starred or unstarred since this copy was loaded: the copy takes the
	 * row's star, and the star's pending upload with it.
	 */
	private static void keepStoredStar(Context context, EventData data) {
		// Reads only the star and sync columns of this event's own row. If the cursor is null or
		// the row is gone, the copy's star stays as it was.
		Cursor row = context.getContentResolver().query(Uri.withAppendedPath(EventsContract.DataColumns.CONTENT_URI,
				Long.toString(data.getId())), new String[] {"star", "sync"}, null, null, null);
		if (row != null) {
			if (row.moveToFirst()) {
				// With sync equal to 1 the star goes through the boolean setter, any positive
				// value counting as starred; otherwise the raw column value is passed on.
				if (row.getInt(1) == 1) {
					data.setStar(row.getInt(0) > 0);
				} else {
					data.setStar(row.getInt(0));
				}
			}
			row.close();
		}
	}

	@Override
	public void sendMessage (final EventData data, final Context context) {
		// The SIP send runs on the service executor, so this method returns before sending. A zero
		// result saves nothing here, and any other result is stored as the error.
		ServiceExecutorProvider.getServiceExecutor().execute(new Runnable() {
			@Override
			public void run() {
				int res = SipService.sendMessage(data);
				if(res != 0) {
					data.saveWithError(context, Integer.toString(res));
				}
			}
		});
	}

	public void markAsRead(final EventData data, final Context context)  {
		JSONObject content;
		try {
			content = new JSONObject();
			// Builds {"id":[sourceId]} as the setRead body; for example, source id 42 gives
			// {"id":[42]}.
			content.put("id", new JSONArray("[" + data.getSourceId() + "]"));
			EventsHttpAction action = new EventsHttpAction("setRead", content);
			HttpRequestAsyncTask task = new HttpRequestAsyncTask(context) {
				@Override
				public void onResponseResult(HttpActionResponse response) {
					// On OK the event moves to state 2; otherwise the HTTP status code is saved as
					// the error.
					if(response.getStatus() == HttpActionResponse.Status.OK) {
						data.setState(2);
						data.saveAndFinishProcessing(context);
					}
					else {
						data.saveWithError(context, Integer.toString(response.getStatusCode()));
					}
				}
			};
			task.execute(action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public String uploadToServer(final Context context, final String number,
								 final String origFile, final String contentType, final String thumbFile, final EventData data) {
		// Blocking upload labelled userName;number. The uploaded size is added to the transferred
		// bytes, and the returned string is read by VideoAttachmentEventFactory either as a status
		// code or as an attachment id.
		AttachmentUploader.Result res = AttachmentUploader
				.uploadToServerSync(origFile,
						VippieApplication.getSettings().getUserName() + ";" + number, contentType,
						thumbFile, data);
		data.setTransferredBytes(data.getTransferredBytes() + res.size);
		return res.statusCode;
	
	}

	@Override
	public int uploadParticipantsToServer(final Context context, 
		final String attachmentSourceId, final String number) {
		return AttachmentUploader.uploadParticipantsToServer(number, attachmentSourceId);
	}
}
