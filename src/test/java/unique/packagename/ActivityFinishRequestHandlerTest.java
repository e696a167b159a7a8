/*
 * Checks that VippieApplication.closeAllActivities makes every activity still alive finish, while
 * one that was already destroyed before the call is left alone.
 */
package unique.packagename;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Closing the app finishes every open screen of it; a closed screen no longer listens. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFinishRequestHandlerTest {

    @Test
    public void closeAllActivitiesFinishesTheOpenScreens() {
        ActivityController<EmptyActivity> first = Robolectric.buildActivity(EmptyActivity.class).setup();
        ActivityController<EmptyActivity> second = Robolectric.buildActivity(EmptyActivity.class).setup();
        ActivityController<EmptyActivity> closed = Robolectric.buildActivity(EmptyActivity.class).setup();
        // This one is taken through to destroy before the call, so the close request must not
        // reach it and its isFinishing has to stay false.
        closed.pause().stop().destroy();

        VippieApplication.closeAllActivities();
        // Runs whatever the call posted to the main looper before the assertions read isFinishing.
        ShadowLooper.idleMainLooper();

        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        assertFalse(closed.get().isFinishing());
    }
}
