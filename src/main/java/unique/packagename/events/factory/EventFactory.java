/*
 * Default factory that creates plain EventData and EventEntry objects and does nothing else. Every
 * dispatch method is a no-op, and the matching, reply, parser and tiny-entry methods all return
 * null. It holds no state, so one instance can serve any number of events.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public class EventFactory implements IEventFactory {

	public EventFactory() {
	}

	@Override
	public EventData newData() {
		return new EventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public EventData newData(EventData eventData) {
		return new EventData(eventData);
	}

	@Override
	public EventEntry getEntry() {
		return new EventEntry();
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		// do nothing
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		// do nothing
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status acknowledge, int code) {
		// do nothing
	}

	@Override
	public List<EventData> findMatched(ContentResolver cr, EventData eventData) {
		// Returns null, not an empty list, so callers must check for null before iterating.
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
