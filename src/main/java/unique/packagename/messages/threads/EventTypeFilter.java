/*
 * Describes each list the event thread screen can show: the content URI, projection, selection and
 * selection arguments that feed its cursor, the title string it uses, and the IEntryTypeProvider
 * that maps cursor rows to row views. A caller picks a constant, builds a query from getUri,
 * getProjection, getWhere and getArgs with its arguments bundle, and hands getProvider to the list
 * adapter. Selections containing "number=?" take their one argument from the bundle's EXTRA_NUMBER
 * value, and the others take none. The nested providers keep their entries in static fields, so
 * constants that share a provider class also share the same entry objects.
 */
package unique.packagename.messages.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileGalleryEventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.LinkGalleryEventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;

public enum EventTypeFilter {

    /**
     * Same URI, projection and event types as RECENT, narrowed to rows with th_archive = 1.
     */
    ARCHIVED(
            R.string.archive_chat_tittle,
            new AggregatedTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION, "type in (3,4) AND th_archive =1", null),

    /**
     * GCTypeProvider knows only type 4, which is the only type this selection lets through.
     */
    GROUP_CHAT(
            R.string.forward_tab_gc,
            new GCTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION, "type = 4", null),

    RECENT(
            R.string.forward_tab_recent,
            new AggregatedTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION, "type in (3,4)", null),

    /**
     * The FREE_CHAT and GROUP_CHAT variants differ only in the content URI they query; the
     * selection and the number argument are the same.
     */
    FILE_ATTACHMENTS_FREE_CHAT(
            R.string.media_links_docs,
            new FileAttachmentsProvider(), EventsContract.Message.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION, "number=? AND subtype = 6",
            new IArgumentProvider() {
                // Returns exactly one value for the single "?" in the selection; if the bundle has
                // no EXTRA_NUMBER, Bundle.getString yields null and the array still holds that one
                // null.
                public
                @Override
                @NonNull
                String[] getArgs(@NonNull Bundle bundle) {
                    return new String[]{bundle.getString(EXTRA_NUMBER)};
                }
            }),

    FILE_ATTACHMENTS_GROUP_CHAT(
            R.string.media_links_docs,
            new FileAttachmentsProvider(), EventsContract.GroupChat.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION, "number=? AND subtype = 6",
            new IArgumentProvider() {
                public
                @Override
                @NonNull
                String[] getArgs(@NonNull Bundle bundle) {
                    return new String[]{bundle.getString(EXTRA_NUMBER)};
                }
            }),

    LINK_ATTACHMENTS_FREE_CHAT(
            R.string.media_links_docs,
            new LinkAttachmentProvider(), EventsContract.Message.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION, "number=? AND subtype = 7",
            new IArgumentProvider() {
                public
                @Override
                @NonNull
                String[] getArgs(@NonNull Bundle bundle) {
                    return new String[]{bundle.getString(EXTRA_NUMBER)};
                }
            }),

    LINK_ATTACHMENTS_GROUP_CHAT(
            R.string.media_links_docs,
            new LinkAttachmentProvider(), EventsContract.GroupChat.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION, "number=? AND subtype = 7",
            new IArgumentProvider() {
                public
                @Override
                @NonNull
                String[] getArgs(@NonNull Bundle bundle) {
                    return new String[]{bundle.getString(EXTRA_NUMBER)};
                }
            }),

    /**
     * A null selection and null arguments query every row behind the voicemail URI.
     */
    VOICEMAIL(
            R.string.call_voicemail_displayname,
            new VoicemailEntryTypeProvider(), EventsContract.VoiceMail.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION, null, null);

    /**
     * Bundle key for the conversation number; EventsFragment.newInstance writes it and the
     * argument providers read it back.
     */
    public static final String EXTRA_NUMBER = "number";

    private final int titleId;

    private final IEntryTypeProvider provider;

    private final String where;

    /**
     * Null for constants whose selection has no placeholders, which makes getArgs return null.
     */
    private IArgumentProvider argsProvider;

    private String[] projection;

    private Uri uri;

    private EventTypeFilter(int titleId, IEntryTypeProvider provider, Uri uri, String[] projection, String where, IArgumentProvider argsProvider) {
        this.titleId = titleId;
        this.provider = provider;
        this.uri = uri;
        this.projection = projection;
        this.where = where;
        this.argsProvider = argsProvider;
    }

    public final int getTitleId() {
        return titleId;
    }

    public final IEntryTypeProvider getProvider() {
        return provider;
    }

    public final String getWhere() {
        return where;
    }

    public final String[] getProjection() {
        return projection;
    }

    public final Uri getUri() {
        return uri;
    }

    /**
     * Returns null rather than an empty array when the filter has no argument provider, so the
     * query is run without selection arguments.
     */
    public
    @Nullable
    final String[] getArgs(Bundle bundle) {
        if (argsProvider != null) {
            return argsProvider.getArgs(bundle);
        }
        return null;
    }

    /**
     * An implementation must return one value for each "?" in the filter's selection, in the same
     * order.
     */
    interface IArgumentProvider {
        @NonNull
        String[] getArgs(@NonNull Bundle bundle);
    }

