/*
 * Shows the rates screen listing call rates for the user's country when the rates host answers.
 * The user signs up with a British number and the country setting is gb, so the screen looks up
 * that country. The test waits for the call rates list to hold two rows, then checks each row's
 * country and price. The server is stopped after each test.
 */
package unique.packagename.features.rates;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/** Rates by country from the rates host (fixed in the code, answered by the stand-in on 127.0.0.1:443). */
@RunWith(RobolectricTestRunner.class)
public class RatesProviderTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void ratesOfTheUsersCountryAreListed() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(RuntimeEnvironment.getApplication(), "GB", "44", "7700900222");
        WebApiAccounts.useAccount(account[0], account[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The lower-case ISO code is what the screen reads to choose the country it asks rates
        // for.
        editor.setSetting(SettingsEditor.KEY_COUNTRY_ISO, "gb");
        editor.commit();

        RatesActivity rates = Robolectric.buildActivity(RatesActivity.class).setup().get();
        LinearListView callRates = rates.findViewById(R.id.rates_cr);
        // Rows appear only after the request answers, so the child count is polled; the test
        // expects exactly two rows, a fixed one and a mobile one.
        MainLooperWait.until("the call rates", () -> callRates.getChildCount() == 2);
        // Once rows exist, the call rates section is shown instead of staying hidden.
        assertEquals(View.VISIBLE, rates.findViewById(R.id.rates_call_rates).getVisibility());
        assertEquals("United Kingdom", text(callRates, 0, R.id.rate_row_country));
        // The price is shown with a leading dollar sign, so 0.015 reads $0.015.
        assertEquals("$0.015", text(callRates, 0, R.id.rate_row_rate));
        assertEquals("United Kingdom mobile", text(callRates, 1, R.id.rate_row_country));
        assertEquals("$0.060", text(callRates, 1, R.id.rate_row_rate));
    }

    /**
     * position is a child index in the LinearListView, and id names the text view read inside that
     * row.
     */
    private static String text(LinearListView rows, int position, int id) {
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }
}
