package unique.packagename.http;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/**
 * Recharge amounts from the shop's SOAP service, and the balance from the billing service's default address: both
 * hosts are fixed in the code and answered by the stand-in on 127.0.0.1 (80 and 443).
 */
@RunWith(RobolectricTestRunner.class)
public class SoapActionTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void accountScreenListsTheShopsRechargeAmounts() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(RuntimeEnvironment.getApplication(), "US", "1", "2025550143");
        WebApiAccounts.useAccount(account[0], account[1]);

        AccountFragmentActivity screen = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        TextView balance = screen.findViewById(R.id.recharge_balance);
        MainLooperWait.until("the balance", () -> "5.00".equals(balance.getText().toString()));
        LinearListView rows = screen.findViewById(R.id.recharge_list);
        MainLooperWait.until("the recharge amounts", () -> rows.getChildCount() == 3);
        assertEquals("5", value(rows, 0));
        assertEquals("10", value(rows, 1));
        assertEquals("20", value(rows, 2));
    }

    private static String value(LinearListView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.recharge_row_value)).getText().toString();
    }
}
