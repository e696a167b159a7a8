/*
 * Exercises the plans list and plan screen against the server. A plan bought up front appears as
 * active with its time left, its terms link and its detail screen, and cancelling it leaves it
 * inactive on a reloaded list. change runs the buy and cancel tasks directly with a listener and
 * turns either answer into a string, which also pins the server's refusal codes. A third test
 * feeds tariff arrays straight to PlanInfoFragment's static parsing helpers.
 */
package unique.packagename.features.plans;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.methods.BuyPlanAsyncTask;
import unique.packagename.features.plans.methods.CancelPlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plans list against /pl.ashx: the active plan's time left, cancelling it, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class PlansFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a newly signed-up account, and tearDown stops the server after it.
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600700900");
        WebApiAccounts.useAccount(account[0], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void activePlanShowsItsTimeLeftAndCanBeCancelled() throws Exception {
        // Buys plan id 3 before the list opens; the reply must start with the asserted JSON
        // prefix, and this is the plan shown third.
        assertEquals("{\"a\":true", change(false, 3).substring(0, 9));

        PlansFragmentActivity plans = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
        ListView list = plans.findViewById(android.R.id.list);
        // Waits for three laid-out child rows rather than just an adapter, since the rows are read
        // through getChildAt next.
        MainLooperWait.until("the plans", () -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals("Europe 100", rowText(list, 0, R.id.plans_row_title));
        // The unbought first plan hides its time-left view.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.plans_row_time_left).getVisibility());
        TextView weekend = list.getChildAt(2).findViewById(R.id.plans_row_time_left);
        // The bought plan's time left fills in later, so it is polled; the end date after the
        // prefix varies.
        MainLooperWait.until("the time left", () -> weekend.getText().toString().startsWith("Time left: 1 h 0 min, until "));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.plans_row_text_active).getVisibility());

        plans.findViewById(R.id.plan_terms_row).performClick();
        Intent terms = shadowOf(plans).getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), terms.getComponent().getClassName());
        // The terms row opens the terms page in SimpleWebView, passing the address under
        // extra_uri.
        assertEquals("http://www.terms.example/unlimited_tac.html", terms.getStringExtra("extra_uri"));

        // Tapping the active row sends the Plan itself as a serializable extra, active and with 3
        // days left.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent open = shadowOf(plans).getNextStartedActivity();
        Plan plan = (Plan) open.getSerializableExtra(PlanInfoFragment.KEY_PLAN);
        assertTrue(plan.isActive());
        assertEquals(3, plan.getDaysLeft());

        PlanInfoFragmentActivity info = Robolectric.buildActivity(PlanInfoFragmentActivity.class, open).setup().get();
        info.findViewById(R.id.plan_info_cancel).performClick();
        // Cancelling finishes the plan screen once the server replies, and a toast reports
        // success.
        MainLooperWait.until("the plan cancelled", info::isFinishing);
        assertEquals(mApp.getString(R.string.plan_cancel_success), ShadowToast.getTextOfLatestToast());

        // A new list reloads the plans from the server; the third plan must now be inactive.
        PlansFragmentActivity again = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
        ListView list2 = again.findViewById(android.R.id.list);
        MainLooperWait.until("the plans", () -> list2.getAdapter() != null && list2.getChildCount() == 3);
        assertFalse(((Plan) list2.getAdapter().getItem(2)).isActive());
    }

    @Test
    public void serverRefusalsComeBackAsErrorCodes() throws Exception {
        // World 300 costs more than the balance; cancelling a plan one doesn't have is refused too.
        assertEquals("error 442", change(false, 2));
        // Each refusal reaches onResponseError, which change turns into error plus the code: 442
        // for buying id 2 and 404 for cancelling id 1.
        assertEquals("error 404", change(true, 1));
    }

    @Test
    public void timeLeftAddsTheMinutesOfAllTariffs() throws Exception {
        // Minutes of all tariffs are summed: 100 + 50 = 150, shown as 2 h 30 min; a tariff with no
        // min adds nothing, so 45 stays 45 min, and an empty array gives 0 min.
        assertEquals("2 h 30 min", PlanInfoFragment.parseTime(mApp,
                new JSONArray("[{\"n\":\"Landlines\",\"min\":100},{\"n\":\"Mobiles\",\"min\":50}]")));
        assertEquals("45 min", PlanInfoFragment.parseTime(mApp, new JSONArray("[{\"n\":\"Landlines\",\"min\":45},{\"n\":\"SMS\"}]")));
        assertEquals("0 min", PlanInfoFragment.parseTime(mApp, new JSONArray("[]")));
        try {
            // A tariff without n makes the names parser throw JSONException; reaching the next
            // line means it didn't throw, and the test fails.
            PlanInfoFragment.parseNamestariffs(new JSONArray("[{\"min\":5}]"));
            throw new AssertionError("a tariff without a name");
        } catch (org.json.JSONException expected) {
            // the plan screen then keeps its tariffs hidden
        }
    }

    /** Runs a buy or cancel task as the plan screen does and returns the reply, or "error <code>". */
    private String change(boolean cancel, int id) throws Exception {
        // The reply is passed through an AtomicReference so the polling below sees the value a
        // callback set.
        AtomicReference<String> result = new AtomicReference<>();
        IPlansResponse listener = new IPlansResponse() {
            @Override
            public void onResponseReceived(String response) {
                result.set(response);
            }

            @Override
            public void onResponseError(String error) {
                result.set("error " + error);
            }
        };
        // Each call builds its own PlansFragmentActivity to host the task.
        PlansFragmentActivity host = Robolectric.buildActivity(PlansFragmentActivity.class).setup().get();
        (cancel ? new CancelPlanAsyncTask(listener, id, host) : new BuyPlanAsyncTask(listener, id, host)).execute();
        // Waits until either callback has set the result; if neither fires, the wait does not end
        // with a result.
        MainLooperWait.until("the reply", () -> result.get() != null);
        return result.get();
    }

    private static String rowText(ListView list, int position, int id) {
        // Reads a text view inside a laid-out child row; position counts laid-out children, not
        // adapter items.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
