package unique.packagename.util;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The send-logs screen: both fields are needed, and the sender's address is offered the next time. */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorInputActivityTest {

    @Test
    public void bothFieldsAreNeededAndTheAddressIsRemembered() {
        LogCollectorInputActivity input = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.email)).setText("ada@example.com");
        input.findViewById(R.id.send_btn).performClick();
        assertEquals(input.getString(R.string.log_input_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        ((EditText) input.findViewById(R.id.description)).setText("No ringing on incoming calls");
        input.findViewById(R.id.send_btn).performClick();
        assertTrue(input.isFinishing());

        LogCollectorInputActivity again = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        assertEquals("ada@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
    }
}
