package unique.packagename.events.sync;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;

/**
 * Wrapper object for working with {@link EventData} items. It's a special Map instance which contains links on
 * {@link EventData} instances but can search fast enough by:
 * 1. event source id
 * 2. confirmation id
 * 
 */
public class EventDataMap {
    /**
     * Two indexes over the same events; an event with a repeated id replaces the earlier one in
     * that map only, so the maps can differ in size.
     */
    private TreeMap<Integer, EventData> mapBySourceId;
    private TreeMap<String, EventData> mapByConfirmationId;

    /**
     * Package-private: only classes in this package build these maps.
     */
    EventDataMap() {
        mapBySourceId = new TreeMap<Integer, EventData>();
        mapByConfirmationId = new TreeMap<String, EventData>();
    }

    public TreeMap<Integer, EventData> getSourceIdMap() {
        return mapBySourceId;
    }

    public TreeMap<String, EventData> getConfirmationIdMap() {
        return mapByConfirmationId;
    }

    /**
     * Keys go into TreeMaps, so a null confirmation id throws NullPointerException through natural
     * ordering.
     */
    public void add(EventData event) {
        mapBySourceId.put(event.getSourceId(), event);
        mapByConfirmationId.put(event.getConfId(), event);
    }

    /**
     * Removes by the event's current ids; any other event stored under the same keys is removed
     * too.
     */
    public void delete(EventData event) {
        mapBySourceId.remove(Integer.valueOf(event.getSourceId()));
        mapByConfirmationId.remove(event.getConfId());
    }
}
