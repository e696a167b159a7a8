package unique.packagename.http;

import android.os.RemoteException;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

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
 * The payment hosts' round trips (fixed in the code, answered by the stand-in on 127.0.0.1): android.start gives the
 * transaction id a purchase must carry, android.finalize credits only a purchase that carries one; billing stays
 * unpaid, so nothing is credited here.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentFinalizeTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void purchaseWithoutTheServersTransactionIsRefusedAndBuyingAsksForOne() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(RuntimeEnvironment.getApplication(), "US", "1", "2025550177");
        WebApiAccounts.useAccount(account[0], account[1]);
        IInAppBillingService.Stub.addTestPurchase("{\"productId\":\"credit_5\",\"purchaseToken\":\"token-9\","
                + "\"orderId\":\"order-9\",\"developerPayload\":\"-1\"}", "sig");

        // an owned purchase is finalized on the billing server when billing connects
        AccountFragmentActivity screen = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        MainLooperWait.until("the order finalized", () -> WebApiServer.orderStatus("order-9") != null);
        assertEquals("2", WebApiServer.orderStatus("order-9"));
        MainLooperWait.until("the purchase consumed", GooglePaymentFinalizeTest::nothingOwned);

        // buying a recharge amount first asks the server for the transaction id
        LinearListView rows = screen.findViewById(R.id.recharge_list);
        MainLooperWait.until("the recharge amounts", () -> rows.getChildCount() == 3);
        TextView balance = screen.findViewById(R.id.recharge_balance);
        MainLooperWait.until("the balance", () -> "5.00".equals(balance.getText().toString()));
        rows.getChildAt(1).performClick();
        MainLooperWait.until("a transaction id", () -> WebApiServer.openTransactionsOf(account[0]) == 1);
    }

    private static boolean nothingOwned() {
        try {
            return IInAppBillingService.Stub.asInterface(null).getPurchases(3, "com.dalromex.whizxpress", "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }
}
