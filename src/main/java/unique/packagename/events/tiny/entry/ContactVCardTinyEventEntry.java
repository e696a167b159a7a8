/*
 * Shows a shared contact in the compact reply view as EmojiMap content, then a colon and a space,
 * then the event's "data2" value.
 */
package unique.packagename.events.tiny.entry;

import android.widget.TextView;

import unique.packagename.util.EmojiMap;

public class ContactVCardTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		final String contactEmoji = EmojiMap.getContent(((TextView) viewHolder.body).getContext(),
				5);
		((TextView) viewHolder.body).setText(contactEmoji + ": " + viewHolder.dataReplay.getData("data2"));
	}

}
