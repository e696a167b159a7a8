/*
 * Builds Progress events for states other than UPDATE: SUCCESSFUL with the full size and 100
 * percent, FAILED with a fail code, or UNKNOWN with no byte counts. Every factory takes the
 * display name straight from EventData, without the thread name that Progress.newInstance prefers.
 */
package unique.packagename.attachement;

import unique.packagename.events.data.EventData;

public class ProgressStateChange extends Progress {

    /**
     * sizeInBytes, sentBytes and percentProgress are left at zero.
     */
    public static ProgressStateChange newInstance(Progress.AttachmentSizeType type, EventData eventData){
        ProgressStateChange progress = new ProgressStateChange(eventData.getId(), eventData.getType(), eventData.getSubtype(), eventData.getNumber(), eventData.isIncoming(), eventData.getDisplayName());
        progress.state = State.UNKNOWN;
        progress.type = type;
        return progress;
    }


    public static ProgressStateChange newInstance(EventData eventData, long size) {
        return newInstance(null, eventData, size);
    }

    public static ProgressStateChange newInstance(Progress.AttachmentSizeType type, EventData eventData, long size) {
        ProgressStateChange progress = new ProgressStateChange(eventData.getId(), eventData.getType(), eventData.getSubtype(), eventData.getNumber(), eventData.isIncoming(), eventData.getDisplayName());
        // sentBytes is not set and stays 0, so only sizeInBytes and the forced 100 percent
        // describe completion.
        progress.sizeInBytes = size;
        progress.percentProgress = 100;
        progress.state = State.SUCCESSFUL;
        progress.type = type;
        return progress;
    }

    public static ProgressStateChange newErrorInstance(EventData eventData, String failCode) {
        return newErrorInstance(null, eventData, failCode);
    }

    public static ProgressStateChange newErrorInstance(Progress.AttachmentSizeType type, EventData eventData, String failCode) {
        ProgressStateChange progress = new ProgressStateChange(eventData.getId(), eventData.getType(), eventData.getSubtype(), eventData.getNumber(), eventData.isIncoming(), eventData.getDisplayName());
        // failCode is stored as given, for example a status such as "500" from the uploader, or an
        // empty string.
        progress.failCode = failCode;
        progress.state = State.FAILED;
        progress.type = type;
        return progress;
    }

    public ProgressStateChange(long eventId, int eventType, int eventSubType, String eventNumber, boolean isIncoming, String displayName) {
        super(eventId, eventType, eventSubType, eventNumber, isIncoming, displayName);
    }
}
