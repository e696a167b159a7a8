/*
 * Builds a query url for the places service from a position, the radius, an optional text and the
 * key stored in resources. It downloads the JSON answer on a new thread, parses it into PlaceItem
 * objects and passes the list to the listener. fetchPlaces and fetchPlacesByName differ only in
 * endpoint and the extra query parameter; both go through fetch, download and parsePlaces in that
 * order. No state is shared between requests, so several may run at once and their answers may
 * arrive in any order.
 */
package unique.packagename.features.geolocation;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieApplication;

/**
 * Looks places up in the places web service: the places near a position, or the places matching a
 * name around a position. Each request runs on its own thread and hands the result to the
 * listener from that thread; a failed request reports nothing.
 */
public class PlacesWebApiHelper {

	private static final String TAG = "PlacesWebApiHelper";

	/**
	 * Base of the places web service; the request kind (nearbysearch, textsearch) and "/json"
	 * follow.
	 */
	static final String PLACES_API_URL = "https://maps.googleapis.com/maps/api/place/";

	/**
	 * Radius in meters of the nearby and by-name searches.
	 */
	private static final int SEARCH_RADIUS = 500;

	/**
	 * Applied to both connecting and reading, in milliseconds, so a stalled request ends in an
	 * IOException after 15 seconds in either phase.
	 */
	private static final int TIMEOUT = 15000;

	public interface IOnPlacesLoadedListener {
		void onPlaces(List<PlaceItem> places);
	}

	public void fetchPlaces(LatLng position, IOnPlacesLoadedListener listener) {
		Uri uri = Uri.parse(PLACES_API_URL + "nearbysearch/json").buildUpon()
				.appendQueryParameter("location", formatLocation(position))
				.appendQueryParameter("radius", String.valueOf(SEARCH_RADIUS))
				.appendQueryParameter("key", getKey())
				.build();
		fetch(uri.toString(), listener);
	}

	public void fetchPlacesByName(String name, LatLng position, IOnPlacesLoadedListener listener) {
		Uri uri = Uri.parse(PLACES_API_URL + "textsearch/json").buildUpon()
				.appendQueryParameter("query", name)
				.appendQueryParameter("location", formatLocation(position))
				.appendQueryParameter("radius", String.valueOf(SEARCH_RADIUS))
				.appendQueryParameter("key", getKey())
				.build();
		fetch(uri.toString(), listener);
	}

	/**
	 * Locale.US keeps the decimal point a dot whatever the device locale is. %f prints six
	 * decimals, so 52.2297, 21.0122 becomes "52.229700,21.012200".
	 */
	private static String formatLocation(LatLng position) {
		return String.format(Locale.US, "%f,%f", position.latitude, position.longitude);
	}

	private static String getKey() {
		return VippieApplication.getContext().getString(R.string.custom_map_key);
	}

	private void fetch(final String url, final IOnPlacesLoadedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The listener is called only with a parsed list, which may be empty. A null
					// list from an unaccepted status, an IOException or a JSONException ends the
					// thread with only a log line.
					List<PlaceItem> places = parsePlaces(download(url));
					if (places != null && listener != null) {
						listener.onPlaces(places);
					}
				} catch (IOException e) {
					Log.e(TAG + " places request failed", e);
				} catch (JSONException e) {
					Log.e(TAG + " cannot parse places", e);
				}
			}
		}, TAG).start();
	}

	private static String download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			int code = connection.getResponseCode();
			// Any code other than 200 is turned into an IOException, so fetch logs it like a
			// network failure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("places request answered " + code);
			}
			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line ends, so a newline is put back after each line; the JSON
				// parser ignores it.
				sb.append(line).append('\n');
			}
			reader.close();
			return sb.toString();
		} finally {
			// Runs after both a normal return and the thrown error, so the connection is released
			// either way.
			connection.disconnect();
		}
	}

	/**
	 * Reads the "results" of an answer with status OK or ZERO_RESULTS; any other status gives
	 * null. A result needs a place_id and a geometry location; its address is "vicinity" for a
	 * nearby search and "formatted_address" for a text search.
	 */
	static List<PlaceItem> parsePlaces(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		String status = json.optString("status");
		if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
			Log.w(TAG + " places status: " + status);
			return null;
		}
		List<PlaceItem> places = new ArrayList<PlaceItem>();
		JSONArray results = json.optJSONArray("results");
		if (results == null) {
			return places;
		}
		for (int i = 0; i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			// getJSONObject and getDouble throw when geometry, location or a coordinate is
			// missing. One incomplete result therefore fails the whole answer rather than being
			// skipped.
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			String address = result.has("vicinity") ? result.optString("vicinity") : result.optString("formatted_address");
			// place_id is required through getString. A missing name gives "" while a missing icon
			// gives null, so getIconUrl can return null.
			places.add(new PlaceItem(result.getString("place_id"), result.optString("name"), address,
					result.optString("icon", null), location.getDouble("lat"), location.getDouble("lng")));
		}
		return places;
	}
}
