/*
 * Turns the screen off while something is near the proximity sensor during use, choosing one of
 * three strategies when constructed. If PowerManager exposes the two hidden flag fields and a
 * release(int) method, those are read and called through reflection. Otherwise, on Lollipop or
 * newer, the public proximity wake lock is used. Any other device gets a no-op. setEnabled
 * delegates to the chosen strategy. The wake locks live in static fields, so instances share them.
 */
package unique.packagename.dialer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Deprecated
public class ProximitySensor {

    private Context mContext;
    private IProximitySensorStrategy mStrategy;

    public ProximitySensor(Context context) {
        mContext = context;
        chooseStrategy();
    }

    private void chooseStrategy() {
        // The reflective strategy is checked first, so it wins even on Lollipop and newer when the
        // hidden members exist.
        if (UndocumentedWakeLockStrategy.isSupported()) {
            Log.d("Using undocumented strategy for proximity sensor");
            mStrategy = new UndocumentedWakeLockStrategy(mContext);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("Using manual screen control strategy for proximity sensor");
            mStrategy = new LollipopScreenControlStrategy(mContext);
        } else {
            mStrategy = new DummyWakeLockStrategy();
        }
    }

    public void setEnabled(boolean enabled) {
        mStrategy.setEnabled(enabled);
    }

    /**
     * setEnabled(true) should start proximity handling and setEnabled(false) should stop it; each
     * strategy decides how.
     */
    static interface IProximitySensorStrategy {
        void setEnabled(boolean enabled);
    }

    static class DummyWakeLockStrategy implements IProximitySensorStrategy {

        @Override
        public void setEnabled(boolean enabled) {
            // won't have proximity sensor support on this vendor
        }

    }

    static class UndocumentedWakeLockStrategy implements IProximitySensorStrategy {

        /**
         * Filled by obtainFlagValues; if reading a field fails, the value stays at its default 0.
         */
        private static int sWakelockFlag;
        private static int sWakeLockReleaseFlag;
        private static Method sRelease;

        /**
         * Static, so every instance shares one lock, and building a new instance replaces it.
         */
        private static PowerManager.WakeLock mProximityWakeLock;
        private Context mContext;


        /**
         * The order matters: createWakeLock uses sWakelockFlag, so the flags must be read first.
         */
        public UndocumentedWakeLockStrategy(Context context) {
            mContext = context;
            obtainFlagValues();
            obtainFunctions();
            createWakeLock();
        }

        private void createWakeLock() {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mProximityWakeLock = powerManager.newWakeLock(sWakelockFlag, "Vippie");
        }

        private void obtainFlagValues() {
            Field field = getWakeLockFlagField();
            if (field != null) {
                try {
                    // getInt on a static field ignores its object argument; passing the class
                    // object works.
                    sWakelockFlag = field.getInt(PowerManager.class);
                    Log.v(String.format("PROXIMITY_SCREEN_OFF_WAKE_LOCK = %d", sWakelockFlag));
                } catch (Exception e) {
                    Log.w("Error while reading flag value: " + String.valueOf(e));
                }
            }

            field = getWakeLockReleaseFlagField();
            if (field != null) {
                try {
                    sWakeLockReleaseFlag = field.getInt(PowerManager.class);
                    Log.v(String.format("WAIT_FOR_PROXIMITY_NEGATIVE = %d", sWakeLockReleaseFlag));
                } catch(Exception e) {
                    Log.w("Error while reading flag value: " + String.valueOf(e));
                }
            }
        }

        private void obtainFunctions() {
            sRelease = getReleaseMethod();
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (enabled) {
                // Wake locks count references by default, so the isHeld check keeps repeated
                // enables from stacking acquires that one release would not undo.
                if (!mProximityWakeLock.isHeld()) {
                    mProximityWakeLock.acquire();
                }
            } else {
                if (mProximityWakeLock.isHeld()) {
                    releaseWakeLock();
                }
            }
        }

        private void releaseWakeLock() {
            try {
                // Calls release(int) reflectively with the flag read earlier; if it fails, the
                // error is logged and the lock may stay held.
                sRelease.invoke(mProximityWakeLock, sWakeLockReleaseFlag);
            } catch (Exception e) {
                Log.e("Error while releasing proximity wakelock: " + String.valueOf(e));
            }
        }

