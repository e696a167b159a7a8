/*
 * Builds and binds the list row of a text message event. newView inflates the text layout inside
 * the shared event wrapper and caches the body view. bindView lets EventEntry bind the common
 * parts, then formats the body as HTML and renders it to a Spanned, with emoticon images from
 * EmotIconsImageGetter. The result is decorated and handed to highlightText.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;

/**
 * Text message row: the body is formatted as HTML so emoticons become images, decorated, and
 * highlighted where it matches the search query.
 */
public class MessageEventEntry extends EventEntry {

	/**
	 * Null until the first newView, so bindView must only run on views this entry created.
	 */
	private EmotIconsImageGetter mEmotIconsImageGetter;

	public MessageEventEntry() {
	}

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache entryCache) {
		return new ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
			IEntryCache entryCache) {
		// The holder cast below relies on inflateWrappedView tagging the view with the holder made
		// by getViewHolderInstance.
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.messages_text_item, viewMode, entryCache);

		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.body = (TextView) v.findViewById(R.id.message_body);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);

		// Shared by all rows and replaced on each newView.
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery,
			IEntryCache entryCache) {
		// Must run first: the body below is read from holder.data.
		super.bindView(view, context, cursor, searchQuery, entryCache);
		ViewHolder holder = (ViewHolder) view.getTag();

		// Order matters. The raw body is formatted as HTML first, Html.fromHtml then asks the
		// image getter for each image tag, and only the resulting Spanned is decorated and
		// highlighted.
		Spanned formatted = Html.fromHtml(MessageHtmlFormater.formatAsHtml(holder.data.getMessageBody()),
				mEmotIconsImageGetter, null);
		highlightText(holder.body, StringDecorator.getDecoratedString(formatted), searchQuery);
	}

	/**
	 * Adds the body view to the common event holder; newView sets it.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {

		public TextView body;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}
}
