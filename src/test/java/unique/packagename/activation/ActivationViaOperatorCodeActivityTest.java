/*
 * Robolectric test that starts the operator-code activation screen, types a code into its field,
 * taps the help control, and checks that the latest dialog shows the operator-code hint string.
 */
package unique.packagename.activation;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivationViaOperatorCodeActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void operatorCodeIsTypedAndItsHintExplained() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be found by id.
        ActivationViaOperatorCodeActivity activity = Robolectric.buildActivity(ActivationViaOperatorCodeActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.activation_code);
        code.setText("OP1234");
        assertEquals("OP1234", code.getText().toString());

        activity.findViewById(R.id.activation_help_code).performClick();
        // getLatestDialog returns the most recently shown dialog, so the cast relies on the help
        // click having opened a support AlertDialog.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.registration_dialog_operator_code_hint),
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
    }
}
