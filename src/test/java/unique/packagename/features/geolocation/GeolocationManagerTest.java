/*
 * Tests the app's GeolocationManager against Robolectric's shadow LocationManager. setUp grants
 * both location permissions and enables the network provider, and fixes are then simulated from
 * that provider. The first test checks that one fix reaches the added listener, and that a second
 * fix does not. The second test moves the main looper 16 seconds past a request with no fix, then
 * checks that a later fix reaches nobody.
 */
package unique.packagename.features.geolocation;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeolocationManagerTest {

    private LocationManager mLocationManager;
    /**
     * Filled by the listener each test adds to the manager.
     */
    private final List<Location> mReceived = new ArrayList<>();

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without the network provider enabled there would be nothing to simulate fixes from.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void oneNetworkFixReachesTheListeners() {
        GeolocationManager manager = VippieApplication.getFeaturesManager().getGeolocationManager();
        manager.addListener(mReceived::add);

        manager.requestForLocation(100);
        shadowOf(mLocationManager).simulateLocation(fix(52.2297, 21.0122));
        // Runs the delivery posted to the main looper before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, mReceived.size());
        assertEquals(52.2297, mReceived.get(0).getLatitude(), 1e-9);

        // the request was for a single update
        shadowOf(mLocationManager).simulateLocation(fix(50.0, 19.9));
        ShadowLooper.idleMainLooper();
        assertEquals(1, mReceived.size());
    }

    @Test
    public void requestWithoutFixIsDroppedAfterItsTimeout() {
        GeolocationManager manager = VippieApplication.getFeaturesManager().getGeolocationManager();
        manager.addListener(mReceived::add);

        manager.requestForLocation(100);
        // Moving 16 seconds ahead lets the request's timeout pass before any fix arrives.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        shadowOf(mLocationManager).simulateLocation(fix(52.2297, 21.0122));
        ShadowLooper.idleMainLooper();
        assertEquals(0, mReceived.size());
    }

    private static Location fix(double latitude, double longitude) {
        // Each fix comes from the network provider with an accuracy of 20 and the current wall and
        // elapsed-realtime clocks.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
