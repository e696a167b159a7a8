/*
 * Tests the balance lookup against the local web API server, and the money formatting that follows
 * from a balance's currency. The first test signs up an account, points the balance URL at the
 * stub server, and runs HttpBalance.check. It then spins the main looper until the registered
 * listener gets a balance. The second test relies on each new Balance changing what Money's static
 * formatters print, so the order of the constructions inside it matters. tearDown stops the server
 * after every test.
 */
package unique.packagename.features.balance;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import unique.packagename.MainLooperWait;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/** The balance lookup and the money formatting that the balance's currency sets up. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void balanceUrlWithoutQueryIsPostedWithTheUserPin() throws Exception {
        // The account has to be signed up and made current before the request, because the request
        // is posted with that user's pin.
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900111");
        WebApiAccounts.useAccount(account[0], account[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The URL is the configured web server plus the service path, with no query string; that
        // is the case this test covers.
        editor.setSetting(SettingsEditor.KEY_BALANCE_URL,
                editor.get(SettingsEditor.KEY_WEB_SERVER_URL).getValue() + "/api/services.asmx/get_balance");
        // Committed before check runs, so the handler reads the new URL.
        editor.commit();

        // Holds whatever onBalance receives, so the wait below can poll for it.
        AtomicReference<Balance> received = new AtomicReference<>();
        HttpBalance handler = new HttpBalance();
        handler.registerListener(new IBalanceHandler.IBalanceListener() {
            @Override
            public void onBalance(Balance b) {
                received.set(b);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onBonus(CopyOnWriteArrayList<BonusItem> bonusList) {
            }
        });
        handler.check(mApp, IBalanceHandler.OnAction.REFRESH);
        MainLooperWait.until("balance", () -> received.get() != null);
        // A new account on the stub server reports a balance that formats as "5.00".
        assertEquals("5.00", received.get().getFormatedBalance());
        // Before any balance is known the account screen shows the placeholder.
        assertEquals("N/A", Money.getFormatedValueCurrency(handler.getCurrentBalance().getFormatedBalance()));
    }

    @Test
    public void balanceCurrencyDecidesSymbolSideAndDigitsOfAllAmounts() {
        // After a USD balance, the symbol goes in front and amounts keep two digits, cut rather
        // than rounded: 1.239 gives "$1.23", and 1234.5 gives "$1234.50" with no grouping.
        new Balance("$5.00", 5, "USD");
        assertEquals("$1234.50", Money.getFormatedValueCurrency(1234.5));
        assertEquals("$1.23", Money.getFormatedValueCurrency(1.239));
        assertEquals("USD", Money.getCurrencyForCC(1));

        // A PLN balance puts the code after the amount with no space: 12.349 gives "12.34PLN" and
        // 0.999 gives "0.99PLN", so digits are cut here too.
        Balance pln = new Balance("12.34 PLN", 12.34, "PLN");
        assertEquals("12.34PLN", pln.getFormatedValue(12.349));
        assertEquals("0.99PLN", Money.getFormatedValueCurrency(0.999));
        // A balance string of "-1" formats as the placeholder rather than an amount.
        assertEquals("N/A", Money.getFormatedValueCurrency("-1"));
        // The currency for a country code is asserted right after the PLN balance is set, and each
        // code gets its own currency.
        assertEquals("PLN", Money.getCurrencyForCC(7));
        assertEquals("GBP", Money.getCurrencyForCC(44));
        assertEquals("EUR", Money.getCurrencyForCC(49));

        // JPY keeps no digits, so 100.7 shows as "¥100".
        new Balance("¥100", 100, "JPY");
        assertEquals("¥100", Money.getFormatedValueCurrency(100.7));

        // A balance without a known currency shows no symbol and keeps the digits of the last known one.
        new Balance("7.50", 7.5, "");
        // JPY was the last known currency and kept no digits, so 7.5 becomes "7".
        assertEquals("7", Money.getFormatedValueCurrency(7.5));
    }
}