    /**
     * Maps event types 3 and 4 to their aggregate entries, giving each type its own view type.
     */
    static class AggregatedTypeProvider implements IEntryTypeProvider {

        /**
         * A LinkedHashMap keeps insertion order, so the order of getEventTypeMap's values matches
         * the indexes that getIndexOfType returns.
         */
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;

        static {
            // sEventsList is copied from the key set only after both puts, giving [3, 4]; adding a
            // type later means putting it before that copy.
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        private AggregatedTypeProvider() {
        }

        public
        @Override
        @NonNull
        Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public
        @Override
        int getViewTypeCount() {
            return sEventsMap.size();
        }

        public
        @Override
        ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public
        @Override
        @NonNull
        EventEntry getEntryByType(@NonNull Integer eventType, @NonNull Integer mediaType) {
            // The entry is looked up by eventType in the shared map; a type other than 3 or 4
            // finds no entry.
            return sEventsMap.get(eventType);
        }

        public
        @Override
        int getIndexOfType(@NonNull Integer eventType, @NonNull Integer mediaType, @Nullable Cursor cursor) {
            // Position of the type in [3, 4]: type 3 gives 0, type 4 gives 1, and any other type
            // gives -1 from List.indexOf.
            return sEventsList.indexOf(eventType);
        }

    }

    /**
     * Same scheme as AggregatedTypeProvider but holding only type 4, so group chat rows have one
     * view type.
     */
    static class GCTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;

        static {
            // sEventsList becomes [4]: type 4 maps to index 0 and type 3 to -1.
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        private GCTypeProvider() {
        }

        public
        @Override
        @NonNull
        Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public
        @Override
        int getViewTypeCount() {
            return sEventsMap.size();
        }

        public
        @Override
        ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public
        @Override
        @NonNull
        EventEntry getEntryByType(@NonNull Integer eventType, @NonNull Integer mediaType) {
            return sEventsMap.get(eventType);
        }

        public
        @Override
        int getIndexOfType(@NonNull Integer eventType, @NonNull Integer mediaType, @Nullable Cursor cursor) {
            return sEventsList.indexOf(eventType);
        }

    }

    /**
     * Every row of a file attachment list uses the one FileGalleryEventEntry, whatever its event
     * or media type.
     */
    static class FileAttachmentsProvider implements IEntryTypeProvider {

        static final FileGalleryEventEntry sEntry = new FileGalleryEventEntry();

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();

        static {
            // The map exists only so getEventTypeMap yields a one-element collection;
            // getEntryByType and getIndexOfType never read it.
            sEventsMap.put(3, sEntry);
        }

        private FileAttachmentsProvider() {
        }

        public
        @Override
        @NonNull
        Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public
        @Override
        int getViewTypeCount() {
            // One view type, consistent with getIndexOfType always returning 0.
            return 1;
        }

        public
        @Override
        ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public
        @Override
        @NonNull
        EventEntry getEntryByType(@NonNull Integer eventType, @NonNull Integer mediaType) {
            return sEntry;
        }

        public
        @Override
        int getIndexOfType(@NonNull Integer eventType, @NonNull Integer mediaType, @Nullable Cursor cursor) {
            return 0;
        }
    }

    /**
     * Same shape as FileAttachmentsProvider, with a single LinkGalleryEventEntry serving every
     * row.
     */
    static class LinkAttachmentProvider implements IEntryTypeProvider {

        static final LinkGalleryEventEntry sEntry = new LinkGalleryEventEntry();

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();

        static {
            sEventsMap.put(3, sEntry);
        }

        private LinkAttachmentProvider() {
        }

        public
        @Override
        @NonNull
        Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public
        @Override
        int getViewTypeCount() {
            return 1;
        }

        public
        @Override
        ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public
        @Override
        @NonNull
        EventEntry getEntryByType(@NonNull Integer eventType, @NonNull Integer mediaType) {
            return sEntry;
        }

        public
        @Override
        int getIndexOfType(@NonNull Integer eventType, @NonNull Integer mediaType, @Nullable Cursor cursor) {
            return 0;
        }
    }

    /**
     * Voicemail rows all use one VoicemailEventEntry; the map holds it under type 2 so that
     * getViewTypeCount works out to 1.
     */
    static class VoicemailEntryTypeProvider implements IEntryTypeProvider {

        static final VoicemailEventEntry sEntry = new VoicemailEventEntry();

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();

        static {
            sEventsMap.put(2, sEntry);
        }

        /**
         * Private, yet still callable from the enum constants because the enum encloses this
         * class.
         */
        private VoicemailEntryTypeProvider() {
        }

        public
        @Override
        @NonNull
        Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public
        @Override
        int getViewTypeCount() {
            return sEventsMap.size();
        }

        public
        @Override
        ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public
        @Override
        @NonNull
        EventEntry getEntryByType(@NonNull Integer eventType, @NonNull Integer mediaType) {
            return sEntry;
        }

        public
        @Override
        int getIndexOfType(@NonNull Integer eventType, @NonNull Integer mediaType, @Nullable Cursor cursor) {
            return 0;
        }
    }

}
