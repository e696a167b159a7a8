/*
 * Holds one place result whose fields are fixed at construction, except the web site url, which is
 * filled in later. Equality and hash depend on the id alone, so sets and list lookups treat two
 * results for the same place as one.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found by PlacesWebApiHelper: its id, name, address, icon and position, plus the web site
 * that MapActivity looks up once the place is chosen. Two items are equal when their ids are.
 */
public class PlaceItem {

	private final String mId;
	private final String mName;
	private final String mAddress;
	private final String mIconUrl;
	private final double mLatitude;
	private final double mLongitude;
	/**
	 * The only mutable field, null until setUrl is called. It is outside equals and hashCode, so
	 * setting it never moves an item within a hash set.
	 */
	private String mUrl;

	public PlaceItem(String id, String name, String address, String iconUrl, double latitude, double longitude) {
		mId = id;
		mName = name;
		mAddress = address;
		mIconUrl = iconUrl;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public LatLng getLatLng() {
		return new LatLng(mLatitude, mLongitude);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PlaceItem)) {
			return false;
		}
		PlaceItem other = (PlaceItem) o;
		// Null-safe id comparison: two items with null ids are equal, which matches the hash of 0
		// below. Name, address, position and url are ignored.
		return mId == null ? other.mId == null : mId.equals(other.mId);
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}

	@Override
	public String toString() {
		return "PlaceItem{id='" + mId + "', name='" + mName + "'}";
	}
}
