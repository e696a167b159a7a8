package unique.packagename.tabs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: the hello (version) check against the web API stand-in and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VippieApplication.setHelloCheck(false);
        WebApiAccounts.useAccount("48600100200", "secret");
        Authenticator.registerAppAccount(mApp, "48600100200", "secret", "secret");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void currentVersionGoesStraightToTheChosenTab() throws Exception {
        serverWithVersions("1.0", "1.0");
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(mApp, TabsFragmentActivity.Tabs.TAB_MESSAGES)).setup().get();
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, tabs.getTabsContainer().getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(mApp.getString(R.string.calls_log_title), pager.getAdapter().getPageTitle(2).toString());

        MainLooperWait.until("the hello check", VippieApplication::wasHelloChecked);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void currentVersionRegistersOnTheSipServerAfterTheHelloCheck() throws Exception {
        serverWithVersions("1.0", "1.0");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(SettingsEditor.KEY_SIP_SERVER, "sip.test");
        editor.setSetting(SettingsEditor.KEY_PUSH_NOTIFICATIONS, false);
        editor.commit();
        Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.newInstance(mApp)).setup();

        MainLooperWait.until("the registration", () -> VippieApplication.getSipManager().isRegistered());
        assertTrue(VippieApplication.wasHelloChecked());
    }

    @Test
    public void versionBelowTheMinimumMustBeUpdated() throws Exception {
        serverWithVersions("1.0", "1.0");
        appVersion("0.9");
        Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.newInstance(mApp)).setup();
        AlertDialog dialog = awaitDialog();
        assertEquals(mApp.getString(R.string.hello_title_obligatory), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\nnotes"));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(mApp.getString(R.string.hello_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + mApp.getPackageName(), market.getDataString());
    }

    @Test
    public void versionsAreComparedPartByPartAsNumbers() throws Exception {
        // 1.9 is above the minimum 1.2 and below the current 1.10: an update is offered
        serverWithVersions("1.2", "1.10");
        appVersion("1.9");
        Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.newInstance(mApp)).setup();
        AlertDialog dialog = awaitDialog();
        assertEquals(mApp.getString(R.string.hello_title_optional), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.hello_do_not_update), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void contactsAllowedBeforeTheFirstSyncRestartTheAppForIt() throws Exception {
        serverWithVersions("1.0", "1.0");
        shadowOf(mApp).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(mApp)).setup().get();
        Intent launcher = shadowOf(mApp).getNextStartedActivity();
        assertEquals(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()).getComponent(),
                launcher.getComponent());
        assertTrue(tabs.isFinishing());
    }

    /** Starts the stand-in with its data file, the versions replaced. */
    private static void serverWithVersions(String minimum, String current) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/webapi/data.json")), StandardCharsets.UTF_8)
                .replaceFirst("\"versions\": \\{[^}]*\\}",
                        "\"versions\": {\"mv\": \"" + minimum + "\", \"cv\": \"" + current + "\", \"rn\": \"notes\"}");
        File file = File.createTempFile("webapi", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        System.setProperty("webapi.data", file.getPath());
        try {
            WebApiAccounts.startServer();
        } finally {
            System.clearProperty("webapi.data");
        }
    }

    private void appVersion(String versionName) {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = versionName;
    }

    private static AlertDialog awaitDialog() throws Exception {
        MainLooperWait.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
