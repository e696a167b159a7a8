package unique.packagename.events.tiny.entry;

import android.widget.TextView;

import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class VideoTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		final String messageBody = EmojiMap.getContent(((TextView) viewHolder.body).getContext(), 3)+
				getDurationString((VideoAttachmentEventData) viewHolder.dataReplay);
		((TextView) viewHolder.body).setText(messageBody);
	}

	/**
	 * For a duration of 0 or less this returns an empty string, so no parentheses are shown.
	 */
	private String getDurationString(VideoAttachmentEventData eventData) {
		int duration = eventData.getDuration();
		String parenthesis = "";
		if (duration>0) {
			parenthesis = " ("+DateAndTimeFormater.formatDurationMilisec(duration)+")";
		}
		return parenthesis;
	}
	
	@Override
	protected void setupImage(ViewHolder viewHolder) {
		final VideoAttachmentEventData dataReplay = (VideoAttachmentEventData) viewHolder.dataReplay;
		final String imageUrl = dataReplay.resolveThumpPath();
		viewHolder.imageLoader.displayImage(imageUrl, viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
