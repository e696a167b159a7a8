/*
 * Tracks the proximity sensor and turns each reading into a near/far flag, running the supplied
 * Runnable after every reading so the owner can then ask sensorReportsNearState. The sensor is
 * looked up lazily by start, which registers this object as listener at most once; stop
 * unregisters it only after a successful start, and the pair may be repeated. Readings arrive
 * through onSensorChanged on the thread the SensorManager delivers them on.
 */
package unique.packagename.calling;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Watches the proximity sensor during a call and runs the given callback whenever it switches between near and far,
 * so the call screen can be covered while the phone is at the ear.
 */
public class AppRTCProximitySensor implements SensorEventListener {

    private static final String TAG = "AppRTCProximitySensor";

    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean lastStateReportIsNear;
    private boolean listening;

    /**
     * The context is used only to fetch the SensorManager; no reference to it is kept.
     */
    static AppRTCProximitySensor create(Context context, Runnable sensorStateListener) {
        return new AppRTCProximitySensor(context, sensorStateListener);
    }

    private AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        onSensorStateListener = sensorStateListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts listening; returns false on devices without a proximity sensor. Starting twice is harmless.
     */
    public boolean start() {
        if (!initDefaultSensor()) {
            return false;
        }
        // The listening flag keeps a second start from registering the listener twice, and
        // initDefaultSensor returns true at once when the sensor is already cached.
        if (!listening) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            listening = true;
        }
        return true;
    }

    public void stop() {
        // Nothing to undo when the sensor was never found or start was never called, so stop
        // before start does nothing.
        if (proximitySensor == null || !listening) {
            return;
        }
        sensorManager.unregisterListener(this, proximitySensor);
        listening = false;
    }

    /**
     * False until the first reading arrives, so a caller asking before then is told far.
     */
    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.e(TAG, "The values returned by this sensor cannot be trusted");
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }
        // Near when the distance is below the sensor's range; many sensors only report 0 or their maximum.
        float distanceInCentimeters = event.values[0];
        lastStateReportIsNear = distanceInCentimeters < proximitySensor.getMaximumRange();
        Log.d(TAG, "Proximity sensor => " + (lastStateReportIsNear ? "NEAR" : "FAR"));
        // The listener runs on every reading, not only on a change, so it can see the same state
        // twice in a row.
        if (onSensorStateListener != null) {
            onSensorStateListener.run();
        }
    }

    private boolean initDefaultSensor() {
        // The sensor is looked up once and cached; a null SensorManager or a device without the
        // sensor leaves it null, so each later start tries the lookup again.
        if (proximitySensor != null) {
            return true;
        }
        if (sensorManager == null) {
            return false;
        }
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return proximitySensor != null;
    }
}
