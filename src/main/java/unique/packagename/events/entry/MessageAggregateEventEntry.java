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
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

/**
 * Row in the message threads list showing the last event's summary, the unread count, pay and
 * archive markers, and a typing indicator.
 */
public class MessageAggregateEventEntry extends EventEntry {

    private EmotIconsImageGetter mEmotIconsImageGetter;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor c, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
        // The image getter is created again on every newView and is kept in a field, so all rows
        // share the one most recently created.
        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
        View v = inflateWrappedView(inflater, parent, c, R.layout.messages_threads_list_row, viewMode, cache);
        // Relies on inflateWrappedView having already set the base ViewHolder as the tag.
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.actionIcon = v.findViewById(R.id.messages_threads_list_row_add_contact);
        holder.body = (TextView) v.findViewById(R.id.body);
        holder.newCount = (TextView) v.findViewById(R.id.messages_threads_list_number);
        holder.paySign = (ImageView) v.findViewById(R.id.messages_threads_list_row_external);
		holder.isThreadArchived = (TextView) v.findViewById(R.id.messages_thread_archived);

        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
        super.bindView(view, context, cursor, searchQuery, cache);
        final ViewHolder holder = (ViewHolder) view.getTag();
        // newCount and paySign are null-checked because the layout may lack them; unread rows also
        // colour the date to match the badge.
        if (holder.newCount != null) {
            int count = holder.data.getNewInt();
            if (count > 0) {
                holder.newCount.setVisibility(View.VISIBLE);
                holder.newCount.setText(Integer.toString(count));
                holder.date.setTextColor(context.getResources().getColor(R.color.vippie_violet));
            } else {
                holder.newCount.setVisibility(View.GONE);
                holder.date.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));
            }
        }

        if (holder.paySign != null) {
            holder.paySign.setVisibility(holder.data.isPay() ? View.VISIBLE : View.GONE);
        }

        setBody(holder, context);
        // The archived label is only ever shown here, never hidden again, so a recycled row can
        // keep it after rebinding a thread that is not archived.
        if (holder.data.getThread().isArchived()) {
            holder.isThreadArchived.setVisibility(View.VISIBLE);
            holder.state.setVisibility(View.GONE);
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = ContactBadgeFragmentActivity.newInstance(context, holder.data.getRemoteSipUri(), holder.contact);
                context.startActivity(i);
            }
        });
    }

    /**
     * A typing indicator for the thread's number takes priority over the last message and returns
     * before any other body text or colour is set.
     */
    private void setBody(final ViewHolder holder, Context context) {
        String typingNumber = (String) VippieApplication.getSipManager().getMassagesManager().getTypingUsers().get(holder.data.getThread().getNumber());

        if (!TextUtils.isEmpty(typingNumber)) {
            holder.body.setText(Html.fromHtml(context.getString(R.string.message_typing)));
            holder.body.setTextColor(context.getResources().getColor(R.color.vippie_violet));
            return;
        }
        holder.body.setTextColor(context.getResources().getColor(R.color.vippie_dark_gray));

        // Type 1 events show a fixed "Call" text and hide the delivery state.
        if (holder.data.getType() == 1) {
            holder.body.setText("Call");
            holder.state.setVisibility(View.GONE);
            return;
        }

        // Attachment subtypes show an EmojiMap label; 3 and 4 append a duration from data4, 5
        // appends data2 and 6 appends data5. Any other subtype is shown as formatted message text.
        switch (holder.data.getSubtype()) {
            case 1:
                holder.body.setText(EmojiMap.getContent(context, 1));
                break;
            case 2:
                holder.body.setText(EmojiMap.getContent(context, 2));
                break;
            case 3:
                holder.body.setText(EmojiMap.getContent(context, 3) + " "
                        + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
                break;
            case 4:
                holder.body.setText(EmojiMap.getContent(context, 4) + " "
                        + DateAndTimeFormater.getDuration(holder.data.getData("data4")));
                break;
            case 5:
                holder.body.setText(EmojiMap.getContent(context, 5) + " "
                        + holder.data.getData("data2"));
                break;
            case 6:
                holder.body.setText(EmojiMap.getContent(context, 6) + " "
                        + holder.data.getData("data5"));
                break;
            case 8:
                holder.body.setText(EmojiMap.getContent(context, 8));
                break;
            default:
                setFormattedAndDecoraredText(holder);
                break;
        }

    }

    /**
     * Turns the body into HTML so emoticons become images, decorates it, then highlights matches
     * for the current search query.
     */
    private void setFormattedAndDecoraredText(ViewHolder holder) {
        String message = MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody());
        Spanned spanned = Html.fromHtml(message, mEmotIconsImageGetter, null);
        highlightText(holder.body, StringDecorator.getDecoratedString(spanned), holder.searchQuery);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {
        /*
         * Custom attributes for messages
		 */
        public View actionIcon;
        public TextView body;
        public TextView newCount;
        public ImageView paySign;
        public Animation animationVideoIndicator;
        public ImageView contactVideoIndicator;
		public TextView isThreadArchived;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

}
