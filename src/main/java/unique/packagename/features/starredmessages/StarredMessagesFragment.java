/*
 * Lists starred messages filtered to one contact's one-to-one messages, one group chat, or every
 * starred event. onCreateView picks an EntryProvider.Type from the arguments and builds an
 * EventsAdapter over a StarredMessagesProvider for that type. It then starts a loader whose id is
 * the type's ordinal. onCreateLoader maps that id back to the type to choose the content URI,
 * projection and "star=1" selection. Each finished cursor is swapped into the adapter. Tapping a
 * row opens the matching conversation, positioned by the message's timestamp.
 */
package unique.packagename.features.starredmessages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesFragment extends VippieListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private EventsAdapter mListAdapter;

	/**
	 * Set only when the "all" argument is false; otherwise it stays null.
	 */
	private PolicyOptionsChatFragment.ChatType chatType;

	/**
	 * The argument keys are written as literals but match the extra names StarredMessagesActivity
	 * defines, so the activity's extras map one to one onto these arguments.
	 */
	public static StarredMessagesFragment newInstance(String number,boolean allthread, PolicyOptionsChatFragment.ChatType chatType) {
		StarredMessagesFragment fragment = new StarredMessagesFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("all", allthread);
		bundle.putString("number", number);
		bundle.putSerializable("chattype",chatType);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages_starred_fragment, null);
		EntryProvider.Type filterEventData;
		// With "all" set, the chat type argument is never read and every starred event is loaded.
		if (getArguments().getBoolean("all")) {
			filterEventData = EntryProvider.Type.ALL;
		} else {
			chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype");
			// Any chat type other than FREE_CHAT, including a null one, falls through to
			// GROUP_CHAT.
			if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
				filterEventData = EntryProvider.Type.MESSAGE;
			} else {
				filterEventData = EntryProvider.Type.GROUP_CHAT;
			}
		}

		mListAdapter = new EventsAdapter(getContext(),
				new StarredMessagesProvider(filterEventData));
		setListAdapter(mListAdapter);

		// The filter type's ordinal doubles as the loader id so onCreateLoader can recover the
		// type. The fragment arguments are passed as the loader args, which supplies "number".
		getLoaderManager().initLoader(filterEventData.ordinal(),
				getArguments(), this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reverses the ordinal used as loader id. A type without a case below leaves loader null.
		EntryProvider.Type type = EntryProvider.Type.values()[id];
		CursorLoader loader = null;

		switch (type) {
		case MESSAGE: {
			// Binds only the contact number. The ALL case below has no bound arguments and matches
			// every starred row.
			loader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
					EventsContract.DataColumns.PROJECTION, "number=? AND star=1",
					new String[] { args.getString("number") }, null);
			break;
		}
		case GROUP_CHAT: {
			loader = new CursorLoader(getActivity(),
					EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
					"number=? AND star=1",
					new String[] { args.getString("number") }, null);
			break;
		}
		case ALL: {
			loader = new CursorLoader(getActivity(),
					EventsContract.DataColumns.CONTENT_JOIN_URI, EventsContract.DataColumns.JOINED_PROJECTION,
					"star=1", null, null);
			break;
		}
		}
		return loader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new load result replaces the adapter's cursor, so data changes re-render the list.
		mListAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// The row view's tag holds the entry's ViewHolder, whose data is the event shown in that
		// row.
		EventEntry.ViewHolder viewHolder = (EventEntry.ViewHolder) view.getTag();

		showMessagesThread(viewHolder.data);
	}

	private void showMessagesThread(EventData data) {
		Intent intent;
		// Type 3 opens the one-to-one thread by remote SIP URI and type 4 opens the group chat by
		// number. Any other type returns without starting anything.
		switch (data.getType()) {
		case 3: {
			intent = MessagesFragmentActivity.newInstance(getActivity(),
					data.getRemoteSipUri(), null);
			// The starred message's timestamp goes along so the opened thread can jump to that
			// message.
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		}
		case 4:
			intent = GroupChatActivity.newInstance(getActivity(),
					data.getNumber());
			intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
			break;
		default:
			return;
		}
		
		// Starts the thread as a new task and clears anything stacked above an existing instance
		// of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Feeds the adapter only entries of the chosen filter type and requests the STARRED view mode.
	 */
	static class StarredMessagesProvider implements IEntryTypeProvider {
		private EntryProvider.Type filterType;

		public StarredMessagesProvider(final EntryProvider.Type filterType) {
			this.filterType = filterType;

		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(filterType);
		}

		@Override
		public int getViewTypeCount() {
			// two view types per entry
			return EntryProvider.getEventMap(filterType).size() * 2;
		}

		@Override
		public ViewMode getViewMode() {
			// we want to show starred events
			return IEntryTypeProvider.ViewMode.STARRED;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return EntryProvider.getEntryByType(type, subtype);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			// column 12 selects one of the two view types of the entry
			return EntryProvider.getIndexOfType(type, subtype, filterType) * 2
					+ cursor.getInt(12);
		}
	}

	@Override
	public String getName(Context context) {
		// No name is supplied for this fragment.
		return null;
	}

}
