/*
 * Runs a text search over messages and contacts and shows the hits as four sections of one
 * expandable list. Each section is a child adapter inside a SectionMultiAdapter, keyed by a TYPE_
 * constant that is also its loader id, so a finished cursor goes straight to the section with the
 * same number. A fifth loader, id 10, feeds a buddy map cursor to the contacts adapter instead of
 * to a section. updateQueries pushes new text into the shared query objects and restarts the
 * section loaders, and a tap on a row opens a one-to-one conversation or a group chat.
 */
package unique.packagename.messages.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class SearchFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The TYPE_ values are at once section keys, header types and loader ids; SectionMultiAdapter
     * reads group positions as these keys, so they must stay 0 to 3 and the sections appear in
     * this numeric order.
     */
    public static final int TYPE_MESSAGE_THREADS = 0;
    public static final int TYPE_CONTACTS = 1;
    public static final int TYPE_STARRED_MESSAGES = 2;
    public static final int TYPE_MESSAGES = 3;
    private static final String TAG = "SearchFragment";
    private ExpandableListView mListView;
    private SectionMultiAdapter mAdapter;
    private ContactsSearchQuery mContactsQuery;
    private EventsSearchQuery mEventsQuery;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        mListView = (ExpandableListView) view.findViewById(R.id.search_results_list);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both query objects are made before the adapters and the loaders, since the adapters
        // receive them and onCreateLoader reads the search text from mEventsQuery.
        mContactsQuery = new ContactsSearchQuery(getActivity());
        mContactsQuery.setType(ContactsFilter.ALL);

        mEventsQuery = new EventsSearchQuery(R.style.searchTextHiglight, null);

        // One provider instance is shared by the three event sections; its map holds only the
        // types 3 and 4.
        EntryTypeProvider entryTypeProvider = new EntryTypeProvider();
        mAdapter = new SectionMultiAdapter();

        mAdapter.addAdapter(new HeaderData(TYPE_MESSAGE_THREADS, R.string.search_message_header_thread_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(new HeaderData(TYPE_MESSAGES, R.string.search_message_header_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(new HeaderData(TYPE_STARRED_MESSAGES, R.string.search_message_header_starred_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        Set<Integer> keySet = entryTypeProvider.getEventTypeKeySet();
        // The contacts section gets a fixed child view type one above the largest event type key;
        // with keys 3 and 4 that is 5, so contact rows report type 5 rather than a type chosen by
        // an events adapter.
        mAdapter.addAdapter(new HeaderData(TYPE_CONTACTS, R.string.search_message_header_contact),
                new ContactsCursorAdapter(getActivity(), mContactsQuery, ContactPickMode.PICK_CONTACT_ID,
                        R.layout.contacts_search_list_row),
                Collections.max(keySet) + 1);

        mListView.setAdapter(mAdapter);
        // Image loading pauses while the list is scrolled and while it flings.
        mListView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        mListView.setOnChildClickListener(getOnChildClickListener());
        // loader 10 feeds the buddy map of the contacts adapter
        getLoaderManager().initLoader(10, null, this);
        // initLoader reuses an existing loader with the same id, so the section loaders are
        // created once here and are rebuilt only through updateQueries.
        getLoaderManager().initLoader(TYPE_MESSAGE_THREADS, null, this);
        getLoaderManager().initLoader(TYPE_CONTACTS, null, this);
        getLoaderManager().initLoader(TYPE_STARRED_MESSAGES, null, this);
        getLoaderManager().initLoader(TYPE_MESSAGES, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // The query text is wrapped for a LIKE substring match, so ann becomes %ann%, and it is
        // passed as a bound argument rather than placed in the selection string.
        String search = "%" + mEventsQuery.getTextSearchQuery() + "%";
        switch (id) {
            case 10:
                cursorLoader = mContactsQuery.getBuddyMapCursorLoader(getActivity());
                break;
            // Plain message hits: types 3 and 4, thread not archived, body column data1 matching,
            // and star = 0, newest first; starred hits go to their own section instead.
            case TYPE_MESSAGES:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        EventsContract.Message.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        new StringBuilder("type in (3,4) AND ").append("th_archive is not 1")
                                .append(" AND data1 like ? AND ").append("star = 0")
                                .append(" AND ").append("th_archive is not 1")
                                .toString(),
                        new String[]{search},
                        "timestamp DESC");
                break;
            // Same filter as the messages section, but only rows with star = 1.
            case TYPE_STARRED_MESSAGES:
                cursorLoader = new CursorLoader(
                        getActivity(), EventsContract.Message.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        new StringBuilder("type in (3,4) AND ").append("th_archive is not 1")
                                .append(" AND data1 like ? AND ").append("star = 1")
                                .toString(),
                        new String[]{search},
                        "timestamp DESC");
                break;
            // Thread hits come from the group-by-name URI and match the thread name th_name
            // instead of the message body.
            case TYPE_MESSAGE_THREADS:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        new StringBuilder("type in (3,4) AND ").append("th_archive is not 1")
                                .append(" AND th_name like ?")
                                .toString(),
                        new String[]{search},
                        "timestamp DESC");
                break;
            // Contacts use the loader built by the contacts query, which carries its own copy of
            // the text set in updateQueries.
            case TYPE_CONTACTS:
                cursorLoader = mContactsQuery.getCursorLoader(getActivity());
                break;
        }
        // An id with no case leaves the loader null.
        return cursorLoader;
    }

    /**
     * Called with new search text. Both queries take the text first, and then the four section
     * loaders restart so onCreateLoader runs again with it; loader 10 is not restarted and its
     * buddy map stays.
     */
    public void updateQueries(String query) {
        mContactsQuery.setTextQuery(query);
        mEventsQuery.setTextSearchQuery(query);
        getLoaderManager().restartLoader(TYPE_MESSAGE_THREADS, null, this);
        getLoaderManager().restartLoader(TYPE_CONTACTS, null, this);
        getLoaderManager().restartLoader(TYPE_STARRED_MESSAGES, null, this);
        getLoaderManager().restartLoader(TYPE_MESSAGES, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loader 10 has no section of its own, so its cursor goes to the contacts adapter; every
        // other id matches a section key.
        if (loader.getId() == 10) {
            ((ContactsCursorAdapter) mAdapter.getAdapter(TYPE_CONTACTS)).swapBuddyMapCursor(data);
        } else {
            mAdapter.changeCursor(loader.getId(), data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // For sections this clears the adapter's cursor; for loader 10 there is no adapter under
        // that key, so changeCursor finds nothing and does nothing.
        mAdapter.changeCursor(loader.getId(), null);
    }

    @Override
    public String getName(Context ctx) {
        return null;
    }

    private ExpandableListView.OnChildClickListener getOnChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // The header type picks the action; here it equals the group position, because the
                // positions double as keys.
                switch (mAdapter.getGroup(groupPosition).getType()) {

                    case TYPE_CONTACTS:
                        // For a contacts row the child id is looked up as a contact id.
                        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(id);

                        // A contact with an app id opens a conversation on its first buddy phone.
                        if (contact.hasVippieId()) {
                            Phone phone = contact.getFirstBuddyPhone();
                            startActivity(MessagesFragmentActivity.newInstance(getActivity(), phone, contact));
                        } else {
                            // Otherwise each external phone is cloned, marked external and opened.
                            // A contact with two such phones starts two activities, and one with
                            // none starts nothing; a phone that cannot be cloned is logged and
                            // skipped.
                            Set<Phone> phones = contact.getPhones();
                            for (Phone p : phones) {
                                if (p.isExternal()) {
                                    try {
                                        Phone clonePhone = (Phone) p.clone();
                                        clonePhone.setExternal(true);
                                        startActivity(MessagesFragmentActivity.newInstance(getActivity(), clonePhone, contact));
                                    } catch (CloneNotSupportedException e) {
                                        Log.e(TAG, "Cannot clone object", e);
                                    }
                                }
                            }
                        }
                        break;
                    case TYPE_MESSAGE_THREADS:
                    case TYPE_STARRED_MESSAGES:
                    case TYPE_MESSAGES:
                        // Event rows carry their EventEntry.ViewHolder as the view tag, and it
                        // holds the row's event data and contact.
                        EventEntry.ViewHolder viewHolder = (EventEntry.ViewHolder) v.getTag();
                        showMessagesThread(viewHolder.data, viewHolder.contact);
                }
                // Returning false reports the click as not consumed, so the list's default
                // handling still runs.
                return false;
            }
        };
    }

    /**
     * Type 3 opens a one-to-one conversation by remote SIP URI and type 4 opens a group chat by
     * its number; any other type does nothing.
     */
    private void showMessagesThread(EventData data, Contact contact) {
        switch (data.getType()) {
            case 3:
                startActivity(MessagesFragmentActivity.newInstance(
                        getActivity(), data.getRemoteSipUri(), contact));
                break;
            case 4:
                startActivity(GroupChatActivity.newInstance(
                        getActivity(), data.getNumber()));
                break;
        }
    }

    /**
     * Supplies the row renderers for the event sections: an aggregated message entry for type 3
     * and an aggregated group chat entry for type 4, with the direction ignored.
     */
    static class EntryTypeProvider implements IEntryTypeProvider {

        /**
         * Static and built once. LinkedHashMap keeps insertion order, so sEventsList is [3, 4],
         * and index lookups give 0 for type 3, 1 for type 4 and -1 for any other type.
         */
        static final LinkedHashMap<Integer, EventEntry> sEventsMap;
        static final List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        private EntryTypeProvider() {
        }

        Set<Integer> getEventTypeKeySet() {
            return sEventsMap.keySet();
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, one per map entry.
            return sEventsMap.size();
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer viewType, Integer direction) {
            return sEventsMap.get(viewType);
        }

        @Override
        public int getIndexOfType(Integer viewType, Integer direction, Cursor mCursor) {
            return sEventsList.indexOf(viewType);
        }

    }

}
