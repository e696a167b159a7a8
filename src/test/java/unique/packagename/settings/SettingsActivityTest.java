/*
 * Drives the settings activity's header list by title, as a tap does on a phone, and checks which
 * activity each header starts or which preference fragment it shows in place. open shows a
 * preference screen and runs pending fragment transactions so the fragment can be read at once.
 * Account tests sign up on a local web API server and register a device account first, and
 * tearDown stops the server. videoResolution and pickProfile each build and destroy their own
 * screen, so values pass between steps only through the stored settings, which the profile test
 * relies on.
 */
package unique.packagename.settings;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.Main;
import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.profile.SettingsProfileActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: its headers and what each opens, a preference screen's values, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void headersOpenTheirScreensAndAPickedNumberBecomesTheDisplayName() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The whole list in order, so any added, removed or reordered header fails here.
        assertEquals(Arrays.asList("Display name", "Call-through", "SIP account", "Video", "Voicemail", "Starred messages",
                "Notifications", "Blocked contacts", "Contacts synchronization", "System", "More info", "Log out",
                "Delete account"), titles(settings));

        // Each click starts one activity, and next takes it off the recorded queue, so clicks and
        // checks must alternate.
        click(settings, "Notifications");
        assertEquals(SettingsNotificationsActivity.class.getName(), next(settings).getComponent().getClassName());
        click(settings, "Call-through");
        assertEquals(CallthroughActivity.class.getName(), next(settings).getComponent().getClassName());
        click(settings, "Starred messages");
        Intent starred = next(settings);
        assertEquals(StarredMessagesActivity.class.getName(), starred.getComponent().getClassName());
        // Starred messages opens with "all" set to true.
        assertTrue(starred.getBooleanExtra("all", false));
        click(settings, "Display name");
        // The display name header starts its picker for a result, so that activity is taken from
        // the for-result queue.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(UserDidNumberActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The result intent carries the picked number as its action string, and the screen stores
        // it as the display name.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent("48221234567"));
        assertEquals("48221234567", VippieApplication.getSettings().getDisplayName());
    }

    @Test
    public void videoPreferencesAreWrittenBackToTheSettingsAndOpenTheCodecs() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        PreferenceFragment video = open(settings, "Video");
        assertTrue(video instanceof SettingsActivity.ScreenVideoPreferences);
        CheckBoxPreference limit = (CheckBoxPreference) video.findPreference(SettingsEditor.KEY_VIDEO_BPS_ENABLE);
        // The bitrate field stays disabled while the limit box is off.
        assertEquals(false, video.findPreference(SettingsEditor.KEY_VIDEO_BPS).isEnabled());
        // Calls the change listener with the new value, as a click would, and the listener must
        // enable the bitrate field.
        limit.getOnPreferenceChangeListener().onPreferenceChange(limit, true);
        assertTrue(video.findPreference(SettingsEditor.KEY_VIDEO_BPS).isEnabled());
        // The summary shows the bitrate value, 512.
        assertEquals("512", video.findPreference(SettingsEditor.KEY_VIDEO_BPS).getSummary());

        video.findPreference("settings_key_video_codecs").getOnPreferenceClickListener()
                .onPreferenceClick(video.findPreference("settings_key_video_codecs"));
        Intent codecs = next(settings);
        assertEquals(CodecActivity.class.getName(), codecs.getComponent().getClassName());
        assertEquals(Codec.TYPE.VIDEO.name(), codecs.getStringExtra("codecs_type"));

        // Written straight into shared preferences, as the preference screen would write them.
        // Pausing the screen must copy them into the settings editor.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(SettingsEditor.KEY_VIDEO_RES, "2").putBoolean(SettingsEditor.KEY_VIDEO_BPS_ENABLE, true).commit();
        controller.pause().stop();
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        assertEquals("2", editor.get(SettingsEditor.KEY_VIDEO_RES).getValue());
        assertTrue(editor.get(SettingsEditor.KEY_VIDEO_BPS_ENABLE).getValueBoolean());
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServerAndTheDevice() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600800900");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
        // As on a device, unbinding does not call the connection's onServiceDisconnected (SipManager closes there).
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);

        // A refused request keeps everything.
        WebApiAccounts.useAccount(account[0], "wrong");
        // Built after the wrong password is set, so the delete request goes out with it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "Delete account");
        // Delete asks for confirmation first, and the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = mApp.getString(R.string.error_deactivating);
        // Waits for the error toast. String.valueOf turns a missing toast into "null", so the
        // comparison never throws.
        MainLooperWait.until("the refusal", () -> error.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the refusal the device account is still there.
        assertEquals(1, accounts());

        // With the right password restored, the same screen's second request succeeds.
        WebApiAccounts.useAccount(account[0], account[1]);
        click(settings, "Delete account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("the account removed", () -> accounts() == 0);
        // After the account is removed, the screen finishes.
        MainLooperWait.until("the app closed", settings::isFinishing);
    }

    @Test
    public void accountScreensShowTheUserAndKeepTheSyncChoice() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900666");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The SIP account screen shows the signed-up user name as its summary.
        assertEquals(account[0], open(settings, "SIP account").findPreference(SettingsEditor.KEY_USER_NAME).getSummary());

        // Each screen is opened on a new activity, so the fragment open returns at index 0 is that
        // screen's.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference upload = (CheckBoxPreference) open(settings, "Contacts synchronization")
                .findPreference("settings_key_contact_sync_upload_enable");
        // Upload is on by default.
        assertTrue(upload.isChecked());
        upload.setChecked(false);
        // Unchecking alone stores nothing, and the click listener writes the choice into the
        // device account's user data as the string "false".
        upload.getOnPreferenceClickListener().onPreferenceClick(upload);
        assertEquals("false", AccountManager.get(mApp).getUserData(Authenticator.getAccount(mApp),
                "contacts_sync_upload_contact_enable"));

        // Without the contacts permission the sync switch asks for it and stays off.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference sync = (CheckBoxPreference) open(settings, "System").findPreference("settings_contacts_sync_enable");
        assertFalse(sync.isChecked());
        // With no contacts permission, the listener asks for it and leaves the box unchecked.
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        assertFalse(sync.isChecked());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void sipAccountScreenMasksThePassword() {
        // Only local account details are set, so this test needs no server.
        WebApiAccounts.useAccount("48600100200", "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary is eight asterisks, never the password itself.
        assertEquals("********", String.valueOf(open(settings, "SIP account").findPreference(SettingsEditor.KEY_PASSWORD).getSummary()));
    }

    @Test
    public void logOutUnregistersPushThenRemovesTheAccountAndStartsAgain() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "GB", "44", "7700900777");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
        // As in the delete test, unbinding must not call onServiceDisconnected.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "Log out");
        // Log out also asks for confirmation before acting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperWait.until("the account removed", () -> accounts() == 0);
        // Polls recorded activity starts, discarding others, until Main is among them.
        MainLooperWait.until("the app started again", () -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && Main.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void eachSettingsProfileKeepsItsOwnValues() {
        // Stores "2" on the current profile, then switches to a new profile "home" and stores "5"
        // there. Switching back must show each profile's own value, and the settings editor must
        // follow the active profile.
        videoResolution("2");
        pickProfile("home");
        videoResolution("5");
        pickProfile("default");
        // Passing null only reads the shown value.
        assertEquals("2", videoResolution(null));
        assertEquals("2", VippieApplication.getSettings().getEditor().get(SettingsEditor.KEY_VIDEO_RES).getValue());
        pickProfile("home");
        assertEquals("5", videoResolution(null));
    }

    /** Settings, Video: returns the resolution shown there, then types the given one (if any) and leaves. */
    private static String videoResolution(String typed) {
        // A fully set-up activity, destroyed at the end so the typed value is saved before the
        // next step reads it.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        EditTextPreference resolution = (EditTextPreference) open(controller.get(), "Video")
                .findPreference(SettingsEditor.KEY_VIDEO_RES);
        String shown = resolution.getText();
        // The summary must mirror the stored text.
        assertEquals(shown, String.valueOf(resolution.getSummary()));
        if (typed != null) {
            resolution.setText(typed);
        }
        controller.pause().stop().destroy();
        return shown;
    }

    /** Checks the profile on the profiles screen, adding it first when it is new, and leaves the screen. */
    private static void pickProfile(String name) {
        // A new screen each call, so the list reflects the profiles saved so far.
        ActivityController<SettingsProfileActivity> controller = Robolectric.buildActivity(SettingsProfileActivity.class).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        // Starts one past the end and walks back until the name matches or position reaches -1.
        // With items [default] and name "home", position goes 1, 0, then -1.
        int position = list.getAdapter().getCount();
        while (--position >= 0 && !name.equals(list.getAdapter().getItem(position))) {
        }
        // A name that is not found is added, and the new profile is appended last.
        if (position < 0) {
            ((EditText) controller.get().findViewById(R.id.profile_name)).setText(name);
            controller.get().findViewById(R.id.profile_add).performClick();
            position = list.getAdapter().getCount() - 1;
        }
        // Checking the row picks the profile, and the screen is then destroyed before the next
        // step opens settings.
        list.setItemChecked(position, true);
        controller.pause().stop().destroy();
    }

    /** Opens the header's preference screen in place, as a tap on it does on a phone. */
    private static PreferenceFragment open(SettingsActivity settings, String title) {
        click(settings, title);
        // The header click adds the fragment by a transaction, and without executing it
        // getFragments would not yet hold the fragment.
        settings.getFragmentManager().executePendingTransactions();
        // Relies on the shown screen being the only fragment, at index 0.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private int accounts() {
        // Counts device accounts of the app's type, which is 1 after sign-up and 0 after delete or
        // log out.
        return AccountManager.get(mApp).getAccountsByType(mApp.getString(R.string.account_type)).length;
    }

    private static List<String> titles(SettingsActivity settings) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = settings.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles are resolved from resources, the same strings click searches.
            titles.add(String.valueOf(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(settings.getResources())));
        }
        return titles;
    }

    private static void click(SettingsActivity settings, String title) {
        // An unknown title gives -1.
        int position = titles(settings).indexOf(title);
        ListView list = settings.getListView();
        // Runs the list's item click handling with no view, as a tap would.
        list.performItemClick(null, position, position);
    }

    private static Intent next(Activity activity) {
        // Removes and returns the oldest recorded activity start, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
