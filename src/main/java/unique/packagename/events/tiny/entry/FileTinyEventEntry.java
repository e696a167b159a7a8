/*
 * Sets a file event's compact reply body to EmojiMap content built from 6 and the event's "data5"
 * value, while the inherited setupImage hides the image.
 */
package unique.packagename.events.tiny.entry;

import android.widget.TextView;

import unique.packagename.util.EmojiMap;

public class FileTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		String emojiContent = EmojiMap.getContent(6, viewHolder.dataReplay.getData("data5"));
		((TextView) viewHolder.body).setText(emojiContent);
	}
	
}
