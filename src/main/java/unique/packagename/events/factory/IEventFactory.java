/*
 * Implementations pair each kind of event with its own data class, list row, reply row and parser,
 * and move events of that kind through sending, receiving and send confirmation. Events can also
 * be looked up again in storage through a ContentResolver.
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

/**
 * One factory per event type (and message subtype): it creates the data, list entry, tiny reply
 * entry and SIP parser of its kind, and dispatches events of that kind in both directions.
 */
public interface IEventFactory {

	/**
	 * Outcome of a sent SIP message, as reported back by the SIP stack.
	 */
	enum Status {
		OK,
		FAILED
	}

	/**
	 * Three ways to get data of this kind: empty, read from the current cursor row, or built from
	 * another event.
	 */
	EventData newData();

	EventData newData(Cursor cursor);

	EventData newData(EventData eventData);

	EventEntry getEntry();

	TinyEventEntry getTinyEventEntry();

	/**
	 * May return null for kinds that never arrive as SIP messages.
	 */
	ISipMessageEventParser getParser();

	/**
	 * Incoming events arrive here; outgoing events go through dispatchOutgoingEvent, which
	 * attachment kinds switch on the event's state.
	 */
	void dispatchIncomingEvent(Context context, EventData eventData);

	void dispatchOutgoingEvent(Context context, EventData eventData);

	/**
	 * Receives the outcome of a sent event as a Status together with a numeric code.
	 */
	void dispatchEventConf(Context context, EventData eventData, Status status, int code);

	/**
	 * Looks up stored events that match the given one, through the given ContentResolver.
	 */
	List<EventData> findMatched(ContentResolver cr, EventData eventData);

	/**
	 * Looks up a stored event by the confirmation id of the given one.
	 */
	EventData findReplayByConfirmationId(ContentResolver cr, EventData eventData);
}
