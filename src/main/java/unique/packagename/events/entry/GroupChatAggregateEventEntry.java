package unique.packagename.events.entry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.io.File;
import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.messages.groupchat.GroupVideoSeenHashSet;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.StorageUtils;

/**
 * Thread list row for a group chat, showing the unread count, archive state, a typing notice or
 * the last message summary.
 */
public class GroupChatAggregateEventEntry extends EventEntry {
	private EmotIconsImageGetter mEmotIconsImageGetter;

	public GroupChatAggregateEventEntry() {
		super();
	}

	public static class ViewHolder extends EventEntry.ViewHolder {
		public TextView body;
		public TextView newCount;
		public ImageView paySign;
		public TextView isArchived;
		public ImageView contactVideoIndicator;
		public Animation animationVideoIndicator;
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v;

		// Recreated on each inflation; setFormattedAndDecoraredText uses whichever instance was
		// created last.
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		v = inflateWrappedView(inflater, parent, cursor, R.layout.messages_threads_list_row, mode,
				entryCache);

		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.body = (TextView) v.findViewById(R.id.body);
		holder.newCount = (TextView) v.findViewById(R.id.messages_threads_list_number);
		holder.paySign = (ImageView) v.findViewById(R.id.messages_threads_list_row_external);
		holder.isArchived = (TextView) v.findViewById(R.id.messages_thread_archived);

		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);

			final ViewHolder holder = (ViewHolder) view.getTag();

