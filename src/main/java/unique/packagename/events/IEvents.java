package unique.packagename.events;

import android.net.Uri;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;

/**
 * Interface of class that extracts, loads and packages the user's events
 */
public interface IEvents {

    /**
     * Callbacks for events update general and for 1 item
     */
    public interface OnEventsChangeListener {

        /**
         * Notify listening entity to refresh events
         */
        void onEventsChanged();

        /**
         * Notify listening entity that a single entry has been changed
         * 
         * @param changedEvent
         */
        void onEventsEntryChanged(EventData changedEvent);
    }

    /**
     * Allow other entities to check for
     * events updates
     * 
     * @param listener
     */
    void registerListener(OnEventsChangeListener listener);

    /**
     * Remove interested entity from being notified when events has
     * been updated
     * 
     * @param listener
     */
    void unregisterListener(OnEventsChangeListener listener);

    /**
     * Find and remove all unsynced records
     * 
     * @return number of records updated
     */
    int findAndRemoveUnsyncedRecords();

    /**
     * Returns the URI of the currently active conversation.
     */
    Uri getActiveConversationUri();

    /**
     * Add a set of voicemail entries
     * to the DB.
     * 
     * @param newVoicemails
     */
    void addVoicemails(List<VoicemailEventData> newVoicemails);
}
