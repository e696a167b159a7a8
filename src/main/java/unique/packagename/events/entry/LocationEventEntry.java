/*
 * Renders a shared-location message row as a square static map image plus optional place text, and
 * opens MapActivity when clicked. The coordinates, zoom, marker label and place fields are strings
 * in the event's data1 to data7 keys. They are parsed on every bind and click. A parse failure or
 * a missing value is logged, and then the map image is not requested or the click opens nothing.
 * The image size and corner colour are fixed in newView, as in the image attachment row.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.RoundedImageView;

public class LocationEventEntry extends EventEntry {

    public static final String TAG = "LocationEventEntry";
    private EmotIconsImageGetter mEmotIconsImageGetter;

    /**
     * Fraction of the display width used for the map's width and height. A 720 px wide display
     * gives a 540 x 540 px box.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    public LocationEventEntry() {
    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache iEntryCache) {
        return new ViewHolder(iEntryCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache eventsCache) {
        View retView = inflateWrappedView(inflater, parent, cursor, R.layout.location_item, viewMode, eventsCache);
        final ViewHolder holder = (ViewHolder) retView.getTag();
        holder.imageMap = (RoundedImageView) retView.findViewById(R.id.location_image);

        // column 12 holds the incoming flag
        if (cursor.getInt(12) == 1) {
            holder.imageMap.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            holder.imageMap.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }

        setScreenProportionalSquareImageView(parent, holder.imageMap);
        holder.placeText = (TextView) retView.findViewById(R.id.messages_list_row_text);
        holder.tinyComponent = (FrameLayout) retView.findViewById(R.id.tiny_component);

        mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());

        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache eventsCache) {
        super.bindView(view, context, cursor, searchQuery, eventsCache);
        ViewHolder holder = (ViewHolder) view.getTag();

        setPlaceText(holder);
        setLocation(holder, context);
    }

    /**
     * Mutates the view's current LayoutParams in place, so it needs the params the inflated layout
     * gave the view.
     */
    private void setScreenProportionalSquareImageView(ViewGroup parent, ImageView imgView) {
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        ViewGroup.LayoutParams params = imgView.getLayoutParams();
        params.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        params.height = params.width;
    }

    /**
     * Visibility depends on data7 alone. When it is shown, the text is two lines: data7, then
     * data5.
     */
    public void setPlaceText(ViewHolder holder) {
        if (TextUtils.isEmpty(holder.data.getData("data7"))) {
            holder.placeText.setVisibility(View.GONE);
        } else {
            holder.placeText.setVisibility(View.VISIBLE);
            holder.placeText.setText(holder.data.getData("data7") +
                    "\n" + holder.data.getData("data5"));
        }
    }

    /**
     * data1 is parsed as longitude and data2 as latitude. A null value makes parseDouble throw
     * NullPointerException, which is caught along with NumberFormatException, so bad data only
     * logs and no image is requested. Picasso loads the URL into the view asynchronously.
     */
    void setLocation(ViewHolder holder, Context context) {
        try {
            double longitude = Double.parseDouble(holder.data.getData("data1"));
            double latitude = Double.parseDouble(holder.data.getData("data2"));
            String mapUrl = provideMapURL(latitude, longitude, 300, 300, context);
            Picasso.with(context)
                    .load(mapUrl)
                    .into(holder.imageMap);
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "Could not parse doubles", e);
        }
    }

    /**
     * Locale.US keeps a dot decimal separator, so the comma between the coordinates stays
     * unambiguous. With latitude 52.5 and longitude 13.4, %f gives center=52.500000,13.400000. The
     * %% escape produces %7C, the encoded separator between the marker colour and its coordinates.
     * Zoom 14 and scale 2 are fixed, and the key is read from a string resource.
     */
    private String provideMapURL(double latitude, double longitude, int width, int height, Context context) {
        return String.format(
                Locale.US,
                "http://maps.googleapis.com/maps/api/staticmap?" +
                        "center=%f,%f&zoom=%d&size=%dx%d&scale=%d&" +
                        "markers=color:blue%%7C%f,%f&" +
                        "sensor=true&" +
                        "visual_refresh=true&key=%s",
                latitude, longitude, 14, width, height, 2,
                latitude, longitude,
                context.getString(R.string.custom_map_key)
        );
    }


    @Override
    public void onItemClick(View view, Activity activity, Object o) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        EventData eventData = viewHolder.data;

        Intent intent = new Intent(activity, MapActivity.class);
        LinkedList<VippieMark> intent_received_markers = new LinkedList<>();
        // Like setLocation, a missing or unparsable data1, data2 or data3 only logs and the
        // click opens nothing.
        try {
            intent_received_markers.add(new VippieMark(Double.parseDouble(eventData.getData("data1")),
                    Double.parseDouble(eventData.getData("data2")),
                    eventData.getData("data4")));
            // LinkedList is Serializable, so the putExtra overload for Serializable values carries
            // the list.
            intent.putExtra("intent_received_markers", intent_received_markers);
            intent.putExtra("intent_zoom", Float.parseFloat(eventData.getData("data3")));
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "Could not parse location data", e);
            return;
        }
        activity.startActivity(intent);
    }


    /**
     * Holds the map image and place text views found in newView.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {


        RoundedImageView imageMap;
        TextView placeText;

        public ViewHolder(IEntryCache eventsCache) {
            super(eventsCache);
        }

    }
}