			if (holder.newCount != null) {
				// The date colour follows the unread state, so both branches must set it to undo a
				// recycled row's colour.
				int newCount = holder.data.getNewInt();
				if (newCount > 0) {
					holder.newCount.setVisibility(View.VISIBLE);
					 holder.newCount.setText(Integer.toString(newCount));
					 holder.date.setTextColor(context.getResources().getColor(R.color.vippie_violet));
				 } else {
					holder.newCount.setVisibility(View.GONE);
					 holder.date.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
				 }
			}
			if(holder.paySign != null) {
				holder.paySign.setVisibility(View.GONE);
			}
			// A group with no name gets a generic title.
			if(holder.name != null && TextUtils.isEmpty(holder.data.getThread().getName())) {
				holder.name.setText(R.string.msg_threads_group_chat);
			}
			// Nothing resets these views when the thread is not archived, so a recycled row keeps
			// the previous row's visibility.
			if(holder.data.getThread().isArchived()) {
				holder.isArchived.setVisibility(View.VISIBLE);
				holder.state.setVisibility(View.GONE);
			}

			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = GroupChatBadgeFragmentActivity
							.newInstance(context, holder.data.getNumber());
					context.startActivity(intent);
				}
			});

			// Must run after super.bindView, which fills holder.data.
			setBody(holder, context);


	}

	@Override
	protected void setContactDetailsView(EventEntry.ViewHolder holder) {
		super.setContactDetailsView(holder);
		// A group avatar is looked up as "<number>.jpg" in the avatars folder, and initials from
		// the group name are used when that file is absent.
		String path = StorageUtils.getFolder("avatars/") + holder.data.getNumber()
				+ ".jpg";
		String name = holder.data.getThread().getName();
		if(new File(path).exists()) {
			holder.imageLoader.displayPhoto(path, holder.avatar, name);
		} else {
			holder.imageLoader.displayPhoto(null, holder.avatar, name, true);
		}
		GroupChatAggregateEventEntry.ViewHolder aggregateEventHolder = (GroupChatAggregateEventEntry.ViewHolder) holder;
		// contactVideoIndicator is never assigned in newView, so this branch runs only if it is
		// set elsewhere.
		if (aggregateEventHolder.contactVideoIndicator != null) {
			setupGroupVideoIndicator(aggregateEventHolder);
		}
	}

	private void setupGroupVideoIndicator(GroupChatAggregateEventEntry.ViewHolder holder) {
		ThreadData data = holder.data.getThread();
		if (data != null) {
			// A non-empty th_data6 holds the group's video URL and turns on the indicator.
			if (TextUtils.isEmpty(data.getData("th_data6"))) {
				holder.contactVideoIndicator.setVisibility(View.GONE);
				holder.contactVideoIndicator.clearAnimation();
			} else {
				holder.contactVideoIndicator.setVisibility(View.VISIBLE);
				setVideoAvatarBlinkingPlay(holder.contactVideoIndicator.getContext(), holder);
			}
		} else {
			holder.contactVideoIndicator.setVisibility(View.GONE);
			holder.contactVideoIndicator.clearAnimation();
		}
	}

	private void setVideoAvatarBlinkingPlay(Context context, ViewHolder holder) {
		String videoUrl = holder.data.getThread().getData("th_data6");
		// Blinks until the video is marked seen, and the running animation is cancelled once it
		// has been.
		if (!GroupVideoSeenHashSet.getInstance().isVideoSeen(videoUrl)) {
			holder.contactVideoIndicator.clearAnimation();
			holder.animationVideoIndicator = AnimationUtils.loadAnimation(context,
					R.anim.profile_video_play);
			holder.contactVideoIndicator.startAnimation(holder.animationVideoIndicator);
		} else if (holder.animationVideoIndicator != null) {
			holder.animationVideoIndicator.cancel();
			holder.contactVideoIndicator.clearAnimation();
		}
	}

	@Override
	protected void onContactLoaded(EventEntry.ViewHolder holderArg) {
		ViewHolder holder = (ViewHolder) holderArg;
		// After the contact loads, the raw sender id in the body text is replaced by their display
		// name.
		String text = holder.body.getText().toString();

		if (!TextUtils.isEmpty(holder.data.getGcFrom()) && text.contains(holder.data.getGcFrom())) {
			holder.body.setText(text.replace(holder.data.getGcFrom(), getDisplayName(holderArg)));
		}
	}

	private void setBody(ViewHolder holder, Context context) {
	    // Group notification subtypes show a description instead of message content and skip the
	    // typing check.
	    if (EventsContract.GroupChatNotification.SubType.fromSubtype(holder.data.getSubtype()) != null) {
			holder.body.setText(GroupChatUtils.getNotificationDescription(context,
					holder.data, getDisplayName(holder)));
			return;
		}

		final HashMap<String, String> typingUsers = VippieApplication.getSipManager()
				.getMassagesManager().getTypingUsers();
		// The typing map is keyed by thread number and its value is the typing user's number,
		// which is resolved to a contact name where one exists.
		if (typingUsers
				.containsKey(holder.data.getThread().getNumber())) {

			Contact contact = ContactsDAOProvider.getProvider()
					.fetchByPhoneNumber(typingUsers.get(holder.data.getThread().getNumber()), true);

			if (contact != null) {
				holder.body.setText(Html.fromHtml(context.getString(R.string.gc_typing,
						contact.getDisplayName())));
			} else {
				holder.body.setText(Html.fromHtml(context.getString(R.string.gc_typing,
						typingUsers.get(holder.data.getThread().getNumber()))));
			}
			holder.body.setTextColor(context.getResources().getColor(R.color.vippie_violet));

		} else {
			holder.body.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
			// Subtypes 3 and 4 append a duration from data4, 5 appends data2 and 6 appends data5;
			// subtype 7 and any unlisted value fall through to the formatted message body.
			switch (holder.data.getSubtype()) {
				case 1:
					holder.body.setText(
						EmojiMap.getContent(context, 1));
					break;
				case 2:
					holder.body.setText(
						EmojiMap.getContent(context, 2));
					break;
				case 3:
					holder.body.setText(EmojiMap.getContent(context, 3)
							+ " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
				case 4:
					holder.body.setText(EmojiMap.getContent(context, 4)
							+ " " + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
					break;
				case 5:
					holder.body.setText(EmojiMap.getContent(context, 5)
							+ " " + holder.data.getData("data2"));
					break;
				case 6:
					holder.body.setText(EmojiMap.getContent(context, 6)
							+ " " + holder.data.getData("data5"));
					break;
				case 8:
					holder.body.setText(
						EmojiMap.getContent(context, 8));
					break;
				default:
					setFormattedAndDecoraredText(holder);
			}
		}
	}

	private void setFormattedAndDecoraredText(ViewHolder holder) {
		// The body is turned into HTML so emoticons render as images, then decorated and
		// highlighted for the current search.
		Spanned messageToDisplay = Html.fromHtml(
				MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()),
				mEmotIconsImageGetter, null);
		messageToDisplay = (Spanned) StringDecorator.getDecoratedString(messageToDisplay);

		highlightText(holder.body, messageToDisplay, holder.searchQuery);
	}
}
