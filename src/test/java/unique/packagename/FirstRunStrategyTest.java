/*
 * Checks FirstRunStrategy.initialize against a freshly registered account. The first call returns
 * true, marks the app as running and sets the account's firstRun data to "false" without counting
 * a launch. Each later call returns false and adds one to launch_counter.
 */
package unique.packagename;

import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.contacts.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The set-up Main runs before the home screen: once per account, then a launch count. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunStrategyTest {

    @Test
    public void firstRunOnceThenLaunchesAreCounted() {
        Activity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        // An account has to exist first, because the firstRun flag is read from and written to
        // that account's user data.
        Authenticator.registerAppAccount(activity, "ada", "secret", "secret");
        // Read as a baseline, so the test does not depend on the counter's starting value.
        int launches = VippieApplication.getSettings().getEditor().get("launch_counter").getValueInt();

        assertTrue(FirstRunStrategy.initialize(activity));
        assertTrue(VippieApplication.isApplicationRunning());
        assertEquals("false", AccountManager.get(activity).getUserData(Authenticator.getAccount(activity), "firstRun"));
        assertEquals(launches, VippieApplication.getSettings().getEditor().get("launch_counter").getValueInt());

        assertFalse(FirstRunStrategy.initialize(activity));
        assertFalse(FirstRunStrategy.initialize(activity));
        // Two later calls mean two counted launches, so the counter ends at launches + 2.
        assertEquals(launches + 2, VippieApplication.getSettings().getEditor().get("launch_counter").getValueInt());
    }
}
