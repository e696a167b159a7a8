package unique.packagename;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screen state receiver: the app counts as in the foreground only while the screen is on. */
@RunWith(RobolectricTestRunner.class)
public class VippieApplicationTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * Robolectric ends each test's application with onTerminate, which shuts the app's executor
     * down; a new process would have a new one.
     */
    @Before
    public void setUp() throws Exception {
        Field executor = VippieApplication.class.getDeclaredField("sExecutor");
        executor.setAccessible(true);
        if (((ExecutorService) executor.get(null)).isShutdown()) {
            executor.set(null, Executors.newSingleThreadExecutor());
        }
    }

    @Test
    public void screenOffTakesTheAppToTheBackground() throws Exception {
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(VippieApplication.isApplicationInForeground());

        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitForeground(false);
        assertFalse(VippieApplication.isApplicationOnScreen());

        // unlocked: the screen is on again, and the resumed screen brings the app back
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        MainLooperWait.until("app on screen", VippieApplication::isApplicationOnScreen);
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(VippieApplication.isApplicationInForeground());
    }

    /** The receiver hands the change to the app's executor thread. */
    private static void awaitForeground(boolean foreground) throws Exception {
        MainLooperWait.until("foreground " + foreground, () -> VippieApplication.isApplicationInForeground() == foreground);
        assertTrue(VippieApplication.isApplicationInForeground() == foreground);
    }
}
