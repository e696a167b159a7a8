/*
 * Buys a plan through the plan screen against the server and checks how the screen shows a plan
 * already owned. setUp signs up and selects an account and enables billing on the server, and
 * tearDown stops the server. openPlan goes through the plans list to get the exact intent the list
 * sends, so each PlanInfoFragmentActivity receives the plan the way the app passes it.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.R;
import unique.packagename.MainLooperWait;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlanInfoFragmentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mContext, "PL", "48", "600300601");
        WebApiAccounts.useAccount(account[0], account[1]);
        WebApiAccounts.useBillingOnServer();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void boughtPlanShowsItsMinutesAndTariffs() throws Exception {
        PlanInfoFragmentActivity info = Robolectric.buildActivity(PlanInfoFragmentActivity.class, openPlan(0)).setup().get();
        // Before buying, the first plan shows the available status text.
        assertEquals(mContext.getString(R.string.plan_info_available),
                ((TextView) info.findViewById(R.id.plan_info_status)).getText().toString());
        info.findViewById(R.id.plan_info_buy).performClick();
        // Buying finishes the screen once the server has answered; the wait covers that round
        // trip.
        MainLooperWait.until("the plan bought", info::isFinishing);

        // A new list and a new screen are built so the plan is read again from the server, now as
        // bought.
        info = Robolectric.buildActivity(PlanInfoFragmentActivity.class, openPlan(0)).setup().get();
        TextView timeLeft = info.findViewById(R.id.plan_info_time_left);
        MainLooperWait.until("the minutes left", () -> timeLeft.getVisibility() == View.VISIBLE);
        // The time left reads as hours and minutes, here 100 minutes as 1 h 40 min, followed by an
        // end date that varies, so only the prefix is matched.
        assertTrue(timeLeft.getText().toString(), timeLeft.getText().toString().startsWith("1 h 40 min left, valid until "));
        LinearListView tariffs = info.findViewById(R.id.plan_info_tariffs);
        // One tariff row is laid out, and the cancel button is now visible.
        assertEquals(1, tariffs.getChildCount());
        assertEquals("Calls to landlines in Europe", ((TextView) tariffs.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.plan_info_cancel).getVisibility());
    }

    /** Opens the plans list, as the account screen does, and taps the plan at the position. */
    private static Intent openPlan(int position) throws Exception {
        PlansFragmentActivity plans = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        // The list must hold all three plans from the server before a row can be tapped.
        MainLooperWait.until("the plans", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The tap passes no row view, only the position and the adapter's id for it.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Intent intent = shadowOf(plans).getNextStartedActivity();
        assertEquals(PlanInfoFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
