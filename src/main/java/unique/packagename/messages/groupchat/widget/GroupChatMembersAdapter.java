/*
 * Shows a group chat's members as RecyclerView rows. setData in the base class triggers
 * refreshMembers, which works on a worker thread: it drops deleted and departed members, attaches
 * contacts, sorts by name and puts the current user last. It then passes the list through a
 * Handler, which replaces the adapter's own list, tells the count listener and redraws the rows on
 * the Handler's thread. Each row shows a name, an optional extra name for non-contacts and an
 * avatar; in INFO_MODE it also shows admin, connection and media status.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.util.StringUtils;

/**
 * Adapter for the group chat participants list.
 */
public class GroupChatMembersAdapter extends BaseGCMenuListAdapter implements
		NonContactNameManager.IUnknownNumbers {

	protected static final int MSG_REFRESH_SLIDER = 0;
	private IAdapterListener mListener;
	/**
	 * Shadows the base class's member collection: this is the filtered, sorted list the rows are
	 * drawn from, and only the Handler replaces it.
	 */
	private List<GroupChatMemberData> mMembers;
	private TypeMode mode;

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that builds the
	 * adapter; that thread must have one, and list updates run on it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SLIDER:
				List<GroupChatMemberData> newContacts = (List<GroupChatMemberData>) msg.obj;
				// A fresh copy, so the adapter's list is its own object rather than the worker's.
				mMembers = new ArrayList<GroupChatMemberData>(newContacts);
				notifyUserCountChanged(newContacts);
				notifyDataSetChanged();
				break;
			}
		}
	};

	public GroupChatMembersAdapter(Activity context, TypeMode mode) {
		super(context);
		this.mode = mode;
		mMembers = new ArrayList<GroupChatMemberData>();
	}

	public void setAdapterListener(IAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
		                       .inflate(R.layout.group_chat_menu_user_row, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		setUpView((ViewHolder) holder, (GroupChatMemberData) getItem(position));
	}

	@Override
	public int getItemCount() {
		return mMembers.size();
	}

	private void setUpView(ViewHolder vHolder, final GroupChatMemberData groupChatcontact) {

		vHolder.row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mListener) {
					mListener.onUserClick(groupChatcontact);
				}
			}
		});
		// The current user's row shows the fixed "me" text and own avatar instead of contact data.
		if (groupChatcontact.getLogin().equals(GroupChatFragment.getVippieLogin())) {
			vHolder.userName.setText(R.string.gc_me_text);
			vHolder.userAdditionalName.setText("");
			setMyOwnAvatarImage(vHolder.userAvatar);
		} else {
			Contact contact = groupChatcontact.getContact();
			if (contact == null) {
				vHolder.userName.setText(groupChatcontact.getDisplayName());
				// Only the name that loadName returns right away is shown; onName ignores any
				// later result.
				NonContactNameManager nonContManager = new NonContactNameManager(
						vHolder.userAdditionalName.getContext(), this);
				String additionalText = nonContManager.loadName(groupChatcontact.getDisplayName(),
						groupChatcontact.getLogin());
				// E.g. a loaded name "Bob" shows as "~ Bob"; null or empty clears the line.
				additionalText = StringUtils.isNullOrEmpty(additionalText) ? "" :
						"~ " + additionalText;
				vHolder.userAdditionalName.setText(additionalText);
			} else {
				String displayName = contact.getDisplayName();
				vHolder.userName.setText(displayName);
				vHolder.userAdditionalName.setText("");
			}
			setAvatar(contact, groupChatcontact, vHolder.userAvatar);
		}
		// CREATE_MODE rows skip the status icon, status text and admin label.
		if (mode == TypeMode.INFO_MODE) {
			setMemberAttr(groupChatcontact, vHolder);
		}
	}

	public Object getItem(int position) {
		return mMembers.get(position);
	}

	private void setMemberAttr(GroupChatMemberData contact, ViewHolder vHolder) {
		// Checks run in order: LEFT first, then the admin label and connection text, then WAITING,
		// then media type, and the first icon that is set ends the method. Since refreshMembers
		// drops departed members other than the current user, the LEFT branch is reached only for
		// the user's own row.
		if (contact.getStatus().equals(GroupChatMemberData.Status.LEFT)) {
			vHolder.userIcon.setBackgroundResource(R.drawable.ic_gc_left);
			vHolder.groupAdminTxt
					.setVisibility(View.GONE);
			return;
		} else {
			if (contact.isAdmin()) {
				vHolder.groupAdminTxt
						.setVisibility(View.VISIBLE);
			} else {
				vHolder.groupAdminTxt
						.setVisibility(View.GONE);
			}
			// Code 100 shows the dialing text, 400 the disconnected text, and any other code
			// clears it.
			switch (contact.getConnectionStatus()) {
				case 100 :
					vHolder.userStatus
							.setText(R.string.call_state_dialing);
					break;
				case 400 :
					vHolder.userStatus
							.setText(R.string.call_state_disconnected);
					break;
				default :
					vHolder.userStatus.setText("");
					break;
			}
			if (contact.getStatus().equals(GroupChatMemberData.Status.WAITING)) {
				vHolder.userIcon
						.setBackgroundResource(R.drawable.ic_gc_waiting);
				return;
			} else {
				if (contact.getMediaType() != null) {
					switch (contact.getMediaType()) {
						case AUDIO :
							vHolder.userIcon
									.setBackgroundResource(R.drawable
											.ic_calling_toggle_speaker_active);
							return;
						case VIDEO :
							vHolder.userIcon
									.setBackgroundResource(R.drawable
											.ic_calling_enable_video_active);
							return;
						// Other media types show the end-call icon only with connection status
						// 100; background resource 0 clears the icon.
						default :
							if (contact.getConnectionStatus() == 100) {
								vHolder.userIcon
										.setBackgroundResource(R.drawable.ic_calling_end_call_1);
							} else {
								vHolder.userIcon.setBackgroundResource(0);
							}
							return;
					}
				} else {
					vHolder.userIcon.setBackgroundResource(0);
					return;
				}
			}
		}
	}

	@Override
	protected void refreshMembers() {
		// Filtering and contact binding run off the UI thread; results come back only through
		// updateSliderView.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<GroupChatMemberData> newContacts = new ArrayList<GroupChatMemberData>(
						getItems().size());
				String meLogin = VippieApplication.getSettings().getUserName();
				GroupChatMemberData me = null;
				for (GroupChatMemberData item : getItems()) {
					// The current user is held aside before the status check, so the own row is
					// kept whatever its status.
					if (item.getLogin().equals(meLogin)) {
						me = item;
						continue;
					}
					if (item.getStatus() == GroupChatMemberData.Status.DELETED || item
							.getStatus() == GroupChatMemberData.Status.LEFT) {
						continue;
					}
					GroupChatMemberData contact = item.bindContact();
					newContacts.add(contact);
				}
				// Sorting happens before the user is appended, so the user's row is last, e.g.
				// carol, Alice, bob plus me becomes Alice, bob, carol, me.
				Collections.sort(newContacts, getContactComparator());
				if (me != null) {
					me = me.bindContact();
					newContacts.add(me);
				}
				updateSliderView(newContacts);
			}
		}).start();
	}

	private void updateSliderView(List<GroupChatMemberData> filteredContacts) {
		Message message = mHandler.obtainMessage(MSG_REFRESH_SLIDER, filteredContacts);
		mHandler.sendMessage(message);
	}

	private void notifyUserCountChanged(List<GroupChatMemberData> items) {
		if (mListener != null) {
			int count = 0;
			for (GroupChatMemberData item : items) {
				// Only the current user's entry can still be DELETED here, so three others plus a
				// deleted self count as 3, while a self that has left is counted.
				if (item.getStatus() != GroupChatMemberData.Status.DELETED) {
					count++;
				} 
			}
			mListener.onUserCountChanged(count);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		
		public LinearLayout userDetailContainer;
		public ImageView userAvatar;
		public ImageView userIcon;
		public TextView userName;
		public TextView userAdditionalName;
		public TextView userStatus;
		public TextView groupAdminTxt;
		public View row;
		public ImageView userPresenceIcon;

		public ViewHolder( View row) {
			super(row);
			this.row = row;
			userDetailContainer = (LinearLayout) row.findViewById(R.id.gc_menu_user_container);
			userName = (TextView) row.findViewById(R.id.gc_menu_user_name);
			userIcon = (ImageView) row.findViewById(R.id.gc_menu_user_status_icon);
			userStatus = (TextView) row.findViewById(R.id.gc_menu_user_status);
			groupAdminTxt = (TextView) row.findViewById(R.id.gc_menu_user_admin);
			userAvatar = (ImageView) row.findViewById(R.id.avatar_image);
			userPresenceIcon = (ImageView) row.findViewById(R.id.avatar_status_icon);
			userAdditionalName = (TextView) row.findViewById(R.id.gc_menu_additional_name);
		}
	}

	@Override
	public void onName(String name, String number) {
		//do nothing
	}

	private Comparator<GroupChatMemberData> getContactComparator() {
		return new Comparator<GroupChatMemberData>() {

			@Override
			public int compare(GroupChatMemberData lhs, GroupChatMemberData rhs) {
				// Case-insensitive, so "alice" sorts before "Bob".
				return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
			}
		};
	}

	public enum TypeMode {

		CREATE_MODE,
		INFO_MODE
	}

	/**
	 * Callbacks from the adapter: onUserCountChanged after each refresh, onUserClick when a row is
	 * tapped.
	 */
	public interface IAdapterListener {

		void onUserCountChanged(int participantsCount);

		void onUserClick(GroupChatMemberData userContact);
	}
}
