/*
 * Checks the balance-transfer and mobile top-up screens without starting a web API server. The
 * transfer screen enables send only after a contact comes back from its picker, and refuses a send
 * with no amount with a toast and no dialog. The top-up screen refuses an empty number, offers a
 * contact picker, and on a typed number runs a lookup. Its failure is shown as a toast while the
 * number-selection fragment stays in place.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Balance transfer and mobile top-up. Their JSON-RPC endpoint has no address in the code (the URL is empty),
 * so the lookup on this machine fails the way any unreachable service does.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

    @Test
    public void transferWaitsForAContactPickedForIt() {
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        // Send starts disabled while no contact is picked.
        assertFalse(transfer.findViewById(R.id.transfer_send_btn).isEnabled());
        transfer.findViewById(R.id.transfer_select_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(transfer).getNextStartedActivityForResult();
        assertEquals(ContactPickerForTransfer.class.getName(), pick.intent.getComponent().getClassName());
    }

    @Test
    public void transferWithNoAmountTypedIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // The account, phone book and contact are set up before the activity is built, so the
        // picked contactId resolves.
        Authenticator.registerAppAccount(app, "600100300", "600100300", "secret");
        PhoneBookProvider.install();
        long bob = PhoneBookProvider.addContact("Bob Brown", "+44 7700 900457");
        // The buddy row ties the contact to a login.
        PhoneBookProvider.addBuddy(bob, "447700900457", "+44 7700 900457");
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        transfer.findViewById(R.id.transfer_select_btn).performClick();
        // Returns a contactId as the picker would, which enables send.
        shadowOf(transfer).receiveResult(shadowOf(transfer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("contactId", bob));
        View send = transfer.findViewById(R.id.transfer_send_btn);
        assertTrue(send.isEnabled());

        send.performClick();
        assertEquals(transfer.getString(R.string.transfer_error), ShadowToast.getTextOfLatestToast());
        // No dialog shows the refusal happens before any transfer confirmation or request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topUpNeedsANumberAndReportsAFailedLookup() throws Exception {
        MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        topUp.findViewById(R.id.sel_num_proceed).performClick();
        // Proceed with the number field still empty.
        assertEquals(topUp.getString(R.string.sel_num_empty), ShadowToast.getTextOfLatestToast());

        topUp.findViewById(R.id.sel_num_contacts).performClick();
        assertEquals(ContactPickerActivity.class.getName(),
                shadowOf(topUp).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+48 600 100 200");
        topUp.findViewById(R.id.sel_num_proceed).performClick();
        String failed = topUp.getString(R.string.transfer_failed);
        // The lookup runs asynchronously; the wait ends when the failure toast appears.
        MainLooperWait.until("the lookup", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the screen stays on SelectNumberFragment.
        assertTrue(topUp.getSupportFragmentManager().findFragmentById(R.id.transfer_fragment_placeholder)
                instanceof SelectNumberFragment);
    }
}
