/*
 * Renders a link event in the compact reply view, with the event's message body as text and its
 * icon link loaded into the image view through the shared AppImageLoader instance.
 */
package unique.packagename.events.tiny.entry;

import android.widget.TextView;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		LinkEventData replay = (LinkEventData) viewHolder.dataReplay;
		((TextView) viewHolder.body).setText(replay.getMessageBody());
	}

	@Override
	protected void setupImage(ViewHolder viewHolder) {
		LinkEventData replay = (LinkEventData) viewHolder.dataReplay;
		AppImageLoader.getInstance().displayImage(replay.getIconLink(), viewHolder.image,
				AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);

	}
}
