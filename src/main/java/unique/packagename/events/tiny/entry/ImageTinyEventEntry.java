/*
 * Renders an image event in the compact reply view. The body shows EmojiMap content, and the image
 * view loads the event's thumbnail through the holder's image loader with attachment display
 * options.
 */
package unique.packagename.events.tiny.entry;

import android.widget.TextView;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		((TextView) viewHolder.body).setText(EmojiMap.getContent(((TextView) viewHolder.body).getContext(),
				2));
	}

	@Override
	protected void setupImage(ViewHolder viewHolder) {
		final String imageUrl = ((ImageAttachmentEventData) viewHolder.dataReplay).resolveThumpPath();
		viewHolder.imageLoader.displayImage(imageUrl, viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
