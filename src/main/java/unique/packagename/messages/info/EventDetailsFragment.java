/*
 * Shows one message's own row as a list item, with a child fragment underneath for its delivery
 * data. onCreateView picks an entry type from the message type, builds the adapter and starts a
 * loader whose id is that type's ordinal. onCreateLoader maps the id back to a type and queries
 * either the message URI or the group-chat join URI for the row with the message's id.
 * onViewCreated then places the one-to-one or the group-chat data fragment in the container, and
 * the loader callbacks pass cursors to the adapter.
 */
package unique.packagename.messages.info;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsWithSectionAdapter;

public class EventDetailsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String P_EXTRA_MESSAGE = "msg";
    private EventsWithSectionAdapter mListAdapter;
    private EventData mMessage;

    private EntryProvider.Type messageType;

    public static EventDetailsFragment newInstance(EventData message) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle b = new Bundle();
        b.putParcelable(P_EXTRA_MESSAGE, message);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_info_fragment, container, false);
        mMessage = getArguments().getParcelable(P_EXTRA_MESSAGE);

        // Type 3 is handled as a one-to-one message; every other value, unknown ones included, is
        // handled as group chat.
        if (mMessage.getType() == 3) {
            messageType = EntryProvider.Type.MESSAGE;
        } else {
            messageType = EntryProvider.Type.GROUP_CHAT;
        }

        mListAdapter = new EventsWithSectionAdapter(getContext(), new MessagesProvider(messageType));
        setListAdapter(mListAdapter);

        // The ordinal is used as the loader id so onCreateLoader can recover the type through
        // values()[which]. initLoader reuses an existing loader with the same id instead of
        // starting a new one.
        getLoaderManager().initLoader(messageType.ordinal(), null, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must match the choice in onCreateView: MESSAGE gets the single-recipient data fragment
        // and anything else the group variant. replace keeps only one child in the container when
        // the view is recreated.
        if (messageType.equals(EntryProvider.Type.MESSAGE)) {
            getChildFragmentManager().beginTransaction().replace(R.id.message_info_data_container, EventDetailsDataFragment.newInstance(mMessage)).commit();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.message_info_data_container, GcEventDetailsDataFragment.newInstance(mMessage)).commit();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int which, Bundle args) {
        // Stays null for any type other than MESSAGE and GROUP_CHAT. Both queries select the
        // single row whose events._id equals the local message id.
        Loader<Cursor> loader = null;
        EntryProvider.Type type = EntryProvider.Type.values()[which];
        long messageId = mMessage.getId();
        switch (type) {
            case MESSAGE:
                loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, "events._id=? ",
                        new String[]{String.valueOf(messageId)}, null);
                break;

            case GROUP_CHAT:
                loader = new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION, "events._id=? ",
                        new String[]{String.valueOf(messageId)}, null);

                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The finished cursor goes to the adapter. onLoaderReset passes null so the adapter stops
        // using a cursor the loader is releasing.
        mListAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.changeCursor(null);
    }

    /**
     * Limits the adapter to entries of the chosen filter type and always draws them in thread
     * mode.
     */
    static class MessagesProvider implements IEntryTypeProvider {

        private EntryProvider.Type filterType;

        MessagesProvider(EntryProvider.Type type) {
            filterType = type;
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return EntryProvider.getEventMap(filterType);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types per entry, matching the times-two numbering in getIndexOfType.
            return EntryProvider.getEventMap(filterType).size() * 2;
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.IN_THREAD;
        }

        @Override
        public EventEntry getEntryByType(Integer direction, Integer type) {
            return EntryProvider.getEntryByType(direction, type);
        }

        @Override
        public int getIndexOfType(Integer direction, Integer type, Cursor c) {
            // The view type is the entry index times two plus column 12 of the row. For example,
            // entry index 3 with column 12 equal to 1 gives 7. This stays below getViewTypeCount
            // only while that column holds 0 or 1.
            return EntryProvider.getIndexOfType(direction, type, filterType) * 2 + c.getInt(12);
        }
    }
}
