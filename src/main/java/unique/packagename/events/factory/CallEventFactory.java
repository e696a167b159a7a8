/*
 * Creates call event data and entries, and finishes call events in both directions by saving them
 * as done. Confirmations are ignored, and matching, reply lookup, parser and tiny entry all return
 * null, so callers must handle null for calls.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public class CallEventFactory implements IEventFactory {

	@Override
	public EventData newData() {
		return new CallEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new CallEventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new CallEventData(eventData);
	}

	@Override
	public EventEntry getEntry() {
		return new CallEventEntry();
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		// Incoming calls have no download or upload step, so the event is saved and its processing
		// is finished at once.
		eventData.saveAndFinishProcessing(context);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		new StringBuilder("dispatchIncomingEvent:").append(eventData);
		eventData.saveAndFinishProcessing(context);
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status acknowledge, int code) {
		// do nothing
	}

	@Override
	public List<EventData> findMatched(ContentResolver cr, EventData eventData) {
		return null;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver cr, EventData eventData) {
		return null;
	}

	@Override
	public ISipMessageEventParser getParser() {
		return null;
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return null;
	}

}
