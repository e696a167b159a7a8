/*
 * Carries the progress of one attachment transfer as an event posted to the default EventBus. Each
 * instance copies the identifying fields of an EventData (id, type, subtype, number, direction and
 * display name), so listeners can match it to a message. It adds a State, an optional size type,
 * byte counts and a percentage. newInstance builds UPDATE events, and ProgressStateChange reuses
 * the protected fields to build the other states.
 */
package unique.packagename.attachement;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

public class Progress {
    public static final String TAG = "Progress";

    protected long eventId;
    protected int eventType;
    protected int eventSubType;
    protected String eventNumber;
    protected long sizeInBytes;
    private final boolean isIncoming;
    protected long sentBytes;
    protected int percentProgress;
    protected String failCode;

    protected State state;
    protected AttachmentSizeType type;
    private final String displayName;

    public static Progress newInstance(EventData eventData, long bytes, long size) {
        return newInstance(null, eventData, bytes, size);
    }

    public static Progress newInstance(AttachmentSizeType type, EventData eventData, long bytes, long size) {
        // When the event belongs to a thread, the thread's name takes precedence over the event's
        // own display name.
        String displayName = (eventData.getThread() != null ? eventData.getThread().getName() : eventData.getDisplayName());
        Progress progress = new Progress(eventData.getId(), eventData.getType(), eventData.getSubtype(), eventData.getNumber(), eventData.isIncoming(), displayName);
        // type stays null when this is called through the three-argument overload, which is why
        // getAttachmentSizeType is nullable.
        progress.type = type;
        progress.state = State.UPDATE;
        progress.updateProgress(bytes, size);
        return progress;
    }

    public Progress(long eventId, int eventType, int eventSubType, String eventNumber, boolean isIncoming, String displayName) {
        this.displayName = displayName;
        this.isIncoming = isIncoming;
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    /**
     * The percentage is computed in double arithmetic and truncated only at the end, so 512 of
     * 2048 bytes gives 25, and a size of 0 gives 0 instead of dividing by zero.
     */
    private void updateProgress(long sentBytes, long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
        this.sentBytes = sentBytes;
        if (sizeInBytes == 0) percentProgress = 0;
        else percentProgress = (int) (sentBytes * 100. / sizeInBytes);
    }

    @Nullable
    public AttachmentSizeType getAttachmentSizeType(){
        return type;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public int getPercentProgress() {
        return percentProgress;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    /**
     * Truncates toward zero, so 1536 bytes gives 1; getSizeInKBytes works the same way.
     */
    public int getSentKBytes() {
        return (int) (sentBytes / 1024.);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getSizeInKBytes() {
        return (int) (sizeInBytes / 1024.);
    }

    public String getFailCode() {
        return failCode;
    }

    public State getState() {
        return state;
    }

    /**
     * Posts this instance itself to the default EventBus.
     */
    public void publish() {
        EventBus.getDefault().post(this);
    }

    public enum State {SUCCESSFUL, FAILED, UPDATE, UNKNOWN}

    public enum AttachmentSizeType{THUMBNAIL, FULL}
}
