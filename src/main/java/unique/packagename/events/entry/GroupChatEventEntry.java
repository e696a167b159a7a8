/*
 * Group chat message entry that keeps every message-row behaviour unchanged.
 */
package unique.packagename.events.entry;

public class GroupChatEventEntry extends MessageEventEntry {

	public GroupChatEventEntry() {
		super();
	}

}
