/*
 * Shows one EventTypeFilter's events as a list fed by a cursor loader, and routes taps to the host
 * activity, to the adapter, or to a new conversation screen. The filter name, and optionally a
 * number, travel in the fragment arguments from newInstance to onCreateView, which builds the
 * adapter from the filter's provider and starts the loader. For the file attachment filters a
 * search box changes the query: each text change stores the text in mQueryParams and restarts the
 * loader, and onCreateLoader then picks a plain or LIKE-filtered CursorLoader. Results are sorted
 * newest first by timestamp.
 */
package unique.packagename.messages.threads;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

public class EventsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the filter's enum name, parsed back with EventTypeFilter.valueOf in onCreateView.
     */
    protected static final String EXTRA_FILTER_BY_TYPE = "type";

    private EventTypeFilter mFilterByType;

    private EventsSearchQuery mQueryParams;

    private EventsAdapter mListAdapter;

    /**
     * A host activity that implements this receives taps on rows of non-file filters instead of
     * the fragment opening a conversation itself.
     */
    public interface OnEventChosenListener {
        void onEventChosen(@NonNull EventData data);
    }

    public static
    @NonNull
    EventsFragment newInstance(@NonNull EventTypeFilter type) {
        EventsFragment f = new EventsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FILTER_BY_TYPE, type.name());
        f.setArguments(args);
        return f;
    }

    /**
     * Use this overload for the attachment filters, whose selections bind the number passed here
     * through EXTRA_NUMBER.
     */
    public static
    @NonNull
    EventsFragment newInstance(@NonNull EventTypeFilter type, @NonNull String number) {
        EventsFragment f = new EventsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FILTER_BY_TYPE, type.name());
        args.putString(EventTypeFilter.EXTRA_NUMBER, number);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu, where the search box is set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            // Falls back to RECENT when the arguments carry no filter name.
            mFilterByType = EventTypeFilter.valueOf(getArguments().getString(EXTRA_FILTER_BY_TYPE, EventTypeFilter.RECENT.name()));
        } else {
            Toast.makeText(getActivity(), "Cannot instantiate event thread", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);
        View v = inflater.inflate(R.layout.specific_type_message_threads, container, false);
        setActionBarTitle(mFilterByType.getTitleId());
        mListAdapter = new EventsAdapter(getActivity(), mFilterByType.getProvider());
        setListAdapter(mListAdapter);
        // Loader id is the filter's ordinal, the same id the search listener restarts, so only
        // one loader feeds the adapter.
        getLoaderManager().initLoader(mFilterByType.ordinal(), null, this);
        return v;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter before the fragment's own teardown.
        mListAdapter.destroy();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The row view's tag holds the ViewHolder whose data is passed on below.
        EventEntry.ViewHolder holder = (EventEntry.ViewHolder) view.getTag();
        // File attachment rows are handled by the adapter itself; link attachment and all other
        // rows take the default branch.
        switch (mFilterByType) {
            case FILE_ATTACHMENTS_FREE_CHAT:
            case FILE_ATTACHMENTS_GROUP_CHAT: {
                mListAdapter.onItemClick(position, view, getActivity());
                break;
            }
            default: {
                // The host activity gets priority; the fragment opens a conversation only when the
                // host is not a listener.
                if (getActivity() instanceof OnEventChosenListener) {
                    ((OnEventChosenListener) getActivity()).onEventChosen(holder.data);
                } else {
                    showSingleEvent(holder.data);
                }
            }
        }
    }

    protected void showSingleEvent(@NonNull EventData data) {
        Intent intent;
        // Type 3 opens a conversation by the remote SIP URI and type 4 a group chat by number; any
        // other type starts nothing.
        switch (data.getType()) {
            case 3: {
                intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
                break;
            }
            case 4: {
                intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
                break;
            }
            default: {
                // Unexpected type
                return;
            }
        }
        // For link attachments the opened conversation also receives the tapped event's timestamp
        // under a jump-to-position extra.
        switch (mFilterByType) {
            case LINK_ATTACHMENTS_FREE_CHAT:
            case LINK_ATTACHMENTS_GROUP_CHAT: {
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
                break;
            }

            default:
                break;
        }
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // TextUtils.isEmpty treats both null and "" as no search, so the plain filter query is
        // used.
        if (TextUtils.isEmpty(mQueryParams.getTextSearchQuery())) {
            return buildLoaderByTypeFilter(arg0);
        } else {
            return buildFilteredLoader(mQueryParams.getTextSearchQuery(), arg0);
        }
    }

    @NonNull
    private Loader<Cursor> buildLoaderByTypeFilter(int id) {
        return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(), mFilterByType.getWhere(),
                mFilterByType.getArgs(getArguments()), "timestamp DESC");
    }

    private Loader<Cursor> buildFilteredLoader(String query, int id) {
        // Wraps the text for a substring match: "pdf" becomes "%pdf%"; a % or _ typed by the user
        // also acts as a LIKE wildcard.
        String likeQuery = "%" + query + "%";
        // The LIKE value is appended after the filter's own arguments to match the order of the
        // placeholders, e.g. ["123"] becomes ["123", "%pdf%"] for "number=? AND subtype = 6 AND
        // (data5 like ? )".
        String[] args = addStringElement(mFilterByType.getArgs(getArguments()), likeQuery);
        return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(),
                mFilterByType.getWhere() + " AND (data5 like ? )",
                args, "timestamp DESC");
    }

    /**
     * Builds a new array one element longer; the passed array is not modified.
     */
    public String[] addStringElement(String[] original, String added) {
        List<String> list = new ArrayList<String>(Arrays.asList(original));
        list.add(added);
        return list.toArray(new String[list.size()]);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        // Each new load replaces the adapter's cursor, including reloads after every search
        // keystroke.
        mListAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter's cursor because the loader's data is no longer valid.
        mListAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Search is offered only for the two file attachment filters; other filters add no menu
        // items.
        if (mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT || mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT) {
            inflater.inflate(R.menu.search_web, menu);
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // Passing false resets the text without submitting it, and clearFocus keeps the box
            // from taking focus when the menu is built.
            searchView.setQuery("", false);
            searchView.clearFocus();
            super.onCreateOptionsMenu(menu, inflater);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    mQueryParams.setTextSearchQuery(newText);
                    // Restarting with the same ordinal id replaces the running load, so
                    // onCreateLoader runs again with the new search text.
                    getLoaderManager().restartLoader(mFilterByType.ordinal(), null, EventsFragment.this);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String text) {
                    // Returning false leaves submit handling to the SearchView, since filtering
                    // already happens on every change.
                    return false;
                }
            });
        }
    }
}
