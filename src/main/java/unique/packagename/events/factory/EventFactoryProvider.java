/*
 * Holds static tables that map event type codes, and message or group chat subtypes, to the
 * factories that build and dispatch those events. It also holds ordered lists of factories and
 * parsers handed out for SIP message parsing and event sync. All tables are filled once in static
 * initializers when the class loads and are shared across the process; the getters return the live
 * collections, not copies. getFactoryByType is the main lookup: types 3 and 4 resolve by subtype
 * in the message or group chat table, and every other type resolves by type alone.
 */
package unique.packagename.events.factory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.CallEventDataParser;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.data.parser.SiplinkEventDataParser;
import unique.packagename.events.data.parser.VoicemailEventDataParser;

public class EventFactoryProvider {

	/**
	 * Only types 3 and 4 have a base factory; these are separate instances from those in
	 * sEventsFactoryMap, and any other type gets null.
	 */
	private static final LinkedHashMap<Integer, IBaseEventFactory> sBaseFactoryMap = new LinkedHashMap<Integer, IBaseEventFactory>();
	static {
		sBaseFactoryMap.put(3, new MessageEventFactory());
		sBaseFactoryMap.put(4, new GroupChatEventFactory());
	}
	// keyed by event type
	private static final LinkedHashMap<Integer, IEventFactory> sEventsFactoryMap = new LinkedHashMap<Integer, IEventFactory>();
	static {
		sEventsFactoryMap.put(1, new CallEventFactory());
		sEventsFactoryMap.put(3, new MessageEventFactory());
		sEventsFactoryMap.put(2, new VoiceMailEventFactory());
		sEventsFactoryMap.put(4, new GroupChatEventFactory());
	}
	// keyed by message sub event type
	private static final LinkedHashMap<Integer, IEventFactory> sMessagesFactoryMap = new LinkedHashMap<Integer, IEventFactory>();
	static {
		sMessagesFactoryMap.put(0, new MessageThreadEventFactory());
		sMessagesFactoryMap.put(1, new LocationEventFactory());
		sMessagesFactoryMap.put(7, new LinkEventFactory());
		sMessagesFactoryMap.put(2, new ImageAttachmentEventFactory());
		sMessagesFactoryMap.put(4, new AudioAttachmentEventFactory());
		sMessagesFactoryMap.put(3, new VideoAttachmentEventFactory());
		sMessagesFactoryMap.put(5, new ContactVCardEventFactory());
		sMessagesFactoryMap.put(6, new FileEventFactory());
	}
	private static final LinkedHashMap<Integer, IEventFactory> sGroupChatFactoryMap = new LinkedHashMap<Integer, IEventFactory>();
	static {
		// Every notification subtype from the enum first maps to a group chat factory. The puts
		// below overwrite keys 0 to 7 wherever they collide, and a re-put key keeps its first
		// position in iteration order.
		for (EventsContract.GroupChatNotification.SubType type : EventsContract.GroupChatNotification.SubType.values()) {
			sGroupChatFactoryMap.put(type.getSubtype(),new GroupChatEventFactory());
		}
		sGroupChatFactoryMap.put(0, new GroupChatEventFactory());
		sGroupChatFactoryMap.put(1, new LocationEventFactory());
		sGroupChatFactoryMap.put(2, new ImageAttachmentEventFactory());
		sGroupChatFactoryMap.put(4, new AudioAttachmentEventFactory());
		sGroupChatFactoryMap.put(7, new LinkEventFactory());
		sGroupChatFactoryMap.put(3, new VideoAttachmentEventFactory());
		sGroupChatFactoryMap.put(5, new ContactVCardEventFactory());
		sGroupChatFactoryMap.put(6,new FileEventFactory());

	}
	private static final List<IEventFactory> sSipParsersFactoryList = new LinkedList<IEventFactory>();
	static {
		// These are the same instances as in sEventsFactoryMap, and callers receive them in this
		// order: group chat first, then message.
		sSipParsersFactoryList.add(sEventsFactoryMap.get(4));
		sSipParsersFactoryList.add(sEventsFactoryMap.get(3));
	}
	private static final List<IEventFactory> sSipParsersSubFactoryList = new LinkedList<IEventFactory>();
	static {
		// Covers message subtypes 1 to 7 in the order 1, 2, 4, 3, 5, 6, 7, leaving out subtype 0,
		// the thread factory.
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(1));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(2));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(4));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(3));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(5));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(6));
		sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(7));
	}

	/**
	 * Two parser stages, each kept in insertion order: pre-sync parsers for siplink, group chat
	 * and message, and sync parsers for call and voicemail.
	 */
	private static final List<IEventParser> sEventsPreSyncParsers = new LinkedList<IEventParser>();
	private static final List<IEventParser> sEventsSyncParsers = new LinkedList<IEventParser>();
	static {
		sEventsPreSyncParsers.add(new SiplinkEventDataParser());
		sEventsPreSyncParsers.add(new GroupChatEventDataParser());
		sEventsPreSyncParsers.add(new MessageEventDataParser());
	}
	static {
		sEventsSyncParsers.add(new CallEventDataParser());
		sEventsSyncParsers.add(new VoicemailEventDataParser());
	}

	public static IBaseEventFactory getBaseEventFactory(Integer type) {
		return sBaseFactoryMap.get(type);
	}

	/**
	 * The shared static map is returned itself, so any change a caller makes affects every later
	 * lookup.
	 */
	public static LinkedHashMap<Integer, IEventFactory> getMessageSubEventTypeMap() {
		return sMessagesFactoryMap;
	}

	public static LinkedHashMap<Integer, IEventFactory> getGroupChatSubEventTypeMap() {
		return sGroupChatFactoryMap;
	}

	/**
	 * For example, type 3 with subtype 2 gives the image attachment factory from the message
	 * table, while type 1 ignores the subtype and gives the call factory. An unknown type or
	 * subtype yields null.
	 */
	public static IEventFactory getFactoryByType(int type, int subtype) {
		switch (type) {
		case 3:
			return sMessagesFactoryMap.get(subtype);
		case 4:
			return sGroupChatFactoryMap.get(subtype);
		default:
			return sEventsFactoryMap.get(type);
		}
	}

	public static List<IEventFactory> getSipFactoryParsers() {
		return sSipParsersFactoryList;
	}

	public static List<IEventFactory> getSipFactorySubParsers() {
		return sSipParsersSubFactoryList;
	}

	public static List<IEventParser> getPreEventSyncParsers() {
		return sEventsPreSyncParsers;
	}

	public static List<IEventParser> getEventSyncParsers() {
		return sEventsSyncParsers;
	}

}
