/*
 * Contract for a step that post-processes events, either one EventData on its own or a whole batch
 * held in an EventDataMap, using an Android Context.
 */
package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

public interface IEventProcessor {
    public void process(Context context, EventData eventData);

    public void process(Context context, EventDataMap eventDataMap);
}
