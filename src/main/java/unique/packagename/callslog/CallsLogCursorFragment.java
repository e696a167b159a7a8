/*
 * onCreate reads the filter from the arguments, and onActivityCreated picks the matching row
 * provider, builds the adapter and starts the single loader. onCreateLoader then chooses the query
 * by the same filter, and onLoadFinished hands the cursor to the adapter and sums its new flags
 * into the tab badge. markAsSeen clears the new flags through the content resolver, but only once
 * the fragment is both resumed and visible to the user. Row clicks are passed straight to the
 * adapter.
 */
package unique.packagename.callslog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieTabListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.CallAggregateEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.threads.EventTypeFilter;

/**
 * The calls log tab. By default it lists calls and voicemails, one row per number, day and kind;
 * with the voicemail filter it lists the voicemails one by one. Tapping a row calls back (or calls
 * the voicemail box), the details area of a call row opens its details. The tab badge counts the
 * new events, which count as seen once the tab is shown.
 */
public class CallsLogCursorFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key under which newInstance stores the filter and onCreate reads it back.
     */
    private static final String EXTRA_FILTER = "filter";

    /**
     * Filter values as TabsFragmentActivity passes them; the voicemail deep link uses 4.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_VOICEMAIL = 4;

    private static final int CALLS_LOADER = 0;
    private static final int BADGE_INDEX = 2;

    /**
     * Types 1 and 2 match the keys of CallsLogEntryTypeProvider, so every loaded row has a view
     * type.
     */
    private static final String SELECTION_ALL = "type in (1,2)";
    /**
     * Restricting to new=1 means the update touches only rows that are still unread.
     */
    private static final String SELECTION_SEEN_ALL = "type in (1,2) AND new=1";
    /**
     * With the voicemail filter only voicemail flags are cleared, so unread calls keep counting.
     */
    private static final String SELECTION_SEEN_VOICEMAIL = "type=2 AND new=1";

    /**
     * Every check compares against FILTER_VOICEMAIL, so any other value, including a missing
     * argument, behaves as FILTER_ALL.
     */
    private int mFilter = FILTER_ALL;
    private EventsAdapter mAdapter;

    public static CallsLogCursorFragment newInstance(int filter) {
        CallsLogCursorFragment fragment = new CallsLogCursorFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFilter = getArguments().getInt(EXTRA_FILTER, FILTER_ALL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callslog_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The provider must match the query chosen in onCreateLoader, or rows would map to the
        // wrong view types.
        IEntryTypeProvider provider = mFilter == FILTER_VOICEMAIL
                ? EventTypeFilter.VOICEMAIL.getProvider() : new CallsLogEntryTypeProvider();
        mAdapter = new EventsAdapter(getActivity(), provider);
        setListAdapter(mAdapter);
        // The adapter has to exist before initLoader, because a loader that already holds data can
        // call onLoadFinished right away.
        getLoaderManager().initLoader(CALLS_LOADER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that is resumed but off screen keeps its new flags; setUserVisibleHint covers
        // the case where it becomes visible later.
        if (getUserVisibleHint()) {
            markAsSeen();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before the fragment is resumed; in that case onResume does the
        // marking instead.
        if (isVisibleToUser && isResumed()) {
            markAsSeen();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // mAdapter is null if the fragment is destroyed before onActivityCreated ran.
            mAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mAdapter.onItemClick(position, v, getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (mFilter == FILTER_VOICEMAIL) {
            EventTypeFilter filter = EventTypeFilter.VOICEMAIL;
            // The selection arguments come from this fragment's own argument bundle.
            return new CursorLoader(getActivity(), filter.getUri(), filter.getProjection(), filter.getWhere(),
                    filter.getArgs(getArguments()), "timestamp DESC");
        }
        return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI,
                EventsContract.DataColumns.AGGREGATE_PROJECTION, SELECTION_ALL, null, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // The badge is computed from the same cursor that the adapter shows.
        updateBadge(countNew(cursor));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the old cursor.
        mAdapter.changeCursor(null);
    }

    @Override
    public String getName(Context context) {
        return context.getString(mFilter == FILTER_VOICEMAIL ? R.string.call_voicemail_displayname : R.string.calls_log_title);
    }

    @Override
    protected int getBadgeIndex() {
        return BADGE_INDEX;
    }

    /**
     * Column 18 is the new flag, summed per row in the grouped projection.
     */
    private static int countNew(Cursor cursor) {
        // A null or empty cursor gives 0; for example, rows with new sums 2, 0 and 1 give a badge
        // of 3.
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                count += cursor.getInt(EventsContract.DataColumns.NEW_CURSOR_INDEX);
            } while (cursor.moveToNext());
        }
        return count;
    }

    /**
     * The events shown by this tab are no longer new once the user sees it.
     */
    private void markAsSeen() {
        // Without an attached activity there is no content resolver, so nothing is updated.
        if (getActivity() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // ContentResolver.update runs synchronously on the calling thread, which here is the UI
        // thread.
        getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values,
                mFilter == FILTER_VOICEMAIL ? SELECTION_SEEN_VOICEMAIL : SELECTION_SEEN_ALL, null);
    }

    /**
     * Calls (type 1) as aggregated call rows and voicemails (type 2) as voicemail rows; one view
     * type each.
     */
    static class CallsLogEntryTypeProvider implements IEntryTypeProvider {

        /**
         * Insertion order is kept, so sEventsList puts calls at index 0 and voicemails at index 1;
         * these indexes are the view types.
         */
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(1, new CallAggregateEventEntry());
            sEventsMap.put(2, new VoicemailEventEntry());
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer subType) {
            // subType is ignored; an unknown type returns null.
            return sEventsMap.get(type);
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
            // An unknown type gives -1 from indexOf.
            return sEventsList.indexOf(type);
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }
    }
}
