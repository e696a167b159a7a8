/*
 * Holds one shared list of event processors, filled once when the class loads with a single
 * ReplayProcessor; getProcessorList hands out that same list object, so any change made through it
 * reaches every caller.
 */
package unique.packagename.events.processor;

import java.util.LinkedList;
import java.util.List;

public class EventProcessorProvider {
    private static final List<IEventProcessor> sSyncEventProcessor = new LinkedList<IEventProcessor>();

    static {
        sSyncEventProcessor.add(new ReplayProcessor());
    }

    public static List<IEventProcessor> getProcessorList() {
        return sSyncEventProcessor;
    }
}
