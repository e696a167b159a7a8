/*
 * Callback that GeolocationManager invokes with each location fix.
 */
package unique.packagename.features.geolocation;

import android.location.Location;

public interface IGeolocationListener {
	void onLocationReceived(Location location);
}
