/*
 * Builds, once at class load, a static registry from event type and subtype to the EventEntry that
 * renders it. It answers lookups by type and subtype, by list category, and for a flat position
 * index. Messages (type 3) and group chat (type 4) are keyed by subtype, in the order of
 * EventFactoryProvider's factory maps, with the group-chat notification subtypes added. Calls (1)
 * and voicemail (2) are keyed by type alone. Insertion order in the LinkedHashMaps fixes the
 * indices that getIndexOfType returns.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {

    /**
     * ALL covers calls, voicemail, messages and group chat together.
     */
    public enum Type {
        ALL, MESSAGE, GROUP_CHAT;
    }

    private static final LinkedHashMap<Integer, EventEntry> sMessagesEntryMap = new LinkedHashMap<Integer, EventEntry>();
    private static final List<Integer> sMessagesEntryList;
    private static final LinkedHashMap<Integer, EventEntry> sGroupChatEntryMap;
    static final List<Integer> sGroupChatEntryList;
    private static final LinkedHashMap<Integer, EventEntry> sEntryMap;
    /**
     * Calls and voicemail each take one index slot, found under subtype 0.
     */
    private static final List<Integer> oneElementList;
    /**
     * Block order for flat indices: messages, then group chat, then call, then voicemail.
     */
    private static final LinkedHashMap<Integer, List<Integer>> sIndexMap;

    private static final List<EventEntry> allEventsList;

    static {

        final LinkedHashMap<Integer, IEventFactory> mesageSubEventTypeMap = EventFactoryProvider
                .getMessageSubEventTypeMap();
        for (Map.Entry<Integer, IEventFactory> entry : mesageSubEventTypeMap.entrySet()) {
            // One entry instance per subtype, shared by every row of that subtype.
            sMessagesEntryMap.put(entry.getKey(), entry.getValue().getEntry());
        }
        sMessagesEntryList = new ArrayList<Integer>(sMessagesEntryMap.keySet());

        final LinkedHashMap<Integer, IEventFactory> groupChatSubEventTypeMap = EventFactoryProvider
                .getGroupChatSubEventTypeMap();
        sGroupChatEntryMap = new LinkedHashMap<Integer, EventEntry>();
        for (Map.Entry<Integer, IEventFactory> entry : groupChatSubEventTypeMap.entrySet()) {
            sGroupChatEntryMap.put(entry.getKey(), entry.getValue().getEntry());
        }
        for (EventsContract.GroupChatNotification.SubType gcCustomSubType
                : EventsContract.GroupChatNotification.SubType.values()) {
            // A subtype already taken by a factory is overwritten here but keeps its original
            // position, because put on an existing LinkedHashMap key does not change its order.
            sGroupChatEntryMap.put(gcCustomSubType.getSubtype(), new GroupChatNotificationEventEntry());
        }
        sGroupChatEntryList = new ArrayList<Integer>(sGroupChatEntryMap.keySet());

        sEntryMap = new LinkedHashMap<Integer, EventEntry>();
        sEntryMap.put(1, new CallEventEntry());
        sEntryMap.put(2, new VoicemailEventEntry());

        oneElementList = new ArrayList<Integer>();
        oneElementList.add(0);
        sIndexMap = new LinkedHashMap<Integer, List<Integer>>();
        sIndexMap.put(3, sMessagesEntryList);
        sIndexMap.put(4, sGroupChatEntryList);
        sIndexMap.put(1, oneElementList);
        // Both types share the same one-element list.
        sIndexMap.put(2, oneElementList);

        // Order here: call and voicemail first, then messages, then group chat.
        allEventsList = new ArrayList<EventEntry>();
        allEventsList.addAll(sEntryMap.values());
        allEventsList.addAll(sMessagesEntryMap.values());
        allEventsList.addAll(sGroupChatEntryMap.values());
    }

    /**
     * Subtype matters only for types 3 and 4. Any unknown type or subtype returns null.
     */
    public static EventEntry getEntryByType(final int entryType, final int entrySubType) {
        EventEntry eventEntry = null;
        switch (entryType) {
        case 3:
            eventEntry = sMessagesEntryMap.get(entrySubType);

            break;

        case 4:
            eventEntry = sGroupChatEntryMap.get(entrySubType);

            break;
        default:
            eventEntry = sEntryMap.get(entryType);
        }

        return eventEntry;
    }

    /**
     * For MESSAGE and GROUP_CHAT the map's live values view is returned; any other type gets the
     * combined list.
     */
    public static Collection<EventEntry> getEventMap(final Type type) {
        switch (type) {
        case MESSAGE:
            return sMessagesEntryMap.values();
        case GROUP_CHAT:
            return sGroupChatEntryMap.values();

        default:
            return allEventsList;
        }
    }

    public static int getIndexOfType(final Integer entryType, final Integer entrySubtype, final Type currentType) {
        int index = 0;
        switch (currentType) {
        case MESSAGE:
            // indexOf returns -1 when the subtype is not registered.
            index = sMessagesEntryList.indexOf(entrySubtype);

            break;

        case GROUP_CHAT:
            index = sGroupChatEntryList.indexOf(entrySubtype);

            break;

        default:
            // offset of the type's block plus the subtype's position inside it
            for (Map.Entry<Integer, List<Integer>> entry : sIndexMap.entrySet()) {
                // With 5 message and 3 group-chat subtypes, a call gives 5 + 3 + 0 = 8 and
                // voicemail gives 5 + 3 + 1 + 0 = 9. A type that is not found ends at the total
                // size, here 10.
                if (entry.getKey().equals(entryType)) {
                    index += entry.getValue().indexOf(entrySubtype);
                    break;
                }
                index += entry.getValue().size();
            }

            break;
        }
        return index;
    }

}
