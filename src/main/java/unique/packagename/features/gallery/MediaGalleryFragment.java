/*
 * Shows a grid of one conversation's media events, loaded by a CursorLoader, and lets the user
 * check several of them to delete or forward. newInstance stores the number and chat type in the
 * fragment arguments. onCreateView reads them back, builds the grid and EventsAdapter, and starts
 * the loader that matches the chat type. onLoadFinished hands each cursor to the adapter.
 * Selection runs through the grid's modal multi-choice mode: checked positions become EventData
 * objects through event factories and are then deleted or forwarded.
 */
package unique.packagename.features.gallery;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MediaGalleryEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MediaGalleryFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both selections take the conversation number as their only argument and keep subtypes 2, 3
     * and 4; the strings are identical and differ only in the content URI onCreateLoader pairs
     * them with.
     */
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (2,3,4)";

    private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (2,3,4)";

    /**
     * Loader ids, passed to initLoader and matched again in onCreateLoader's switch.
     */
    private static final int GROUP_CHAT = 0;

    private static final int FREE_CHAT = 1;

    private static final String EXTRA_NUMBER = "number";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static MediaGalleryFragment newInstance(String number, PolicyOptionsChatFragment.ChatType chattype) {
        // Arguments survive fragment recreation, so onCreateView reads the number and chat type
        // from them rather than from fields.
        MediaGalleryFragment mediaGallery = new MediaGalleryFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, number);
        args.putSerializable("chattype", chattype);
        mediaGallery.setArguments(args);
        return mediaGallery;
    }

    TextView mEmptyMessage;

    GridView mGalleryView;

    private EventsAdapter mListAdapter;

    private String mNumber;

    private PolicyOptionsChatFragment.ChatType chatType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_fragment, null);
        // An instance built without newInstance has no arguments, and this call fails on it.
        mNumber = getArguments().getString(EXTRA_NUMBER);
        chatType = ((PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype"));

        mEmptyMessage = (TextView) v.findViewById(R.id.gallery_message);
        mGalleryView = (GridView) v.findViewById(R.id.gridview);
        // The grid shows the empty message whenever the adapter has no items, for example before
        // the first load or when no media matches.
        mGalleryView.setEmptyView(mEmptyMessage);
        mListAdapter = new EventsAdapter(getActivity(), new MediaTypeProvider());
        mGalleryView.setAdapter(mListAdapter);

        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListAdapter.onItemClick(position, view, getActivity());
            }
        });

        setHasOptionsMenu(true);

        // Pauses image loading while the grid scrolls and while it flings; setupListView later
        // sets an equivalent listener again.
        mGalleryView.setOnScrollListener(
                new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

        // Any chat type other than FREE_CHAT, null included, gets the group-chat loader;
        // initLoader reuses an existing loader with the same id on recreation.
        if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT)
            getLoaderManager().initLoader(FREE_CHAT, null, this);
        else
            getLoaderManager().initLoader(GROUP_CHAT, null, this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupListView();
    }

    /**
     * Runs from onViewCreated, after onCreateView has set mGalleryView and mListAdapter, which the
     * listener below needs.
     */
    protected void setupListView()
    {

        registerForContextMenu(mGalleryView);
        mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        mGalleryView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGalleryView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // The menu is rebuilt on every prepare: with 3 items checked the title becomes
                // gallery_selected filled with "3" and the gallery menu is inflated; with none
                // checked the menu stays empty.
                menu.clear();
                List<EventData> selected = getSelectedEvents();
                if (selected.size() > 0) {
                    mode.setTitle(
                            getString(R.string.gallery_selected, String.valueOf(selected.size())));
                    getActivity().getMenuInflater().inflate(R.menu.media_gallery, menu);
                    getActivity().invalidateOptionsMenu();
                    return true;
                } else {
                    menu.clear();
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The selection is read again at click time, so it matches what is checked when
                // the item is tapped.
                ArrayList<EventData> selected = getSelectedEvents();
                boolean result = handleAttachmentsByMenuItemId(item, selected);
                if (result) {
                    // The action mode closes only for a handled item; an unknown item id leaves it
                    // open.
                    mode.finish();
                }
                return result;
            }

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // Redraws the cells so their check state shows, and invalidate leads to
                // onPrepareActionMode updating the title and menu.
                mListAdapter.notifyDataSetChanged();
                mode.invalidate();
            }
        });
    }

    /**
     * The checked-positions array is cloned so the loop does not read the grid's own array.
     * Entries whose value is false are skipped. A row is dropped when no factory matches its type
     * and subtype, so the result can be shorter than the number of checked cells.
     */
    private ArrayList<EventData> getSelectedEvents()
    {
        ArrayList<EventData> result = new ArrayList<EventData>();
        SparseBooleanArray positions = mGalleryView.getCheckedItemPositions().clone();
        for (int i = 0; i < positions.size(); i++)
            if (positions.valueAt(i))
            {
                Cursor item = (Cursor) mListAdapter.getItem(positions.keyAt(i));
                // columns 6 and 7 of the projection hold the event type and subtype
                IEventFactory factory =
                        EventFactoryProvider.getFactoryByType(
                                item.getInt(6),
                                item.getInt(7));
                if (factory != null)
                {
                    EventData data = factory.newData(item);
                    result.add(data);
                }
            }
        return result;
    }

    /**
     * Returns true for the delete and forward items and false for any other id, which decides
     * whether the action mode closes.
     */
    private boolean handleAttachmentsByMenuItemId(MenuItem item, ArrayList<EventData> data) {

        switch (item.getItemId()) {
            case R.id.media_gallery_delete:
                deleteCheckedAttachments(data);
                return true;
            case R.id.media_gallery_forward:
                Intent intent = ForwardMessagesActivity.newInstance(getActivity(), data);
                startActivity(intent);
                return true;
        }
        return false;
    }

    /**
     * Each event is flagged as deleted and saved separately; an empty list does nothing.
     */
    private void deleteCheckedAttachments(ArrayList<EventData> data) {
        for (EventData d : data) {
            d.setDeleted(true);
            d.saveAndFinishProcessing(getContext());
        }

    }

    @Override
    public String getName(Context context) {
        return getString(R.string.media_links_docs);
    }

    /**
     * Both queries sort ascending by timestamp and bind mNumber to the single placeholder; an
     * unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case GROUP_CHAT:
                return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT, new String[] {
                                mNumber
                        }, "timestamp");
            case FREE_CHAT:
                return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        SELECTIONS_FREE_CHAT, new String[] {
                                mNumber
                        }, "timestamp");
            default:
                break;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Called for the first result and for every later result the loader delivers.
        mListAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the adapter no longer reads from the cursor the loader is
        // releasing.
        mListAdapter.changeCursor(null);
    }

    /**
     * Gives the adapter a single view type, so every row is drawn by a MediaGalleryEventEntry.
     */
    static class MediaTypeProvider implements IEntryTypeProvider {

        /**
         * The map's insertion order sets each type's index in sEventsList; with only key 2
         * registered, that index is 0.
         */
        static final LinkedHashMap<Integer, EventEntry> sEventsMap =
                new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(2, new MediaGalleryEventEntry());
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());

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
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            // Ignores both type arguments and returns a new entry on each call.
            return new MediaGalleryEventEntry();
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            // Returns 0 for event type 2 and -1 for any other type, because indexOf finds no
            // match.
            return sEventsList.indexOf(eventType);
        }

        private MediaTypeProvider() {
        }

    }
}