        /**
         * True only when both fields and the method all resolve; any single miss sends the choice
         * to another strategy.
         */
        public static boolean isSupported() {
            Field field1 = getWakeLockFlagField();
            Field field2 = getWakeLockReleaseFlagField();
            Method release = getReleaseMethod();
            return field1 != null && field2 != null && release != null;
        }

        private static Field getWakeLockFlagField() {
            Field retValue;
            try {
                retValue = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            } catch (Exception e) {
                Log.w("PROXIMITY_SCREEN_OFF_WAKE_LOCK obtain error: " + String.valueOf(e));
                retValue = null;
            }
            return retValue;
        }

        private static Field getWakeLockReleaseFlagField() {
            Field retValue;
            try {
                retValue = PowerManager.class.getDeclaredField("WAIT_FOR_PROXIMITY_NEGATIVE");
            } catch (Exception e) {
                Log.w("WAIT_FOR_PROXIMITY_NEGATIVE obtain error: " + String.valueOf(e));
                retValue = null;
            }
            return retValue;
        }

        private static Method getReleaseMethod() {
            Method method;
            try {
                // getMethod finds only public methods, declared or inherited, taking a single int.
                method = PowerManager.WakeLock.class.getMethod("release", Integer.TYPE);
            } catch (Exception e) {
                Log.w("release method obtain error: " + String.valueOf(e));
                method = null;
            }
            return method;
        }

    }

    /**
     * setEnabled maps straight onto acquiring or releasing the public proximity wake lock; the
     * sensor listener path reaches the same lock through setScreenEnabled.
     */
    static class LollipopScreenControlStrategy implements IProximitySensorStrategy {

        private Context mContext;
        /**
         * Static and shared across instances; null means no lock is held, and the acquire/release
         * pair relies on that.
         */
        private static PowerManager.WakeLock mPartialWakeLock;
        private PowerManager.WakeLock mWakeLock;
        private SensorEventListener mProximitySensorListener;

        public LollipopScreenControlStrategy(Context context) {
            mContext = context;
        }

        @Override
        public void setEnabled(boolean enabled) {
            acquirePartialWakeLock(enabled);
        }

        private void enableProximitySensor() {
            SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            // Unregisters any earlier listener first, so repeated calls leave only one listener
            // registered.
            if (mProximitySensorListener != null) {
                sm.unregisterListener(mProximitySensorListener, sensor);
            }

            mProximitySensorListener = new ProximitySensorListener();
            boolean registered = sm.registerListener(mProximitySensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            Log.d(String.format("Proximity sensor enabled: %b", registered));
        }

        class ProximitySensorListener implements SensorEventListener {

            private static final float PROXIMITY_SENSOR_SCREEN_TURN_OFF_DISTANCE = 20f;

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // nothing to do
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only a reading of exactly 0 counts as near; any other value, e.g. 5.0, counts as
                // far and turns the screen back on.
                if (event.values[0] == 0) {
                    setScreenEnabled(false);
                } else {
                    setScreenEnabled(true);
                }
            }

        }

        private void disableProximitySensor() {
            if (mProximitySensorListener != null) {
                SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                sm.unregisterListener(mProximitySensorListener, sensor);
                mProximitySensorListener = null;
            }
            Log.d("Proximity sensor disabled");
        }

        private void setScreenEnabled(boolean enable) {
            Log.v("setScreenEnable: " + String.valueOf(enable));
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // The sense is inverted: turning the screen off means holding the proximity lock, and
            // turning it on means releasing it.
            acquirePartialWakeLock(!enable);
        }

        private void acquireFullWakeLock(boolean acquire) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (acquire) {
                if (mWakeLock == null) {
                    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
                    // the null check keeps a second lock from being made.
                    mWakeLock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "Vippie"
                    );
                    mWakeLock.acquire();
                }
            } else {
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
            }
        }

        private void acquirePartialWakeLock(boolean acquire) {
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            if(acquire){
                // The null check stops a second lock from being created and acquired; release sets
                // the field back to null, so the next enable builds a fresh lock.
                if(mPartialWakeLock == null){
                    mPartialWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "Vippie");
                    mPartialWakeLock.acquire();
                    Log.v("Partial wakelock acquired");
            }}else{
                if(mPartialWakeLock != null){
                    mPartialWakeLock.release();
                    mPartialWakeLock = null;
                }
            }

        }

    }

}
