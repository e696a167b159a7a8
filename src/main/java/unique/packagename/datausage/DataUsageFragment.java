/*
 * Shows a list of message conversations with one total above it, chosen by the mode passed to
 * newInstance: either how many single and group chat messages exist or how many bytes they
 * transferred. Each refresh writes the current time into the action bar subtitle and restarts
 * loaders against the events content provider. The grouped message list always reloads, plus one
 * aggregate query for the mode. Finished cursors are routed by loader id: the list cursor goes
 * into the EventsAdapter and the aggregate into the total text. Two nested providers tell the
 * adapter which row entry to use for types 3 and 4, and they differ only in the mode they give
 * those entries.
 */
package unique.packagename.datausage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatDataUsageEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageDataUsageEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class DataUsageFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private TextView mValueText;
    private TextView mEmptyMessage;
    private EventsAdapter mAdapter;

    /**
     * Overwritten in onCreate from the arguments, so this initializer only matters before that.
     */
    private int mMode = MODE_MESSAGES_COUNT;
    public static final String KEY_MODE = "KEY_MODE";
    public static final int MODE_MESSAGES_COUNT = 0;
    public static final int MODE_MESSAGES_TRANSFERRED_BYTES = 1;

    private static final String COUNT = "count";
    private static final String TRANSFERRED_BYTES = "transferredBytes";

    /**
     * Loader ids, also used by onLoadFinished to tell results apart; they must stay distinct
     * within this fragment's LoaderManager.
     */
    private static final int CURSOR_MESSAGES = 0;
    private static final int CURSOR_COUNT = 1;
    private static final int CURSOR_TRANSFERRED_BYTES = 2;

    /**
     * The mode travels in the arguments bundle, so it survives when the system recreates the
     * fragment from saved state.
     */
    public static DataUsageFragment newInstance(int mode) {
        DataUsageFragment fragment = new DataUsageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, since getArguments is otherwise null; a bundle
        // without KEY_MODE yields 0, the count mode.
        mMode = getArguments().getInt(KEY_MODE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.data_usage_fragment, null);
        mValueText = (TextView) v.findViewById(R.id.data_usage_count);
        mEmptyMessage = (TextView) v.findViewById(R.id.gallery_message);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any mode other than count gets the size provider, matching the choice setValueString
        // makes for the total text.
        if (mMode == MODE_MESSAGES_COUNT)
            mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderCount());
        else
            mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderSize());
        setListAdapter(mAdapter);
        // The first load starts here, once the list adapter exists for onLoadFinished to fill.
        refresh();
    }

    /**
     * The host activity must be a VippieActionBarActivity with an action bar, or the cast or the
     * subtitle call throws.
     */
    protected void setLastUpdatedTime() {
        ((VippieActionBarActivity) getActivity()).getSupportActionBar()
                .setSubtitle(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), new Date(System.currentTimeMillis())));
    }

    /**
     * Count mode prints the number in decimal, so a value of 42 is passed as the string "42" into
     * data_usage_total_messages. Bytes mode formats through StorageUtils with true as the second
     * argument, and any other mode sets empty text.
     */
    protected void setValueString(long value) {
        String text = "";
        switch (mMode) {
            case MODE_MESSAGES_COUNT:
                text = getString(R.string.data_usage_total_messages, Long.toString(value));
                break;
            case MODE_MESSAGES_TRANSFERRED_BYTES:
                text = getString(R.string.data_usage_total_size, StorageUtils.humanReadableByteCount(value, true));
        }
        mValueText.setText(text);
    }

    /**
     * restartLoader discards any earlier result and queries again. In count mode loaders 0 and 1
     * run; in bytes mode loaders 0 and 2 run.
     */
    protected void refresh() {
        setLastUpdatedTime();
        getLoaderManager().restartLoader(CURSOR_MESSAGES, null, this);
        switch (mMode) {
            case MODE_MESSAGES_COUNT:
                getLoaderManager().restartLoader(CURSOR_COUNT, null, this);
                break;
            case MODE_MESSAGES_TRANSFERRED_BYTES:
                getLoaderManager().restartLoader(CURSOR_TRANSFERRED_BYTES, null, this);
                break;
        }
    }

    @Override
    public String getName(Context ctx){
        return null;
    }

    // Event types 3 and 4 are single messages and group chat messages.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // All three queries share the same type filter. The list query reads the grouped message
        // URI with the aggregate projection, newest timestamp first. The two aggregates read the
        // plain events URI and return one row under the alias that onLoadFinished looks up. An
        // unknown id returns null.
        switch (id) {
            case CURSOR_MESSAGES:
                return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION, "type in (3,4)", null, "timestamp DESC");
            case CURSOR_COUNT:
                return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_URI, new String[]{"count(*) as " + COUNT}, "type in (3,4)", null, null);
            case CURSOR_TRANSFERRED_BYTES:
                return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_URI, new String[]{"sum(" + TRANSFERRED_BYTES + ") as " + TRANSFERRED_BYTES}, "type in (3,4)", null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case CURSOR_MESSAGES:
                mAdapter.changeCursor(cursor);
                break;
            case CURSOR_COUNT:
                // An empty cursor or a missing alias column leaves the previous total on screen
                // rather than writing zero.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(COUNT);
                    if (index >= 0) {
                        setValueString(cursor.getLong(index));
                    }
                }
                break;
            case CURSOR_TRANSFERRED_BYTES:
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(TRANSFERRED_BYTES);
                    if (index >= 0) {
                        setValueString(cursor.getLong(index));
                    }
                }
                break;
        }
    }

    /**
     * Only the list cursor is kept by this fragment, so only it needs releasing; aggregate cursors
     * are read once in onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == CURSOR_MESSAGES)
            mAdapter.changeCursor(null);
    }

    /**
     * The static initializer builds the map once per class load, and every adapter using this
     * provider shares it. Because LinkedHashMap keeps insertion order, sEventsList is [3, 4].
     * getIndexOfType maps type 3 to 0, type 4 to 1 and anything else to -1, while getEntryByType
     * returns null for other types. Subtype and cursor are ignored.
     */
    static class EntryTypeProviderCount implements IEntryTypeProvider {

        final static LinkedHashMap<Integer, EventEntry> sEventsMap;
        final static List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(3, new MessageDataUsageEventEntry(MODE_MESSAGES_COUNT));
            sEventsMap.put(4, new GroupChatDataUsageEventEntry(MODE_MESSAGES_COUNT));
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        private EntryTypeProviderCount() {
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subtype) {
            return sEventsMap.get(type);
        }

        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
            return sEventsList.indexOf(type);
        }
    }

    /**
     * Same shape as EntryTypeProviderCount, but its entries are built for transferred bytes mode,
     * so each class keeps its own static map.
     */
    static class EntryTypeProviderSize implements IEntryTypeProvider {

        final static LinkedHashMap<Integer, EventEntry> sEventsMap;
        final static List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(3, new MessageDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));
            sEventsMap.put(4, new GroupChatDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        private EntryTypeProviderSize() {
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subtype) {
            return sEventsMap.get(type);
        }

        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
            return sEventsList.indexOf(type);
        }
    }
}
