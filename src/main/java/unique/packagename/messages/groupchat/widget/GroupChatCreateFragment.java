/*
 * Reuses the group-info screen as the confirmation step for creating a group: the layout shows a
 * create button, hides the leave and date views, skips toolbar setup and keeps the mode fixed.
 * Members are shown with a create-mode adapter whose count callback updates the participant
 * counter. Pressing create hands the group data back to the host activity.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoFragment;

public class GroupChatCreateFragment extends GroupChatInfoFragment implements IVippieFragment {
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		View createBtn = rootView.findViewById(R.id.gc_action_btn_create_group);
		createBtn.setVisibility(View.VISIBLE);
		createBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a host implementing OnGroupChatCreateListener is told; otherwise, or when
				// detached and getActivity returns null, the click does nothing.
				if (getActivity() instanceof OnGroupChatCreateListener) {
					((OnGroupChatCreateListener) getActivity()).onGroupChatCreateChosen(groupChatData);
				}
			}
		});
		
		mLeaveButton.setVisibility(View.GONE);
		// INVISIBLE, unlike GONE for the leave button, keeps the date's space in the layout.
		mGroupDate.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public void setupToolbarAndAppBarLayout(View rootView) {
		//do nothing here
	}

	public static GroupChatCreateFragment newInstance(GroupChatThreadData groupData) {
		GroupChatCreateFragment groupChatFragment = new GroupChatCreateFragment();
		
		Bundle fragArgs = new Bundle();
		// The group data travels in the arguments bundle under "gcdata", so it survives fragment
		// re-creation.
		fragArgs.putParcelable("gcdata", groupData);
		groupChatFragment.setArguments(fragArgs);
		return groupChatFragment;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.gc_create_title);
	}

	@Override
	public void determineMode(GroupChatThreadData groupChatData) {
		// always create mode
		setMode(1);
	}

	@Override
	public void updateAddMember() {
		mAddMemberIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setUpAdapter() {
		// getContext is cast to Activity, so this must run while the fragment is attached to an
		// activity.
		Activity activity = (Activity) getContext();
		mGroupChatMembersAdapter = new GroupChatMembersAdapter(activity, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
		mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
		mListView.setAdapter(mGroupChatMembersAdapter);
	}

	@Override
	public GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
		return new GroupChatMembersAdapter.IAdapterListener() {

			@Override
			public void onUserCountChanged(int count) {
				// The count arrives on the adapter's Handler thread after each refresh and
				// excludes deleted members.
				setParticipantsCount(count);
			}

			@Override
			public void onUserClick(GroupChatMemberData mMembers) {
				//do nothing
			}
		};
	}

	@Override
	public int getContentLayoutId() {
		return R.layout.group_chat_drawer_for_create_group;
	}

	public interface OnGroupChatCreateListener {
		public void onGroupChatCreateChosen(GroupChatThreadData threadData);
	}
}
