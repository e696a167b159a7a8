/*
 * Represents a shared location and serialises it for sending. A new outgoing event gets a random
 * conf id and has its fields filled by LocationDataParser from the message body.
 * getPropertiesSection later turns those fields into a tag holding Base64-encoded JSON.
 * Coordinates, zoom, text and place details sit in data1 to data7, and getEmailString renders the
 * point as a static map image URL.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.LocationDataParser;

public class LocationEventData extends EventData {
    public static final String LocationMessagePREFIX = "~[LOC J:\'";
    public static final String TAG = "LocationEventData";

    public static LocationEventData newOutgoingMessage(SipFormattedUri sipUri, String body) {

        long dateSent = new Date().getTime();
        LocationEventData instance = new LocationEventData(sipUri, dateSent, 0);
        String confId = UUID.randomUUID().toString().substring(2, 8);
        instance.setConfId( confId);

        new LocationDataParser().parseBody(instance, body, null, false);

        return instance;
    }

    public LocationEventData() {
        super();
    }

    public LocationEventData(EventData ed) {
        super(ed);
    }

    public LocationEventData(Cursor cursor) {
        super(cursor);
    }

    /**
     * Subtype 1 marks location events; the Cursor, copy and Parcel constructors do not set it
     * themselves.
     */
    public LocationEventData(SipFormattedUri sipUri, long dateSent, int state) {
        super(sipUri, dateSent, state);
        this.setSubtype(1);
    }

    @Override
    public EventData getNewData() {
        return new LocationEventData();
    }

    /**
     * Latitude is stored in data2 and longitude in data1, the reverse of their usual order.
     */
    public double getLatitude() {
        return getDataDouble("data2");
    }

    public double getLongitude() {
        return getDataDouble("data1");
    }

    public float getZoomLevel() {
        return getDataFloat("data3");
    }

    public String getPlaceName() {
        return getData("data5");
    }

    public String getPlaceUrl(){
        return getData("data6");
    }

    public String getPlaceAdress() {
        return getData("data7");
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Location.CONTENT_URI;
    }

    public String getText() {
        return getData("data4");
    }

    /**
     * Builds a two-element array: first a marker object with la, lo, d, n, u and a, then an object
     * holding only z for the zoom. The array is encoded as UTF-8 and then as Base64 without line
     * breaks, and wrapped as ~[LOC J:'...']. On a JSON or encoding error the tag is an empty
     * string.
     */
    @Override
    public String getPropertiesSection() {
        JSONArray markersArray = new JSONArray();

        try {
            JSONObject locJsonObject = new JSONObject();
            locJsonObject.put("la",  getLatitude());
            locJsonObject.put("lo",  getLongitude());
            locJsonObject.put("d",  getText());
            locJsonObject.put("n",  getPlaceName());
            locJsonObject.put("u",  getPlaceUrl());
            locJsonObject.put("a",  getPlaceAdress());
            markersArray.put(locJsonObject);

            locJsonObject = new JSONObject();
            locJsonObject.put("z",  getZoomLevel());
            markersArray.put(locJsonObject);

            return buildLocationMessage(markersArray);

        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error when creating JSONArray from location markers",  e);
            return "";
        }
    }

    @Override
    public String getEmailString() {
        // The email form is a 400 by 400 map request; with scale 2 the map service returns an
        // image of 800 by 800 pixels.
        return getLocationUriString(getLatitude(), getLongitude(), 400, 400);
    }

    /**
     * Zoom is fixed at 14 and scale at 2, whatever zoom level the event stores. %f prints six
     * decimals, so latitude 52.5 becomes 52.500000. %%7C prints a literal %7C, the URL-encoded bar
     * that separates the marker style from its coordinates.
     */
    public String getLocationUriString(double latitude, double longitude, int widthPx, int heightPx) {
        final int ZOOM_LEVEL = 14;
        final int DENSITY = 2;

        String url = String.format( Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f" +
                        "&zoom=%d" +
                        "&size=%dx%d" +
                        "&scale=%d" +
                        "&markers=color:blue%%7C%f,%f" +
                        "&sensor=true" +
                        "&visual_refresh=true",

                latitude, longitude,
                ZOOM_LEVEL,
                widthPx, heightPx,
                DENSITY,
                latitude, longitude);

        return url;

    }

    private static String buildLocationMessage(JSONArray jsonMarkers) throws UnsupportedEncodingException {
        return LocationMessagePREFIX + Base64.encodeToString(jsonMarkers.toString().getBytes( "UTF-8" ), Base64.NO_WRAP) + "\']";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LocationEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LocationEventData> CREATOR = new Parcelable.Creator<LocationEventData>() {
        @Override
        public LocationEventData createFromParcel(Parcel in) {
            return new LocationEventData(in);
        }

        @Override
        public LocationEventData[] newArray(int size) {
            return new LocationEventData[size];
        }
    };
}
