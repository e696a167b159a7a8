/*
 * Links events to the event they reply to. For a batch, each event with a non-empty reply
 * confirmation id is first looked up in the batch's confirmation-id map. Only when the target is
 * not in the batch does it fall back to the single-event path. That path asks the factory for the
 * event's type and subtype to find the target through the content resolver.
 */
package unique.packagename.events.processor;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventDataMap;

/**
 * 
 * Here we go thru set of {@link EventData} to find replay messages and then set it to them.
 *
 */
class ReplayProcessor implements IEventProcessor {
    @Override
    public void process(Context context, EventDataMap eventDataMap) {
        TreeMap<String, EventData> map = eventDataMap.getConfirmationIdMap();
        for (EventData data : map.values()) {
            final String confIdReplay = data.getConfIdReplay();
            if (!TextUtils.isEmpty(confIdReplay)) {
                EventData replayData = map.get(confIdReplay);
                if (replayData != null) {
                    data.setEventDataReplay(replayData);
                } else {
                    process(context, data);
                }
            }
        }
    }

    @Override
    public void process(Context context, EventData eventData) {
        final IEventFactory factory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
        // When no factory exists for the type and subtype, or nothing is found, the replay link is
        // set to null and replaces any earlier value.
        EventData replayData = factory == null ? null : factory.findReplayByConfirmationId(
                context.getContentResolver(), eventData);
        eventData.setEventDataReplay(replayData);
    }
}
