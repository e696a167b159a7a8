/*
 * Shows one group chat's message thread and adds group behavior to the shared messages screen it
 * extends. A cursor loader keyed by the group id fills the list, and each time it delivers, unread
 * rows matching a fixed filter are marked read. Search runs as a chain: loader 3 or 4 finds the
 * nearest matching timestamp after or before the current one, then restarts loader 2, which counts
 * rows up to that timestamp to get a list index to select. The group's membership status is looked
 * up on each check and decides whether input is locked, a join is queued, or the attachment picker
 * may open.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.Collection;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.messages.groupchat.GroupEntityImpl;

public class GroupChatFragment extends BaseMessagesFragment {

	/**
	 * Matches this group's rows at or before a timestamp; with PROJECTION_COUNT it yields the two
	 * counts onLoadFinished turns into a list index.
	 */
	private static final String JUMP_TO_POSITION_SELECTION = "timestamp<= ? AND number=?";

	/**
	 * Finds rows strictly after a timestamp whose text column, chosen per subtype, contains the
	 * search term. The arguments must come in this order: timestamp, group id, then six LIKE
	 * patterns, one per subtype branch; onCreateLoader passes the same %term% to all six.
	 */
	private static final String NEXT_SEARCH_SELECTION = "timestamp> ? AND number=? AND ((" +
			"data1 like ? AND subtype==0 ) OR (" +
			"data5 like ? AND subtype==6 ) OR (" +
			"data1 like ? AND subtype==7 ) OR (" +
			"data5 like ? AND subtype==2 ) OR (" +
			"data5 like ? AND subtype==3 ) OR (" +
			"data2 like ? AND subtype==5 ))";
	/**
	 * Same filter but strictly before the timestamp; with ascending timestamp order the last row
	 * is the nearest earlier match.
	 */
	private static final String PREVIEW_SEARCH_SELECTION = "timestamp< ? AND number=? AND ((" +
			"data1 like ? AND subtype==0 ) OR (" +
			"data5 like ? AND subtype==6 ) OR (" +
			"data1 like ? AND subtype==7 ) OR (" +
			"data5 like ? AND subtype==2 ) OR (" +
			"data5 like ? AND subtype==3 ) OR (" +
			"data2 like ? AND subtype==5 ))";
	/**
	 * Used both to test for matching rows and to update them in markMessagesAsRead, so the check
	 * and the update cover the same set.
	 */
	private static final String MARK_AS_READ_WHERE = "number=? AND direction=1 AND new=1";
	/**
	 * Row count and distinct date count at or before a timestamp; onLoadFinished adds them and
	 * subtracts one to get a list position.
	 */
	private static final String[] PROJECTION_COUNT = new String[] {
		"count(events._id)",
		"count(DISTINCT date)"
	};
	private static final String[] SEARCH_PROJECTION = new String[] {
		"timestamp"
	};

	/**
	 * Set in initBasicWidgets; lockUi and unLockUi show exactly one of these two bars, so both
	 * must be found before either is called.
	 */
	private LinearLayout mBottomBarBlockedContainer;
	private LinearLayout mBottomBarContainer;

	
	/**
	 * Returns null when the group is not found, which callers treat as no known status.
	 */
	private GroupChatMemberData.Status getGroupStatus() {
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(getContext(), getReceiverUri().getGroupChatId());
		if (group != null) {
			return group.getStatus();
		}
		return null;
	}
	
	@Override
	protected void initBasicWidgets(View container) {
		super.initBasicWidgets(container);
		mBottomBarBlockedContainer = (LinearLayout) container.findViewById(R.id.messages_bottom_bar_blocked_container);
		mBottomBarContainer = (LinearLayout) container.findViewById(R.id.messages_bottom_bar_container);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.gc_messages, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	void lockUi() {
		mBottomBarContainer.setVisibility(View.GONE);
		mBottomBarBlockedContainer.setVisibility(View.VISIBLE);
	}
	
	void unLockUi() {
		mBottomBarContainer.setVisibility(View.VISIBLE);
		mBottomBarBlockedContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Every item, including those handled here, is still passed on to the superclass. The email
	 * case passes 4, the same value getMessagesType and getThreadType return.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_messages_audio_call: {
				this.makeCall(false);
				break;
			}
			case R.id.action_messages_attachment: {
				requestMessageActionPicker();
				break;
			}
			case R.id.action_messages_search: {
				dismissLastExtraFragment();
				((AppCompatActivity) this.getActivity()).startSupportActionMode(mActionModeSearchCallback);
				break;
			}
			case R.id.action_messages_email: {
				Intent emailIntent = EmailChatUtil.getEmailForwardIntent(getContext(), getReceiverUri(), 4, true);
				startActivity(emailIntent);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The current reply is attached before the event is queued and only cleared afterwards;
	 * clearing first would send the message without it.
	 */
	@Override
	protected void sendSimpleMessage(String text) {
		GroupChatEventData event = GroupChatEventData.newOutgoingMessage(getReceiverUri(), text);
		event.setEventDataReplay(eventDataReplay);
		event.saveForProcessing(getActivity());
		hideReplay();
	}

	/**
	 * Nothing is sent for an external receiver, or when the host activity is not a
	 * GroupChatActivity.
	 */
	@Override
	protected void sendTyping(boolean status) {
		if(getReceiverUri().isExternal()){
			return;
		}
		if (getActivity() instanceof GroupChatActivity) {
			((GroupChatActivity) getActivity()).sendTyping(status);
		}
	}

	@Override
	protected IEntryTypeProvider getEntryTypeProvider() {
		return new GroupChatEntryTypeProvider();
	}

	@Override
	protected Uri getBackgroundUriPath() {
		return new PoliciesRepository().fetch(getReceiverUri().getGroupChatId(), 1).getBackgroundImageUri();
	}

	/**
	 * True only if the stored flag, which defaults to true when unset, is on and the group exists
	 * and has not finished syncing.
	 */
	@Override
	protected boolean chechIsPosibilityToSync() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean("EnableToSync", true)) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(getContext(), getReceiverUri().getGroupChatId());
			return group != null && !group.isSyncFinished();
		} else {
			return false;
		}
	}

	public static String getVippieLogin() {
		return VippieApplication.getSettings().getUserName();
	}

	public static String getLocalName() {
		return VippieApplication.getSettings().getUserName();
	}


	/**
	 * Loader ids: 0 loads the thread, 1 and 2 turn a timestamp into a list position (smooth scroll
	 * versus instant selection), 3 and 4 find the next or previous search hit. Loaders 1 to 4 stop
	 * after their first result.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 1: // smooth jump to position
				if (cursor.moveToFirst()) {
					// Example: 5 rows on 2 distinct dates up to the timestamp give position 5 + 2
					// - 1 = 6.
					getListView().smoothScrollToPosition(cursor.getInt(0) + cursor.getInt(1) - 1);
				}
				loader.stopLoading();
				break;
			case 2: // jump to position
				if (cursor.moveToFirst()) {
					getListView().setSelection(cursor.getInt(0) + cursor.getInt(1) - 1);
				}
				loader.stopLoading();
				break;
			case 3: // search next
				// A hit becomes the new search_timestamp, so the next search continues from it,
				// and restarts loader 2 to select that row; no hit shows an error toast and leaves
				// the position unchanged.
				if (cursor.moveToFirst()) {
					search_timestamp = cursor.getLong(0);
					Bundle callbackSetPositionBundle = new Bundle();
					callbackSetPositionBundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(2, callbackSetPositionBundle, this);
				} else {
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			case 4: // search previous
				if (cursor.moveToLast()) {
					search_timestamp = cursor.getLong(0);
					Bundle callbackSetPositionBundle = new Bundle();
					callbackSetPositionBundle.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", search_timestamp);
					getLoaderManager().restartLoader(2, callbackSetPositionBundle, this);
				} else {
					Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
				}
				loader.stopLoading();
				break;
			case 0: // group events
				super.onLoadFinished(loader, cursor);
				// Runs after every delivery of the thread cursor, not just the first.
				markMessagesAsRead();
				break;
		}
	}

	/**
	 * Ids 1 to 4 need a bundle, and a missing timestamp key becomes -1. Ids 1 and 2 build
	 * identical queries and differ only in how onLoadFinished applies the result. Unknown ids
	 * return null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		switch (id) {
			case 0: // group events
				return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.GroupChat.JOINED_PROJECTION,
						"number=?", new String[] { getReceiverUri().getGroupChatId() },
						"timestamp");
			case 2: { // jump to position
				long timestamp = bundle.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION,
						new String[] {
								String.valueOf(timestamp),
								getReceiverUri().getGroupChatId()
						}, "timestamp");
			}
			case 1: { // smooth jump to position
				long timestamp = bundle.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);
				return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, PROJECTION_COUNT, JUMP_TO_POSITION_SELECTION,
						new String[] {
								String.valueOf(timestamp),
								getReceiverUri().getGroupChatId()
						}, "timestamp");
			}
			case 3: { // search next
				long timestamp = bundle.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String search = bundle.getString("EXTRA_SEARCH_TEXT");
				return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, SEARCH_PROJECTION, NEXT_SEARCH_SELECTION, new String[] {
						String.valueOf(timestamp),
						getReceiverUri().getGroupChatId(),
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%"
				}, "timestamp");
			}
			case 4: { // search previous
				long timestamp = bundle.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
				String search = bundle.getString("EXTRA_SEARCH_TEXT");
				return new CursorLoader(getActivity(), EventsContract.GroupChat.CONTENT_URI, SEARCH_PROJECTION, PREVIEW_SEARCH_SELECTION, new String[] {
						String.valueOf(timestamp),
						getReceiverUri().getGroupChatId(),
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%",
						"%" + search + "%"
				}, "timestamp");
			}
			default:
				return null;
		}
	}

	/**
	 * Queries first and updates only if at least one matching row exists; the cursor is closed on
	 * both paths. Matching rows get new=0, state=1 and dirty=1.
	 */
	private void markMessagesAsRead() {
		Cursor cursor = getActivity().getContentResolver().query(EventsContract.GroupChat.CONTENT_URI, EventsContract.GroupChat.PROJECTION, MARK_AS_READ_WHERE, 
				new String[] {getReceiverUri().getGroupChatId()}, null);
		if (cursor != null && cursor.moveToFirst()) {
			Log.d("markMessageAsRead count:" + cursor.getCount());
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("new", 0);
			values.put("state", 1);
			values.put("dirty", 1);
			getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, values, MARK_AS_READ_WHERE, new String[] {getReceiverUri().getGroupChatId()});
		} else if (cursor != null) {
			cursor.close();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View messagesFragmentContainer = super.onCreateView(inflater, container, savedInstanceState);
		// A null status, as when the group is not found, leaves the bar unlocked and queues
		// nothing.
		final GroupChatMemberData.Status status = getGroupStatus();
		// Only DELETED and LEFT lock input; JOINED and other states keep the normal bar. A member
		// another member added is WAITING until it joins, which opening the group does.
		if (status != null) {
			switch (status) {
				case DELETED:
				case LEFT:
					lockUi();
				break;
				case WAITING:
					// Queues a join request for this group through saveForProcessing, the same
					// call outgoing messages use.
					GroupChatNotificationEventData.newJoinGroupChat(getReceiverUri().getGroupChatId()).saveForProcessing(getActivity());
				break;
				case JOINED:
				default:
			}
		}
		handleShareIntent(getActivity().getIntent());
		return messagesFragmentContainer;
	}

	@Override
	protected void requestMessageActionPicker() {
		// Only a JOINED status opens the picker; null or any other status does nothing.
		if(GroupChatMemberData.Status.JOINED.equals(getGroupStatus())){
			super.requestMessageActionPicker();
			resolverShowDismissMessageActionPicker();
		}
	}

	@Override
	protected int getMessagesType() {
		return 4;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.groupchat_messages;
	}

	@Override
	protected boolean checkIsBlocked() {
		return false;
	}

	@Override
	protected int getThreadType() {
		return 4;
	}

	@Override
	protected Contact getCurrentContact() {
		return null;
	}

	/**
	 * We need mark each second item as incoming
	 */
	static class GroupChatEntryTypeProvider implements IEntryTypeProvider {
		private GroupChatEntryTypeProvider() {
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return EntryProvider.getEventMap(EntryProvider.Type.GROUP_CHAT);
		}

		/**
		 * Two view types per group chat entry, one for each direction value.
		 */
		@Override
		public int getViewTypeCount() {
			return EntryProvider.getEventMap(EntryProvider.Type.GROUP_CHAT).size() * 2;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.IN_THREAD;
		}
		@Override
		public EventEntry getEntryByType(Integer type, Integer subtype) {
			return EntryProvider.getEntryByType(type, subtype);
		}
		/**
		 * Gives each entry two adjacent view types: entry index 3 maps to 6 for direction 0 and 7
		 * for direction 1, staying below getViewTypeCount only while direction is 0 or 1.
		 */
		@Override
		public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
			// column 12 holds the direction
			return EntryProvider.getIndexOfType(type, subtype, EntryProvider.Type.GROUP_CHAT) * 2 + cursor.getInt(12);
		}
	}
}
