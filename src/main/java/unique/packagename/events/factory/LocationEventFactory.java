/*
 * Supplies everything the location kind of message event needs: a new LocationEventData, one read
 * from a cursor row or one copied from other data, the full and tiny list entries that draw it,
 * and the parser for an incoming SIP message. Each method only builds the matching object; the
 * choice of this factory is left to SubEventFactory.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LocationDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LocationEventEntry;
import unique.packagename.events.tiny.entry.LocationTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Shared locations; the place travels inside the message body, so dispatch is the base factory's.
 */
class LocationEventFactory extends SubEventFactory {

	/**
	 * One parser is built when the class loads, and every call of getParser returns that same
	 * instance.
	 */
	private static final LocationDataParser NEW_INSTANCE_PARSER = new LocationDataParser();

	@Override
	public EventData newData() {
		return new LocationEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new LocationEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new LocationEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new LocationEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new LocationTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}
}
