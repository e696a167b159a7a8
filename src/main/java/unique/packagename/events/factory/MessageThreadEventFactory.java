/*
 * Reuses all message-event behaviour, overriding getEntry with the same MessageEventEntry its
 * parent already returns.
 */
package unique.packagename.events.factory;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;

public class MessageThreadEventFactory extends MessageEventFactory {

	@Override
	public EventEntry getEntry() {
		return new MessageEventEntry();
	}
}
