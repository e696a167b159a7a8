/*
 * Tests the dialpad screen, DialerFragmentActivity. Before each test a GB account is signed up and
 * made current on the local web API server, billing is switched to the server, and GB/44 is stored
 * as the user's country before the activity is built. Keys are driven by real touch events through
 * press(), longPress() and type(). Each of these idles the main looper, so the dialpad's posted
 * work runs before the next assertion. Started activities are read back in order from
 * Robolectric's application or activity shadows.
 */
package unique.packagename.dialer;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import unique.packagename.AndroidHost;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.MainLooperWait;
import unique.packagename.calling.CallHost;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialpad screen: number entry with its country, the typed number's rate or free call, the call key, emergency
 * numbers and the balance button.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

    /**
     * Each key sits at the index of its digit, and type() depends on this order to map a character
     * to its key.
     */
    private static final int[] DIGITS = {R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3,
            R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8,
            R.id.dialpad_btn_9};

    private final Application mApp = RuntimeEnvironment.getApplication();
    private DialerFragmentActivity mDialer;
    /**
     * Kept so that a later test can make this account current again, and so it can be checked as
     * the caller's login.
     */
    private String[] mAccount;

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        mAccount = WebApiAccounts.signUp(mApp, "GB", "44", "7700900321");
        WebApiAccounts.useAccount(mAccount[0], mAccount[1]);
        WebApiAccounts.useBillingOnServer();
        // Country code and ISO are committed before the activity is built, so the dialer starts
        // with GB.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_COUNTRY_CODE, "44");
        editor.setSetting(SettingsEditor.KEY_COUNTRY_ISO, "GB");
        editor.commit();
        mDialer = Robolectric.buildActivity(DialerFragmentActivity.class).setup().get();
        // Runs whatever the activity posted while being set up.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void typedNumberShowsItsCountryAnotherCountryRewritesItAndTheCallKeyCallsIt() throws Exception {
        // A long press on 0 enters the leading "+", which is checked below.
        longPress(R.id.dialpad_btn_0);
        type("442079460000");
        // The shown number may include formatting, so only its digits are compared.
        assertEquals("442079460000", number().replaceAll("[^0-9]", ""));
        assertTrue(number().startsWith("+"));
        Spinner countries = mDialer.findViewById(R.id.country_spinner);
        // The spinner follows the typed 44 to GB. The assertion message is the selected item
        // itself.
        assertTrue(String.valueOf(countries.getSelectedItem()), String.valueOf(countries.getSelectedItem()).contains("[GB]"));

        // If several entries contain "[PL]", the last one found is selected.
        for (int i = 0; i < countries.getCount(); i++) {
            if (String.valueOf(countries.getItemAtPosition(i)).contains("[PL]")) {
                countries.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper();
        // Choosing PL swaps the country code 44 for 48 and keeps the national part 2079460000.
        assertEquals("+48 2079460000", number());
        press(R.id.dialpad_btn_dialer_call);
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call is marked external, meaning it goes to a phone number rather than to an app
        // login.
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, false));
        // The number is passed as plain digits, without the "+" or spaces.
        assertEquals("482079460000", call.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // Placing the call stores its number as the last dialpad number, which an empty call key
        // recalls later.
        assertEquals("482079460000", VippieApplication.getSettings().getLastNumberFromDialpad().replaceAll("[^0-9]", ""));
    }

    @Test
    public void emergencyNumberGoesToThePhonesDialerAndTheEmptyCallKeyRecallsTheLastNumber() throws Exception {
        type("112");
        press(R.id.dialpad_btn_dialer_call);
        Intent dial = shadowOf(mApp).getNextStartedActivity();
        // An emergency number goes to the phone's own dialer as a tel: URI, not to CallActivity.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getData().toString());

        // Three backspaces clear the three digits.
        for (int i = 0; i < 3; i++) {
            press(R.id.dialpad_btn_bckspace);
        }
        assertEquals("", number());
        // With the field empty, the call key refills the last number instead of calling.
        press(R.id.dialpad_btn_dialer_call);
        assertEquals("112", number().trim());
    }

    @Test
    public void balanceButtonShowsTheBalanceAndOpensTheAccount() throws Exception {
        final TextView balance = mDialer.findViewById(R.id.dialpad_btn_balance);
        // The balance is fetched from the server. The test waits for the label prefix, then checks
        // that a number follows it.
        MainLooperWait.until("balance", () -> balance.getText().toString().startsWith("Account state:\n"));
        assertTrue(balance.getText().toString(), balance.getText().toString().matches("Account state:\n.*\\d.*"));

        balance.performClick();
        assertEquals(AccountFragmentActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withCallThroughTheCallKeyDialsTheAccessNumberOnceThePhonePermissionIsGranted() throws Exception {
        AndroidSettings settings = VippieApplication.getSettings();
        // Call-through is enabled with an access number, so the call key dials through the phone
        // rather than the app.
        settings.setCallThruEnabled(true);
        settings.getEditor().setSetting(SettingsEditor.KEY_CALL_THRU_NUMBER, "0800123");
        settings.getEditor().commit();
        longPress(R.id.dialpad_btn_0);
        type("442079460000");
        press(R.id.dialpad_btn_dialer_call);
        // CALL_PHONE is not granted, so the call key first asks for it, and Robolectric records
        // the request as a started activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mApp).getNextStartedActivity().getAction());
        // The grant below must carry this same request code for the dialer to resume the call.
        assertEquals(777, shadowOf(mDialer).getLastRequestedPermission().requestCode);

        mDialer.onRequestPermissionsResult(777, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial string is the access number, a comma pause, then the number with 00 in place of
        // "+", ending in "#". For example, +442079460000 becomes 0800123,00442079460000#.
        assertEquals("0800123,00442079460000#", call.getData().getSchemeSpecificPart());

        // without an access number the call goes through the app
        settings.getEditor().setSetting(SettingsEditor.KEY_CALL_THRU_NUMBER, "");
        settings.getEditor().commit();
        // With the access number empty, the same call key now starts CallActivity.
        press(R.id.dialpad_btn_dialer_call);
        assertEquals(CallActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedNumberOfANonUserShowsItsRateOnceTypingPauses() throws Exception {
        longPress(R.id.dialpad_btn_0);
        type("48600123456");
        TextView rate = mDialer.findViewById(R.id.dialpad_checkrate);
        // Right after typing, nothing is shown, because the rate check waits for a pause in
        // typing.
        assertEquals("", rate.getText().toString());

        // Moves the clock forward by CHECK_RATE_SCHEDULE_TIME, so the scheduled check fires.
        ShadowLooper.idleMainLooper(Dialpad.CHECK_RATE_SCHEDULE_TIME, TimeUnit.MILLISECONDS);
        MainLooperWait.until("rate", () -> rate.getText().toString().endsWith(" - Poland"));
        // The text is the rate, the rate suffix string, a dash and the country name.
        assertEquals("0.020 " + mApp.getString(R.string.dialpad_rate_suffix) + " - Poland", rate.getText().toString());
        assertTrue(rate.isShown());
    }

    @Test
    public void appUsersTypedOrRecalledNumberShowsFreeAndTheDialogsFreeCallCallsTheirLogin() throws Exception {
        // A second account in PL is signed up, and the first is made current again to place the
        // calls.
        String[] bob = WebApiAccounts.signUp(mApp, "PL", "48", "600100902");
        WebApiAccounts.useAccount(mAccount[0], mAccount[1]);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The SIP server is set and push notifications are turned off before registering.
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        editor.setSetting(SettingsEditor.KEY_PUSH_NOTIFICATIONS, false);
        editor.commit();
        // RECORD_AUDIO is granted up front, so the call starts without a permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any media the call plays reports 1000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        VippieApplication.setApplicationRunning(true);
        VippieApplication.register();
        // Calls can only be placed once the SIP manager is registered.
        MainLooperWait.until("registration", () -> VippieApplication.getSipManager().isRegistered());
        // CallHost plays the second account's side of the call. It is stopped in the finally
        // block, so it never outlives the test.
        CallHost sip = new CallHost();
        sip.bob = CallHost.account("Bob", bob[0]);
        try {
            // registered, an emergency number still goes to the phone's dialer without a lookup
            type("112");
            press(R.id.dialpad_btn_dialer_call);
            assertEquals(Intent.ACTION_DIAL, shadowOf(mApp).getNextStartedActivity().getAction());
            for (int i = 0; i < 3; i++) {
                press(R.id.dialpad_btn_bckspace);
            }

            longPress(R.id.dialpad_btn_0);
            type("48600100902");
            TextView rate = mDialer.findViewById(R.id.dialpad_checkrate);
            // Once the check fires, an app user's number shows the free label instead of a rate.
            ShadowLooper.idleMainLooper(Dialpad.CHECK_RATE_SCHEDULE_TIME, TimeUnit.MILLISECONDS);
            MainLooperWait.until("free", () -> rate.getText().toString().equals(mApp.getString(R.string.phone_type_free)));

            press(R.id.dialpad_btn_dialer_call);
            // For an app user the call key opens the call-mode dialog, and its free audio option
            // is tapped.
            Dialog dialog = ShadowDialog.getLatestDialog();
            AndroidHost.tap((ViewGroup) dialog.getWindow().getDecorView(), dialog.findViewById(R.id.callmode_dialog_freeaudio));
            assertFalse(dialog.isShowing());
            Intent call = sip.awaitStarted(CallActivity.class);
            // The free call goes to the second account's login, not to its phone number, and is
            // not external.
            assertEquals(bob[0], call.getStringExtra(CallActivity.EXTRA_CALL_USER));
            assertFalse(call.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, true));
            // Opens the call screen and waits until the second account sees a call from the first
            // login.
            CallHost.open(call);
            sip.awaitCallAtBob(mAccount[0]);

            // the free call forgets the answer: the recalled number is looked up again and Call waits for it
            longPress(R.id.dialpad_btn_bckspace);
            // The first press recalls the last number. The second asks for the call, which brings
            // up the dialog again while the lookup runs.
            press(R.id.dialpad_btn_dialer_call);
            press(R.id.dialpad_btn_dialer_call);
            assertTrue(dialog.isShowing());
            // the searching state shows for at least 2.5 s before the answer
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            // After the searching time has passed, the free option has to be shown in the
            // still-open dialog.
            View freeCall = dialog.findViewById(R.id.callmode_dialog_freeaudio);
            MainLooperWait.until("the call-mode dialog", () -> dialog.isShowing() && freeCall.isShown());
        } finally {
            sip.stop();
        }
    }

    // ------------------------------------------------------------------

    private String number() {
        // This is the shown text and may include formatting characters.
        return ((TextView) mDialer.findViewById(R.id.dialpad_number)).getText().toString();
    }

    private void type(String digits) {
        for (char digit : digits.toCharArray()) {
            // Only the characters 0 to 9 map to keys. Any other character would index outside
            // DIGITS.
            press(DIGITS[digit - '0']);
        }
    }

    private void press(int id) {
        View key = mDialer.findViewById(id);
        // Sends a down and an up 10 ms apart, then runs the posted work.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    private void longPress(int id) {
        View key = mDialer.findViewById(id);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The long click sits between a down and an up 800 ms later, then the looper is idled so
        // the long-press handling runs.
        key.performLongClick();
        key.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }
}
