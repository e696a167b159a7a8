/*
 * Runs the call-through screen through its lifecycle and checks that the enable checkbox gates the
 * access number field. It also checks that both values are saved when the screen goes away and
 * shown again by a new instance. It then places a call from another activity: without the phone
 * permission only a permission request is made, and once the permission is granted an ACTION_CALL
 * intent dials through the access number.
 */
package unique.packagename.settings;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call-through: the mode and access number kept by its screen, and the GSM call it places. */
@RunWith(RobolectricTestRunner.class)
public class CallthroughActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void accessNumberIsKeptAndCallsGoThroughIt() {
        ActivityController<CallthroughActivity> controller = Robolectric.buildActivity(CallthroughActivity.class).setup();
        CallthroughActivity screen = controller.get();
        CheckBox enabled = screen.findViewById(R.id.callthru_enabled);
        EditText number = screen.findViewById(R.id.callthru_access_number);
        // Call-through starts off, with the number field disabled until the box is checked.
        assertFalse(enabled.isChecked());
        assertFalse(number.isEnabled());
        enabled.setChecked(true);
        assertTrue(number.isEnabled());
        // The surrounding spaces must be trimmed on save, while the inner space is kept.
        number.setText(" 0800 555 ");
        // Values are saved on the way down, so the setting is checked only after the full
        // lifecycle.
        controller.pause().stop().destroy();
        assertTrue(VippieApplication.getSettings().isCallThruEnabled());

        CallthroughActivity again = Robolectric.buildActivity(CallthroughActivity.class).setup().get();
        assertEquals("0800 555", ((EditText) again.findViewById(R.id.callthru_access_number)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.callthru_enabled)).isChecked());

        // Not set up, because it is needed only as the context that requests the permission and
        // starts the call.
        TabsFragmentActivity caller = Robolectric.buildActivity(TabsFragmentActivity.class).get();
        SipFormattedUri callee = new SipFormattedUri(new SipUri("+48600100200", true), true);
        // The first attempt, with no phone permission yet, must only ask for it.
        CallthroughActivity.makeCallChosenTypeFromSettings(caller, callee, null);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(caller).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        CallthroughActivity.makeCallChosenTypeFromSettings(caller, callee, null);
        Intent call = shadowOf(caller).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dials the saved access number, a comma pause, then the callee with "+" written as "00",
        // then "#": "0800 555" and +48600100200 give "0800 555,0048600100200#".
        assertEquals("0800 555,0048600100200#", call.getData().getSchemeSpecificPart());
    }
}
