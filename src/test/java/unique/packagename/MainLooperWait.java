/*
 * until alternates idling the main looper with short real sleeps that give other threads time, and
 * fails the test if the condition has not held within 20 seconds of wall-clock time.
 */
package unique.packagename;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/** Runs the main looper until what the app's worker threads hand back to it makes the condition hold. */
public final class MainLooperWait {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private MainLooperWait() {
    }

    public static void until(String what, Condition condition) throws Exception {
        // A fixed 20 s of wall time allows at most about 1000 rounds, given the 20 ms sleep in
        // each.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
