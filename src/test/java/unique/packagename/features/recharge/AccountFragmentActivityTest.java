/*
 * Tests the account screen under Robolectric against a local web API server that holds a freshly
 * signed-up account with billing enabled. Each UI test builds the activity through its full
 * lifecycle and waits on the main looper for asynchronous results such as the balance. It then
 * reads the intents the screen started through its shadow, in the order they were started. Other
 * tests check how the charge-amount SOAP reply is parsed, how the billing stub's owned purchases
 * are consumed, and how the web top-up popup reacts to result pages and to windows the page opens.
 * setUp must finish before any activity is built, because the screen reads the account and server
 * chosen there.
 */
package unique.packagename.features.recharge;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.ksoap2.serialization.SoapObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import unique.packagename.R;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.http.SoapAction;
import unique.packagename.widget.LinearListView;
import unique.packagename.MainLooperWait;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account screen: the balance from the balance URL, and the rows that open plans, rates and top-up. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentActivityTest {

    /**
     * The application Robolectric creates for the test, passed to signUp as its context.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server must be running before signUp, which registers the account on it.
        WebApiAccounts.startServer();
        // signUp returns a string array whose first two entries are the credentials handed to
        // useAccount.
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600700800");
        WebApiAccounts.useAccount(account[0], account[1]);
        // Called after useAccount, so the server-side billing applies to the account chosen here;
        // the tests then expect a balance of 5.00.
        WebApiAccounts.useBillingOnServer();
    }

    @After
    public void tearDown() {
        // Pairs with startServer in setUp, so each test runs against a server it started itself.
        WebApiServer.stop();
    }

    @Test
    public void showsBalanceAndOpensPlansRatesTopUpAndBonus() throws Exception {
        // setup() drives create, start and resume, so views are laid out and the screen's loading
        // has begun before any lookup.
        AccountFragmentActivity account = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        TextView balance = account.findViewById(R.id.recharge_balance);
        // The balance arrives asynchronously; until keeps running the main looper until the text
        // reads 5.00, and the label names the wait if it never does.
        MainLooperWait.until("balance", () -> "5.00".equals(balance.getText().toString()));

        // tap fails the test unless the row is visible, has a size and has a click listener, which
        // performClick alone does not check.
        tap(account, R.id.row_plans);
        // next pops started intents in order, so each assertion sees the activity started by the
        // click just before it.
        assertEquals(PlansFragmentActivity.class.getName(), next(account).getComponent().getClassName());
        tap(account, R.id.row_rates);
        assertEquals(RatesActivity.class.getName(), next(account).getComponent().getClassName());
        account.findViewById(R.id.row_web_payments).performClick();
        assertEquals(TopUpPopUp.class.getName(), next(account).getComponent().getClassName());
        account.findViewById(R.id.row_get_more).performClick();
        assertEquals(BonusGetActivity.class.getName(), next(account).getComponent().getClassName());
    }

    @Test
    public void ownedPurchaseIsConsumedWhenBillingConnectsAndBuyingStaysUnpaid() throws Exception {
        // Seeded before the activity is built, so the purchase is already owned when the screen's
        // billing connection comes up.
        IInAppBillingService.Stub.addTestPurchase(
                "{\"productId\":\"credit_5\",\"purchaseToken\":\"token-1\",\"orderId\":\"o1\"}", "sig");
        AccountFragmentActivity account = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        // The test's own handle on the billing stub, used only to read what it still lists as
        // owned.
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(null);
        // Passes once the owned list is empty, meaning the screen consumed the seeded purchase on
        // connecting.
        MainLooperWait.until("purchase consumed", () -> owned(billing).isEmpty());

        // A recharge row asks the billing service for the buy flow, which the unpaid service refuses.
        LinearListView rows = account.findViewById(R.id.recharge_list);
        // ChargeAmountsAdapter is an inner class, so it is created on the activity instance; one
        // known amount makes child 0 a recharge row.
        rows.setAdapter(account.new ChargeAmountsAdapter(account, R.layout.recharge_list_row,
                new RechargeAmount[]{new RechargeAmount(5.0, "5.00 USD")}));
        rows.getChildAt(0).performClick();
        // Sleeps, then drains the main looper, so any callback the click posted has run before the
        // checks.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // Null means no buy flow was launched for a result.
        assertNull(shadowOf(account).getNextStartedActivityForResult());
        assertFalse(account.isFinishing());
    }

    @Test
    public void rechargeAmountsFromTheShopReplyAreListedAsWholeAmounts() throws Exception {
        // The reply is built by hand; the order of the two children fixes which one is amounts[0]
        // and which is amounts[1].
        SoapObject reply = new SoapObject("http://www.jalvatra.com/", "GetAutoChargeAmountsResult");
        reply.addProperty("ChargeAmount", amount("5", "5.00 USD"));
        reply.addProperty("ChargeAmount", amount("9.5", "9.50 USD"));
        // parseResponse is declared to return Object, hence the cast.
        RechargeAmount[] amounts = (RechargeAmount[]) new SoapAction.ChargeAmountsSoapAction().parseResponse(reply);
        assertEquals(2, amounts.length);
        assertEquals("5.00 USD", amounts[0].getDescription());
        // The product id carries the currency in lower case and the amount with two decimals: 9.5
        // with USD ends in usd.9.50.
        assertEquals("com.dalromex.whizxpress.recharge.usd.9.50", amounts[1].getProductId("USD"));

        // The billing service's balance carries no currency, so amounts are shown without a symbol.
        AccountFragmentActivity account = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        TextView balance = account.findViewById(R.id.recharge_balance);
        MainLooperWait.until("balance", () -> "5.00".equals(balance.getText().toString()));
        LinearListView rows = account.findViewById(R.id.recharge_list);
        rows.setAdapter(account.new ChargeAmountsAdapter(account, R.layout.recharge_list_row, amounts));
        // Amounts are shown rounded to whole numbers: 5 stays 5 and 9.5 becomes 10.
        assertEquals("5", value(rows, 0));
        assertEquals("10", value(rows, 1));

        // Same shape as the reply above, but with an Amount that is not a number.
        SoapObject broken = new SoapObject("http://www.jalvatra.com/", "GetAutoChargeAmountsResult");
        broken.addProperty("ChargeAmount", amount("five", "5.00 USD"));
        try {
            // parseResponse lets the NumberFormatException propagate instead of skipping the bad
            // row.
            new SoapAction.ChargeAmountsSoapAction().parseResponse(broken);
            fail("a non-numeric amount is not a recharge amount");
        } catch (NumberFormatException expected) {
            // the request task reports it as a failed reply
        }
    }

    @Test
    public void webTopUpClosesOnTheResultPage() {
        TopUpPopUp topUp = Robolectric.buildActivity(TopUpPopUp.class).setup().get();
        // Takes the JavaScript bridge the popup registered on its WebView under the name cpjs, and
        // calls it as the loaded page would.
        TopUpActivity.IJavascriptHandler page = (TopUpActivity.IJavascriptHandler) shadowOf(
                (WebView) topUp.findViewById(R.id.web_view_screen)).getJavascriptInterface("cpjs");
        // The result code in the page head selects the toast; this one must give the voucher-used
        // string, and the popup then finishes.
        page.onPageLoaded("<head><resultcode>41_7</resultcode> canceled</head>");
        assertEquals(topUp.getString(R.string.transaction_voucher_used), ShadowToast.getTextOfLatestToast());
        assertTrue(topUp.isFinishing());

        // A fresh popup, because the first one is already finishing.
        TopUpPopUp second = Robolectric.buildActivity(TopUpPopUp.class).setup().get();
        page = (TopUpActivity.IJavascriptHandler) shadowOf(
                (WebView) second.findViewById(R.id.web_view_screen)).getJavascriptInterface("cpjs");
        // With no result code, an approved page gives the approved toast and also closes the
        // popup.
        page.onPageLoaded("<head>Payment approved</head>");
        assertEquals("Transaction approved", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }

    @Test
    public void paymentWindowOpenedByThePageClosesWhenThePageClosesIt() {
        TopUpPopUp topUp = Robolectric.buildActivity(TopUpPopUp.class).setup().get();
        WebView page = topUp.findViewById(R.id.web_view_screen);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // onCreateWindow expects a Message whose obj is a WebViewTransport, with its target on the
        // main looper.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = page.new WebViewTransport();
        // Not a dialog, but a user gesture.
        chrome.onCreateWindow(page, false, true, open);
        // The popup adds the new window as a child of the page's WebView.
        assertEquals(1, page.getChildCount());

        // Closing that child window must remove it from the page.
        chrome.onCloseWindow((WebView) page.getChildAt(0));
        assertEquals(0, page.getChildCount());
    }

    private static SoapObject amount(String value, String description) {
        // Amount and Description are set as attributes, not as properties, in the same shape
        // parseResponse reads.
        SoapObject amount = new SoapObject("http://www.jalvatra.com/", "ChargeAmount");
        amount.addAttribute("Amount", value);
        amount.addAttribute("Description", description);
        return amount;
    }

    private static String value(LinearListView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.recharge_row_value)).getText().toString();
    }

    private static List<String> owned(IInAppBillingService billing) {
        try {
            // Asks the stub for owned in-app items with API version 3 and a null continuation
            // token; the returned list holds one purchase JSON string per item.
            return billing.getPurchases(3, "com.dalromex.whizxpress", "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        } catch (RemoteException e) {
            // Rethrown unchecked, so the lambda passed to until can call this without handling
            // RemoteException.
            throw new AssertionError(e);
        }
    }

    /** A user can only tap a row that is shown with a size. */
    private static void tap(AccountFragmentActivity account, int id) {
        View row = account.findViewById(id);
        assertTrue(row.isShown());
        assertTrue(row.getWidth() > 0 && row.getHeight() > 0);
        // performClick returns true only when a click listener handled the tap.
        assertTrue(row.performClick());
    }

    private static Intent next(AccountFragmentActivity account) {
        // Consumes the next started intent and returns null when there is none, so a missing start
        // fails at getComponent.
        return shadowOf(account).getNextStartedActivity();
    }
}
