/*
 * Copies a marker's coordinates and title into plain fields that serialization can write, and
 * turns them back into a LatLng on request.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * One location marker as it travels between the map screen, the conversation and the location
 * message: a position and the title the user gave it. Serializable, so lists of marks can be put
 * into intents.
 */
public class VippieMark implements Serializable {

	/**
	 * Kept fixed so that serialized marks stay readable after compatible changes to the class;
	 * changing it makes previously serialized marks fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private final double mLongitude;
	private final double mLatitude;
	private final String mText;

	/**
	 * Takes the marker's position and title.
	 */
	public VippieMark(Marker marker) {
		this(marker.getPosition().longitude, marker.getPosition().latitude, marker.getTitle());
	}

	/**
	 * Longitude comes first, as in the location message (data1 longitude, data2 latitude).
	 */
	public VippieMark(double longitude, double latitude, String text) {
		mLongitude = longitude;
		mLatitude = latitude;
		mText = text;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getText() {
		return mText;
	}

	public LatLng getLatLng() {
		// LatLng takes latitude first, the reverse of this class's constructor order.
		return new LatLng(mLatitude, mLongitude);
	}

	@Override
	public String toString() {
		return "VippieMark{la=" + mLatitude + ", lo=" + mLongitude + ", text='" + mText + "'}";
	}
}
