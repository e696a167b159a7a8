/*
 * Runs the full purchase of a DID number through the screens, against the stub web API. It opens
 * the user's numbers list, follows the buy button into DidActivity, and waits for offers and areas
 * to load. It then buys and hands DidActivity's result back, so the list reloads with the new
 * number. setUp signs up a PL account, makes it current and turns on billing on the server before
 * any activity is built; tearDown stops the server.
 */
package unique.packagename.features.did;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unique.packagename.R;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.MainLooperWait;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DidActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mContext, "PL", "48", "600300701");
        WebApiAccounts.useAccount(account[0], account[1]);
        // Billing is switched on on the server before any screen asks for offers.
        WebApiAccounts.useBillingOnServer();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void boughtNumberJoinsMyNumbers() throws Exception {
        UserDidNumberActivity numbers = Robolectric.buildActivity(UserDidNumberActivity.class).setup().get();
        ListView list = numbers.findViewById(R.id.user_did_numbers_list);
        // The adapter only appears once the number list has loaded, so the count is read after the
        // wait; a fresh account has none.
        MainLooperWait.until("my numbers", () -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        numbers.findViewById(R.id.user_did_buy).performClick();
        // The buy button starts DidActivity for a result; its intent is reused below to build that
        // activity.
        ShadowActivity.IntentForResult buy = shadowOf(numbers).getNextStartedActivityForResult();
        assertEquals(DidActivity.class.getName(), buy.intent.getComponent().getClassName());

        DidActivity did = Robolectric.buildActivity(DidActivity.class, buy.intent).setup().get();
        Spinner countries = did.findViewById(R.id.did_country_spinner);
        Spinner areas = did.findViewById(R.id.did_area_spinner);
        Button buyButton = did.findViewById(R.id.did_buy_button);
        // Three entries in the country spinner mean the offers have loaded; GB is then the
        // selected country.
        MainLooperWait.until("the offers", () -> countries.getAdapter() != null && countries.getAdapter().getCount() == 3);
        assertEquals("GB", countries.getSelectedItem());
        // Areas load after the country is chosen; the buy button being enabled marks them as
        // ready.
        MainLooperWait.until("the areas", () -> areas.getAdapter() != null && buyButton.isEnabled());
        assertEquals("London (20)", areas.getSelectedItem().toString());
        buyButton.performClick();
        // The activity finishes once the purchase completes, and its result must be RESULT_OK.
        MainLooperWait.until("the number bought", did::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(did).getResultCode());

        // Robolectric does not pass results between these activities by itself, so DidActivity's
        // result is handed to the numbers screen here.
        shadowOf(numbers).receiveResult(buy.intent, Activity.RESULT_OK, null);
        MainLooperWait.until("the new number", () -> list.getAdapter().getCount() == 1);
        DidNumber number = (DidNumber) list.getAdapter().getItem(0);
        assertEquals("GB", number.iso);
        // The number begins with 44, the GB code, followed by 20, the London area chosen in the
        // spinner.
        assertTrue(number.number, number.number.startsWith("4420"));
    }
}
