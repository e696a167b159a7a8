/*
 * Renders a location event in the compact reply view. The body shows EmojiMap content, and the
 * image view loads a map image from a URI built from the event's latitude and longitude.
 */
package unique.packagename.events.tiny.entry;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import unique.packagename.events.data.LocationEventData;
import unique.packagename.util.EmojiMap;

public class LocationTinyEventEntry extends TinyEventEntry {

	private final String TAG = "LocationTinyEventEntry";

	@Override
	protected void setupBody(final ViewHolder viewHolder) {
		((TextView) viewHolder.body).setText(EmojiMap.getContent(
				((TextView) viewHolder.body).getContext(), 1));
	}

	@Override
	protected void setupImage(ViewHolder viewHolder) {
		double latitude;
		double longitude;
		int zoom = 300;
		int h = 300;
		String Location;
		try {
			final LocationEventData dataReplay = (LocationEventData) viewHolder.dataReplay;
			latitude = dataReplay.getLatitude();
			longitude = dataReplay.getLongitude();
			Location = dataReplay.getLocationUriString(latitude, longitude, zoom, h);
			viewHolder.imageLoader.displayImage(Location, viewHolder.image);
		} catch (NumberFormatException e) {
			// Reached when reading the coordinates fails to parse a number; the failure is only
			// logged and no image is requested.
			Log.w(TAG, "Could not parse doubles", e);
		}
		// The image view is made visible on both the success path and the failure path.
		viewHolder.image.setVisibility(View.VISIBLE);

	}

}
