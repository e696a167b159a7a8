/*
 * Supplies everything the link kind of message event needs: a new LinkEventData, one read from a
 * cursor row or one copied from other data, the full and tiny list entries that draw it, and the
 * parser for an incoming SIP message. Each method only builds the matching object; the choice of
 * this factory is left to SubEventFactory.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LinkDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LinkEventEntry;
import unique.packagename.events.tiny.entry.LinkTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Messages carrying a web link; they travel as plain text, so dispatch is the base factory's.
 */
class LinkEventFactory extends SubEventFactory {

	/**
	 * One parser is built when the class loads, and every call of getParser returns that same
	 * instance.
	 */
	private static final LinkDataParser NEW_INSTANCE_PARSER = new LinkDataParser();

	@Override
	public EventData newData() {
		return new LinkEventData();
	}

	@Override
	public EventData newData(Cursor c) {
		return new LinkEventData(c);
	}

	@Override
	public EventData newData(EventData from) {
		return new LinkEventData(from);
	}

	@Override
	public EventEntry getEntry() {
		return new LinkEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new LinkTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}
}
