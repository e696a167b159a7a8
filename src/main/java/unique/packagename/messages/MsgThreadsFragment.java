/*
 * Lists conversations from the events table grouped into one row per chat or group chat, newest
 * first, using a selection built from the filter and archive flag given to newInstance. The
 * arguments are read in onCreate, and the list's choice mode, adapter and loader are set up in
 * onActivityCreated. Every load swaps the adapter's cursor; on the plain messages list it also
 * updates the tab badge with the summed unread counts. In a pick mode, taps only toggle checks and
 * notify the hosting activity, which reads the result through getCheckedCount and
 * getCheckedEvents.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieTabListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.messages.threads.EventTypeFilter;

/**
 * The list of conversations: one row per chat (type 3) or group chat (type 4) showing its latest
 * event and the number of unread messages. It is the messages tab, the archive screen and, in a
 * pick mode, a page of the share and forward pickers, where rows are checked instead of opened.
 */
public class MsgThreadsFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_FILTER = "filter";
    private static final String EXTRA_PICK_MODE = "pick_mode";
    private static final String EXTRA_ARCHIVED = "archived";

    private static final int THREADS_LOADER = 0;
    /**
     * Position of this page's badge, handed to the tab base through getBadgeIndex.
     */
    private static final int BADGE_INDEX = 1;

    /**
     * Defaults for a fragment created without arguments.
     */
    private MsgThreadsFilter mFilter = MsgThreadsFilter.ALL;
    private MsgThreadsPickMode mPickMode = MsgThreadsPickMode.NORMAL;
    private boolean mArchived;
    private EventsAdapter mAdapter;

    /**
     * All conversations, opened on tap; archived ones only when archived is true.
     */
    public static MsgThreadsFragment newInstance(boolean archived) {
        return newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, archived);
    }

    public static MsgThreadsFragment newInstance(MsgThreadsFilter filter, MsgThreadsPickMode pickMode, boolean archived) {
        MsgThreadsFragment fragment = new MsgThreadsFragment();
        Bundle args = new Bundle();
        // Enums travel as their names and come back through valueOf in onCreate.
        args.putString(EXTRA_FILTER, filter.name());
        args.putString(EXTRA_PICK_MODE, pickMode.name());
        args.putBoolean(EXTRA_ARCHIVED, archived);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The conversations a filter selects; archived and not archived ones never mix.
     */
    static String buildSelection(MsgThreadsFilter filter, boolean archived) {
        // Example: FREE for the normal list gives "type in (3,4) AND pay=0 AND th_archive is not
        // 1". FREE covers group chats too, whereas PAY only takes type 3; RECENT selects the same
        // as ALL.
        String selection;
        switch (filter) {
            case FREE:
                selection = "type in (3,4) AND pay=0";
                break;
            case PAY:
            case MESSAGES_PAY:
                selection = "type=3 AND pay=1";
                break;
            case MESSAGES_ALL:
                selection = "type=3";
                break;
            case MESSAGES_FREE:
                selection = "type=3 AND pay=0";
                break;
            case GROUP_CHAT:
                selection = "type=4";
                break;
            case ALL:
            case RECENT:
            default:
                selection = "type in (3,4)";
                break;
        }
        // In SQL, "is not 1" is also true for NULL, so conversations whose archive column is empty
        // count as not archived.
        return selection + (archived ? " AND th_archive=1" : " AND th_archive is not 1");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFilter = MsgThreadsFilter.valueOf(args.getString(EXTRA_FILTER, MsgThreadsFilter.ALL.name()));
            mPickMode = MsgThreadsPickMode.valueOf(args.getString(EXTRA_PICK_MODE, MsgThreadsPickMode.NORMAL.name()));
            mArchived = args.getBoolean(EXTRA_ARCHIVED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.msg_threads_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // NORMAL keeps the list's default choice mode, in which taps open conversations instead of
        // checking rows.
        switch (mPickMode) {
            case MULTIPLE:
                getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                break;
            case SINGLE:
                getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                break;
            case NORMAL:
            default:
                break;
        }
        // Rows always use the RECENT entry provider, whatever the filter.
        mAdapter = new EventsAdapter(getActivity(), EventTypeFilter.RECENT.getProvider());
        setListAdapter(mAdapter);
        // The loader starts after the adapter is set, because onLoadFinished writes into mAdapter.
        getLoaderManager().initLoader(THREADS_LOADER, null, this);
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // mAdapter is null when the fragment is destroyed before onActivityCreated has run.
            mAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (mPickMode != MsgThreadsPickMode.NORMAL) {
            // In a choice mode the list itself toggles the row's check before this callback runs;
            // the activity is only told to recount.
            if (getActivity() instanceof ItemSelectionChangeListener) {
                ((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
            }
            return;
        }
        // Each row view carries its EventEntry.ViewHolder as its tag, holding the row's event
        // data.
        EventEntry.ViewHolder holder = (EventEntry.ViewHolder) view.getTag();
        openThread(holder.data);
    }

    private void openThread(EventData data) {
        Intent intent;
        // Type 3 opens the one-to-one chat by the remote SIP uri, and type 4 opens the group chat
        // whose id is the event's number; other types open nothing.
        switch (data.getType()) {
            case 3:
                intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
                break;
            case 4:
                intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    public int getCheckedCount() {
        // Without a view, before creation or after destruction, nothing counts as checked.
        if (getView() == null) {
            return 0;
        }
        return getListView().getCheckedItemCount();
    }

    /**
     * The latest event of every checked conversation, in list order.
     */
    public List<EventData> getCheckedEvents() {
        List<EventData> events = new ArrayList<EventData>();
        if (getView() == null || mAdapter == null) {
            return events;
        }
        // The array can hold positions whose value became false after unchecking, and positions
        // past the current cursor after a reload, so both are skipped.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        if (checked == null) {
            return events;
        }
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i) && checked.keyAt(i) < mAdapter.getCount()) {
                Cursor cursor = (Cursor) mAdapter.getItem(checked.keyAt(i));
                // A factory for the row's type and subtype builds the specific data class; without
                // one, a plain EventData is used.
                IEventFactory factory = EventFactoryProvider.getFactoryByType(
                        cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX),
                        cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                events.add(factory != null ? factory.newData(cursor) : new EventData(cursor));
            }
        }
        return events;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The grouped uri with the aggregate projection gives one row per conversation; timestamp
        // DESC puts the latest activity first.
        return new CursorLoader(getActivity(), EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI,
                EventsContract.DataColumns.AGGREGATE_PROJECTION, buildSelection(mFilter, mArchived), null,
                "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // Pick pages and the archive leave the badge alone; only a non-archived list in NORMAL
        // mode sets the unread count.
        if (mPickMode == MsgThreadsPickMode.NORMAL && !mArchived) {
            updateBadge(countUnread(cursor));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * Column 18 holds the per-conversation sum of the new flags.
     */
    private static int countUnread(Cursor cursor) {
        // Example: three conversations with 2, 0 and 5 unread give a badge of 7; a null or empty
        // cursor gives 0.
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                count += cursor.getInt(EventsContract.DataColumns.NEW_CURSOR_INDEX);
            } while (cursor.moveToNext());
        }
        return count;
    }

    @Override
    public String getName(Context context) {
        return context.getString(mArchived ? R.string.archive_chat_tittle : R.string.messages_threads_title);
    }

    @Override
    protected int getBadgeIndex() {
        return BADGE_INDEX;
    }
}
