/*
 * Handles voicemail events, which are processed only in the incoming direction. An incoming event
 * in state 0 is marked read on the server with a blocking request and moves to state 1 on success;
 * any other state is simply saved. The parser, lookups, tiny entry, and outgoing or confirmation
 * dispatch return null or do nothing, so callers must expect null from them.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.MarkAsReadHttpAction;

class VoiceMailEventFactory implements IEventFactory {

	@Override
	public EventData newData() {
		return new VoicemailEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new VoicemailEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new VoicemailEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new VoicemailEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return null;
	}

	@Override
	public List<EventData> findMatched(ContentResolver cr, EventData data) {
		return null;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		VoicemailEventData vdata = (VoicemailEventData) data;
		// Only state 0 reaches the server; every other state is saved as it is.
		if(vdata.getState() == 0) {
			uploadAsRead(vdata, context);
		}
		else {
			vdata.saveAndFinishProcessing(context);
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		//NOT SUPPORTED
	}

	@Override
	public void dispatchEventConf(Context context, EventData data,
			Status result, int serverResponse) {
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
		return null;
	}
	
	public TinyEventEntry getTinyEventEntry() {
		return null;
	}

	/**
	 * Sends the event's source id as a one-element list, for example ["17"], and waits for the
	 * reply on the calling thread. OK sets state 1; otherwise the HTTP status code is saved as the
	 * error.
	 */
	private void uploadAsRead(EventData vdata, Context context) {
		List<String> values = new ArrayList<String>();
		values.add(Integer.toString(vdata.getSourceId()));
		MarkAsReadHttpAction action = new MarkAsReadHttpAction(values);
		HttpActionResponse res = new HttpRequestAsyncTask(context).runInSyncMode(action);
		if(res.getStatus() == HttpActionResponse.Status.OK) {
			vdata.setState(1);
			vdata.saveAndFinishProcessing(context);
		}
		else {
			vdata.saveWithError(context, Integer.toString(res.getStatusCode()));
		}
	}
}
