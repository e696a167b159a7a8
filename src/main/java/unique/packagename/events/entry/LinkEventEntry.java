/*
 * Renders a link-preview message row: the URL's host, an optional icon, a headline, a description
 * and the message body with HTML formatting, emoticon images and search highlighting. While the
 * event has no headline, the URL itself is shown as the headline and the event is handed to
 * saveForProcessing. A click opens the URL through an ACTION_VIEW intent, after a scheme is added
 * when one is missing.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkEventEntry extends EventEntry {

    /**
     * Replaced on each newView call from the inflater's context. Html.fromHtml uses it to resolve
     * img sources in the formatted body.
     */
    private EmotIconsImageGetter mEmotIconsImageGetter;

    public LinkEventEntry() {

    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache eventsCache) {
        return new ViewHolder(eventsCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache eventsCache) {

        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.link_attachment_item,
                viewMode, eventsCache);

        final ViewHolder holder = (ViewHolder) retView.getTag();
        holder.headline = (TextView) retView.findViewById(R.id.headline);
        holder.description = (TextView) retView.findViewById(R.id.description);
        holder.uri = (TextView) retView.findViewById(R.id.url);
        holder.image = (ImageView) retView.findViewById(R.id.image);
        holder.body = (TextView) retView.findViewById(R.id.message_body);
        holder.tinyComponent = (FrameLayout) retView.findViewById(R.id.tiny_component);

        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache eventsCache) {
        super.bindView(view, context, cursor, searchQuery, eventsCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        LinkEventData eventData = (LinkEventData) holder.data;
        // Only the host part of the URL is shown. An empty URL sets empty text, so a recycled row
        // does not keep the previous link's host.
        if (TextUtils.isEmpty(eventData.getUrl())) {
            holder.uri.setText("");
        } else {
            Uri uri = Uri.parse(eventData.getUrl());
            holder.uri.setText(uri.getHost());
        }
        // The view is hidden when there is no icon link; otherwise the shared AppImageLoader
        // instance loads the icon into it.
        if (TextUtils.isEmpty(eventData.getIconLink())) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(eventData.getIconLink(), holder.image);
        }
        // Until a headline has been stored, the raw URL stands in as the headline.
        if (TextUtils.isEmpty(eventData.getHeadLine())) {
            holder.headline.setText(eventData.getUrl());
        } else {
            holder.headline.setText(eventData.getHeadLine());
        }

        holder.description.setText(eventData.getDescription());

        setFormattedAndDecoratedText(holder, searchQuery);

        // no headline yet: queue the link for processing
        if (TextUtils.isEmpty(eventData.getHeadLine()) && !eventData.isPendingTransaction() && !eventData.isError()) {
            eventData.saveForProcessing(context);
        }
    }

    /**
     * The message body is turned into HTML, parsed with the emoticon image getter, decorated by
     * StringDecorator and then highlighted for this bind's search query.
     */
    private void setFormattedAndDecoratedText(ViewHolder holder, EventsSearchQuery searchQuery) {

        Spanned formatted = Html.fromHtml(MessageHtmlFormater.formatAsHtml(((LinkEventData) holder.data).getMessageBody()), mEmotIconsImageGetter, null);
        CharSequence decoratedFormattedMessage = StringDecorator.getDecoratedString(formatted);

        highlightText(holder.body, decoratedFormattedMessage, searchQuery);
    }

    @Override
    public void onItemClick(View view, Activity activity, Object o) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        LinkEventData eventData = (LinkEventData) viewHolder.data;
        String url = eventData.getUrl();
        if (!TextUtils.isEmpty(url)) {
            // Prefixes a scheme so ACTION_VIEW can resolve bare addresses; any URL starting with
            // "http://" or "https://" is left alone.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            // ACTION_VIEW leaves the choice of handler to the system, and startActivity throws if
            // no activity can handle the URI.
            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(linkIntent);
        }
    }


    /**
     * Keeps the views found in newView, which bindView fills for each row.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        private TextView headline;
        private TextView description;
        private TextView body;
        private TextView uri;
        private ImageView image;

        public ViewHolder(IEntryCache eventsCache) {
            super(eventsCache);
        }
    }
}
