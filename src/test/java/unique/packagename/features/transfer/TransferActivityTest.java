package unique.packagename.features.transfer;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.MainLooperWait;
import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertFalse(transfer.findViewById(R.id.transfer_send_btn).isEnabled());
        transfer.findViewById(R.id.transfer_select_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(transfer).getNextStartedActivityForResult();
        assertEquals(ContactPickerForTransfer.class.getName(), pick.intent.getComponent().getClassName());
    }

    @Test
    public void topUpNeedsANumberAndReportsAFailedLookup() throws Exception {
        MobileTopUpActivity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        topUp.findViewById(R.id.sel_num_proceed).performClick();
        assertEquals(topUp.getString(R.string.sel_num_empty), ShadowToast.getTextOfLatestToast());

        topUp.findViewById(R.id.sel_num_contacts).performClick();
        assertEquals(ContactPickerActivity.class.getName(),
                shadowOf(topUp).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((EditText) topUp.findViewById(R.id.sel_num_number)).setText("+48 600 100 200");
        topUp.findViewById(R.id.sel_num_proceed).performClick();
        String failed = topUp.getString(R.string.transfer_failed);
        MainLooperWait.until("the lookup", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(topUp.getSupportFragmentManager().findFragmentById(R.id.transfer_fragment_placeholder)
                instanceof SelectNumberFragment);
    }
}
