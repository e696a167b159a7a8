/*
 * Gets a one-off device location and passes it to registered listeners. It also encodes and
 * decodes map markers as chat message text. requestForLocation asks for one network-provider fix,
 * delivered as a broadcast back to this receiver. A 15-second handler message cancels the request
 * if no fix arrives. onReceive cancels that timer, removes the request at once, and forwards the
 * Location to every listener. release undoes the receiver registration made in the constructor.
 * The static methods turn marker lists into a JSON array, wrap it as prefix + Base64 + "']", and
 * parse that text back.
 */
package unique.packagename.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class GeolocationManager extends BroadcastReceiver {
	
	/**
	 * Start marker of an encoded location message; the body ends with the two characters "']".
	 */
	public static final String LocationMessagePREFIX = "~[LOC J:'";
	private static final int GPS_TIMEOUT = 15*1000;
	private static final int MSG_REMOVE_GPS_REQUEST = 0;

	/**
	 * Action of the broadcast that carries location fixes; the constructor registers this receiver
	 * for exactly this action.
	 */
	private final String intentName = "unique.packagename.geolocation.LocationReceived";
	
	private LocationManager mLocationMgr;
	private PendingIntent myLocationIntent;
	/**
	 * Every request removal goes through this handler, whether sent at once or delayed by
	 * GPS_TIMEOUT. The removal is skipped until a request has been made.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_REMOVE_GPS_REQUEST && myLocationIntent != null) {
				mLocationMgr.removeUpdates(myLocationIntent);
			}
			return false;
		}
	});
	
	private LinkedList<IGeolocationListener> listeners;
	private CopyOnWriteArrayList<String> addresses;
	private Criteria criteria;
	
    public GeolocationManager() {
    	mLocationMgr = (LocationManager) VippieApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    	listeners = new LinkedList<IGeolocationListener>();
    	criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	
    	addresses = new CopyOnWriteArrayList<String>();
    	
    	VippieApplication.getContext().registerReceiver(this, new IntentFilter(intentName));
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// The fix is carried in the intent extras under the key LocationManager uses for
		// location-changed broadcasts.
		Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
		// The pending timeout is dropped and an immediate removal is queued instead.
		mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
		mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
		onLocationReceived(location);
	}
    
    /**
     * Each call replaces myLocationIntent and restarts the 15-second timeout. FLAG_UPDATE_CURRENT
     * reuses one PendingIntent for the same action and request code 0.
     */
    public void requestForLocation(int minDistance) {
    	Log.d("Geolocation Provider = "+mLocationMgr.getBestProvider(criteria, true));
    	Intent mIntent = new Intent(intentName);
    	
    	myLocationIntent = PendingIntent.getBroadcast(VippieApplication.getContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	mLocationMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, myLocationIntent);
    	// stop waiting for an update after the timeout
    	mHandler.sendEmptyMessageDelayed(MSG_REMOVE_GPS_REQUEST, GPS_TIMEOUT);
    }
    
    public Location getLastKnownLocation(String locationprovider) {
    	return mLocationMgr.getLastKnownLocation(locationprovider);
    }
    
    public void addListener(IGeolocationListener listener) {
    	if (listeners != null)
    		listeners.add(listener);
    }
    
    public void removeListener(IGeolocationListener listener) {
    	if (listeners != null) {
    		listeners.remove(listener);
    	}
    }
    
    public void sendLocationToAddress(String address) {
    	addresses.add(address);
    	requestForLocation(100);
    }
    
    /**
     * The receiver must have been registered by the constructor; calling release twice makes
     * unregisterReceiver throw.
     */
    public void release() {
    	mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
    	listeners.clear();
    	addresses.clear();
    	VippieApplication.getContext().unregisterReceiver(this);
    
    }

    private void onLocationReceived(Location location) {
    	Log.d("Geolocation onLocationReceived:" +location);
    	if (listeners!=null) {
    		for(IGeolocationListener llistener : listeners) {
    			llistener.onLocationReceived(location);
    		}
    	}
    }
    
	/**
	 * Produces one object per marker with keys la, lo, d, u, n and a, then one trailing {"z":
	 * zoom} object. Two markers give a three-element array. Any JSONException makes the result
	 * null.
	 */
	public static JSONArray createLocationInJsonFormat(List<VippieMark> markers, float zoom, String addedByAddress, String addedByName, String address) {
		JSONArray markersJson = new JSONArray();
		
		try {
			for (VippieMark marker : markers) {
				JSONObject marketJSONObject = new JSONObject();
				marketJSONObject.put("la", marker.getLatitude());
				marketJSONObject.put("lo", marker.getLongitude());
				marketJSONObject.put("d", marker.getText());
				marketJSONObject.put("u", addedByAddress);
				marketJSONObject.put("n", addedByName);
				marketJSONObject.put("a", address);
				markersJson.put(marketJSONObject);
			}
			JSONObject zoomJSONObject = new JSONObject();
			zoomJSONObject.put("z", zoom);
			markersJson.put(zoomJSONObject);
		} catch (JSONException e) {
			Log.e("Error when creatin JSONArray from location markers",e);
			return null;
		}
		Log.d("LocationMessage in JSON FORAMT = "+markersJson.toString());
		return markersJson;
	}
	
	/**
	 * The JSON text is UTF-8 encoded and Base64 encoded without line breaks, so the message is a
	 * single line: prefix, Base64 text, then "']".
	 */
	public static String buildLocationMessage(JSONArray message) throws UnsupportedEncodingException {
		String encoded = Base64.encodeToString( message.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		return LocationMessagePREFIX+encoded+"']";
	}
	
	/**
	 * Returns a two-element array: a LinkedList of VippieMark, then the zoom boxed as Float. Text
	 * without the prefix gives an empty list and zoom 0.
	 */
	public static Object[] parseLocationMessage(String messageBody) throws JSONException {
		LinkedList<VippieMark> result = new LinkedList<VippieMark>();
		float zoom = 0;
		if (messageBody.startsWith(LocationMessagePREFIX)) {
			// The end index drops the closing "']" after the Base64 text.
			String onlyjsonbase64 = messageBody.substring(LocationMessagePREFIX.length(), messageBody.length()-2);
			
			String jsonString = new String(Base64.decode(onlyjsonbase64, Base64.NO_WRAP));

			Log.d("xxxA Map is "+jsonString);
			JSONArray mapJSON = new JSONArray(jsonString);
			for (int i=0;i<mapJSON.length(); i++) {
				JSONObject marker = mapJSON.getJSONObject(i);
				// The element that has a "z" key is the zoom entry. Every other element is read as
				// a marker, with an empty description when "d" is absent.
				if (marker.has("z"))
					zoom = (float) marker.getDouble("z");
				else {
					String text = "";
					if (marker.has("d")) {
						text = marker.getString("d");
					}
					result.add(new VippieMark(marker.getDouble("lo"), marker.getDouble("la"), text));
				}
			}
		}
		return new Object[]{result,zoom};
	}
}
