/*
 * Drives the numbers screen for a signed-up account that owns two freshly bought numbers. It
 * checks the row texts and that edit mode shows each row's edit control. It checks that the
 * neutral dialog button marks a number as expiring, that the positive one removes it, and that
 * tapping a row ends the screen with that number. setUp starts the server before the sign-up and
 * the purchases, and tearDown stops it after every test.
 */
package unique.packagename.features.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.DidOfferProviderTest;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My numbers: removing one in edit mode, at once or at the end of its period, and picking one. */
@RunWith(RobolectricTestRunner.class)
public class UserDidNumberActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900333");
        WebApiAccounts.useAccount(account[0], account[1]);
        // Calls gathers the provider's callbacks: each await blocks until the named callback
        // arrives and hands back its arguments, whose first element is cast to the expected type.
        // getOffers, getAreas and buyNumber all answer through it.
        DidOfferProviderTest.Calls calls = new DidOfferProviderTest.Calls();
        DidOfferProvider provider = new DidOfferProvider(mApp, calls.provider());
        provider.getOffers();
        @SuppressWarnings("unchecked")
        CountryOffer pl = ((TreeMap<String, CountryOffer[]>) calls.await("onCountryList")[0]).get("PL")[0];
        provider.getAreas(pl);
        @SuppressWarnings("unchecked")
        ArrayList<AreaOffer> areas = (ArrayList<AreaOffer>) calls.await("onAreaList")[0];
        // Two purchases in the first area give the list its two rows, each awaited before the next
        // starts; one row is removed later and the other is kept for the pick.
        for (int i = 0; i < 2; i++) {
            provider.buyNumber(pl, areas.get(0));
            calls.await("onBuyResponse");
        }
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void numbersAreRemovedInEditModeAndOneIsPicked() throws Exception {
        UserDidNumberActivity numbers = Robolectric.buildActivity(UserDidNumberActivity.class).setup().get();
        ListView list = numbers.findViewById(R.id.user_did_numbers_list);
        // Rows are drawn only after the list is fetched, so the test polls the child count instead
        // of reading the list at once.
        MainLooperWait.until("my numbers", () -> list.getChildCount() == 2);
        assertTrue(text(list, 0, R.id.row_text).startsWith("+4822"));
        assertEquals(mApp.getString(R.string.did_next_payment), text(list, 0, R.id.row_description));
        // Outside edit mode the per-row edit control is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_edit).getVisibility());

        numbers.findViewById(R.id.user_did_edit).performClick();
        MainLooperWait.until("edit mode", () -> list.getChildAt(0).findViewById(R.id.row_edit).getVisibility() == View.VISIBLE);
        // Row 1's number is saved before row 0 goes away, because afterwards it is the only row
        // left and the one the final click must return.
        String kept = ((DidNumber) list.getAdapter().getItem(1)).number;
        list.getChildAt(0).findViewById(R.id.row_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button keeps the number in the list and only turns its description from the
        // next-payment text to the expires text.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MainLooperWait.until("the number expiring",
                () -> mApp.getString(R.string.did_expires).equals(text(list, 0, R.id.row_description)));

        list.getChildAt(0).findViewById(R.id.row_edit).performClick();
        // A second press on the same row now takes the positive button, which removes it, so the
        // adapter count drops from 2 to 1 before the views are redrawn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("the number removed", () -> list.getAdapter().getCount() == 1);
        // The list comes back in edit mode.
        MainLooperWait.until("the list drawn", () -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_edit).getVisibility());

        // A row click with edit mode still on picks the number: the activity finishes with
        // RESULT_OK and puts the number in the result intent's action.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(numbers.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(numbers).getResultCode());
        assertEquals(kept, shadowOf(numbers).getResultIntent().getAction());
    }

    /**
     * position is a child index of the drawn views, not an adapter position; the two agree here
     * because every row is drawn.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
