/*
 * Shows a group chat in the data-usage list, replacing the parent's avatar and name with the
 * group's own.
 */
package unique.packagename.events.entry;

import android.text.TextUtils;

import java.io.File;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;

public class GroupChatDataUsageEventEntry extends MessageDataUsageEventEntry {

	public GroupChatDataUsageEventEntry(int binFieldNumber) {
		super(binFieldNumber);
	}

	@Override
	protected void setContactDetailsView(EventEntry.ViewHolder holder) {
		super.setContactDetailsView(holder);
		String path = StorageUtils.getFolder("avatars/") + holder.data.getNumber()
				+ ".jpg";
		String name = holder.data.getThread().getName();
		// The avatar is a JPEG in the avatars folder named after the event's number. When it is
		// absent, a null path is passed along with the group name. An empty group name falls back
		// to the generic group chat label.
		if (new File(path).exists()) {
			path = "file:/" + path;
			holder.imageLoader.displayPhoto(path, holder.avatar, name, true);
		} else {
			holder.imageLoader.displayPhoto(null, holder.avatar, name, true);
		}

		if (holder.name != null) {
			if(TextUtils.isEmpty(name)) {
				holder.name.setText(R.string.msg_threads_group_chat);
			} else {
				holder.name.setText(name);
			}
		}
	}
}
