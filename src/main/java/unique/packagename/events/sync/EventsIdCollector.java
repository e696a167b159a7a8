/*
 * Collects local event ids and thread items that need a server action, grouped by action. isEmpty
 * is true only when all four lists are empty. The two getters build fresh lists: one of starred
 * then unstarred event ids, and one of thread id strings in insertion order.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

public class EventsIdCollector {
    public List<Long> idsToDelete = new ArrayList<>();
    public List<Long> idsToStarred = new ArrayList<>();
    public List<Long> idsToUnStarred = new ArrayList<>();

    public List<Item> thItems = new ArrayList<>();

    public boolean isEmpty() {
        return idsToDelete.isEmpty()
            && idsToStarred.isEmpty()
            && idsToUnStarred.isEmpty()
            && thItems.isEmpty();
    }

    /**
     * Ids queued for deletion are not included.
     */
    public List<Long> getMarkAsSyncedEvents() {
        List<Long> marked = new ArrayList<Long>(idsToStarred);
        marked.addAll(idsToUnStarred);
        return marked;
    }

    public List<String> getMarkAsSyncedThreads() {
        if (thItems.isEmpty())
            return new ArrayList<>();
        List<String> l = new ArrayList<>();
        for (Item item : thItems) {
            l.add(item.idStr);
        }
        return l;
    }


    /**
     * One thread action: ACTION_ARCHIVE or ACTION_UNARCHIVE, together with its type and id string.
     */
    public static class Item {
        public static final int ACTION_ARCHIVE = 1;
        public static final int ACTION_UNARCHIVE = 2;
        int type;
        String idStr;
        int action;

        public Item(int type, int action, String idStr) {
            this.type = type;
            this.action = action;
            this.idStr = idStr;
        }
    }
}
