/*
 * Renders a group chat notification as a single line of text. bindView builds that text through
 * GroupChatUtils from the event data and the display name. The state indicator appears only for
 * errors, and loading a contact changes nothing on the row.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.SendingProgressImageView;

public class GroupChatNotificationEventEntry extends EventEntry {

	public GroupChatNotificationEventEntry() {
		super();
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v;
		// The requested view mode is ignored, and the row is always inflated in COMMON mode.
		v = inflateWrappedView(inflater, parent, cursor,
				R.layout.groupchat_message_notification_row, IEntryTypeProvider.ViewMode.COMMON, entryCache);

		final ViewHolder holder = (ViewHolder) v.getTag();
		// The name field is reused to hold the notification text view, which bindView fills in.
		holder.name = (TextView) v.findViewById(R.id.nofification_text);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery,
			IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);

		final ViewHolder holder = (ViewHolder) view.getTag();

		if (holder.name != null) {
			holder.name.setText(GroupChatUtils.getNotificationDescription(context,
					holder.data, getDisplayName(holder)));
		}
	}

	@Override
	protected void setState(SendingProgressImageView stateProgressImage, EventData data) {
		if (stateProgressImage != null) {
			if (data.isError()) {
				stateProgressImage.setVisibility(View.VISIBLE);
				stateProgressImage.readyView(data.getState(), data.getError(), true);
			} else {
				stateProgressImage.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onContactLoaded(ViewHolder holder) {

	}

}
