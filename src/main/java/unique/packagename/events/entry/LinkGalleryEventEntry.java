/*
 * Renders the same link preview as LinkEventEntry (host, optional icon, headline with the URL as
 * fallback, description) with a different layout and no message body. It queues a link for
 * processing under the same conditions. It defines no emoticon getter and no onItemClick override.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkGalleryEventEntry extends EventEntry {


    public LinkGalleryEventEntry() {

    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache eventsCache) {
        return new ViewHolder(eventsCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache eventsCache) {

        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.link_gallery_attachment_item,
                viewMode, eventsCache);

        final ViewHolder holder = (ViewHolder) retView.getTag();
        holder.headline = (TextView) retView.findViewById(R.id.headline);
        holder.description = (TextView) retView.findViewById(R.id.description);
        holder.uri = (TextView) retView.findViewById(R.id.url);
        holder.image = (ImageView) retView.findViewById(R.id.image);

        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache eventsCache) {
        super.bindView(view, context, cursor, searchQuery, eventsCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        LinkEventData eventData = (LinkEventData) holder.data;
        // Only the URL's host is displayed. An empty URL clears the label so a recycled row does
        // not keep the previous host.
        if (TextUtils.isEmpty(eventData.getUrl())) {
            holder.uri.setText("");
        } else {
            Uri uri = Uri.parse(eventData.getUrl());
            holder.uri.setText(uri.getHost());
        }
        // The image is hidden without an icon link, so a recycled row never shows the previous
        // link's icon.
        if (TextUtils.isEmpty(eventData.getIconLink())) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            AppImageLoader.getInstance().displayImage(eventData.getIconLink(), holder.image);
        }
        // The raw URL fills in for a headline that has not been stored yet.
        if (TextUtils.isEmpty(eventData.getHeadLine())) {
            holder.headline.setText(eventData.getUrl());
        } else {
            holder.headline.setText(eventData.getHeadLine());
        }

        holder.description.setText(eventData.getDescription());

        // no headline yet: queue the link for processing
        if (TextUtils.isEmpty(eventData.getHeadLine()) && !eventData.isPendingTransaction() && !eventData.isError()) {
            eventData.saveForProcessing(context);
        }
    }


    /**
     * Holds the four preview views found in newView.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        private TextView headline;
        private TextView description;
        private TextView uri;
        private ImageView image;

        public ViewHolder(IEntryCache eventsCache) {
            super(eventsCache);
        }
    }
}
