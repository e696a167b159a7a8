/*
 * Base RecyclerView adapter for a group chat's member list: setData stores the thread's members
 * and owner login and then calls the subclass's refreshMembers, which builds what is actually
 * shown. It also offers static helpers that load avatar images for the current user and for other
 * members.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseGCMenuListAdapter extends RecyclerView.Adapter {

	protected Activity mContext;
	protected LayoutInflater mInflater;
	protected String mOwnerLogin;
	/**
	 * Private, so subclasses read it only through getItems; it starts empty until setData runs.
	 */
	private Collection<GroupChatMemberData> mMembers;

	public BaseGCMenuListAdapter(Activity context) {
		mContext = context;
		mMembers = new ArrayList<GroupChatMemberData>();
		mInflater = mContext.getLayoutInflater();
	}

	protected Collection<GroupChatMemberData> getItems() {
		return mMembers;
	}

	public void setData(GroupChatThreadData groupChatData) {
		mMembers = groupChatData.getMembers();
		mOwnerLogin = groupChatData.getOwnerLogin();
		refreshMembers();
	}

	protected abstract void refreshMembers();

	static void setMyOwnAvatarImage(ImageView image) {
		String avatar = AvatarManager.getInstance().getMyAvatarUri();
		AppImageLoader.getInstance().displayPhoto(avatar, image, "ME");
	}

	static void setAvatar(Contact contact, GroupChatMemberData member, ImageView avatarImage) {
		if (contact != null) {
			AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatarImage,
					contact.getDisplayName());
		} else {
			// With no bound contact there is no image URI, so only the member's display name is
			// passed to the loader.
			AppImageLoader.getInstance().displayPhoto(null, avatarImage, member.getDisplayName());
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes whenever the list is reordered.
		return position;
	}
}
