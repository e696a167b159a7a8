/*
 * Renders an audio event in the compact reply view. The body shows EmojiMap content followed by
 * the duration in parentheses, and the image view is hidden.
 */
package unique.packagename.events.tiny.entry;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

public class AudioTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		
		final String messageBody = EmojiMap.getContent(((TextView) viewHolder.body).getContext(), 4)+
				getDurationString((AudioAttachmentEventData) viewHolder.dataReplay);
    	((TextView) viewHolder.body).setText(messageBody);
	}  
	
	/**
	 * Returns " (formatted duration)" only for a positive duration. Zero or a negative value gives
	 * an empty string, which leaves just the emoji content in the body.
	 */
	private String getDurationString(AudioAttachmentEventData eventData) {
		int duration = eventData.getDuration();
		String parenthesis = "";
		if (duration>0) {
			parenthesis = " ("+DateAndTimeFormater.formatDurationMilisec(duration)+")";
		}
		return parenthesis;
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		((ImageView) viewHolder.image).setVisibility(View.GONE);
	}


}
