/*
 * Checks the chat options on a group's info screen, each stored in that group's policy. setUp
 * starts a ChatHost, creates a group called "Options", opens its info activity and waits until the
 * options fragment has drawn its mute switch. Each test acts through the screen: the mute dialog,
 * the custom notifications screen or the wallpaper chooser and gallery result. Each then reads the
 * policy back from PoliciesRepository by group id to check what was stored. tearDown stops the
 * host after every test.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.wallpaper.WallpaperChooserBottomDialog;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.features.wallpaper.WallpaperGalleryFragment;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat options of a group (on its info screen): mute for a week, per-chat notifications and a wallpaper from the
 * bundled gallery, each kept in the chat's policy.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyOptionsGroupChatFragmentTest {

    private ChatHost host;
    private String group;
    private GroupChatInfoActivity info;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        group = host.createGroup("Options");
        info = Robolectric.buildActivity(GroupChatInfoActivity.class, GroupChatInfoActivity.newInstance(host.app, group))
                .setup().get();
        // The options are added after the activity starts, so the test waits for the mute switch
        // before any click.
        ChatHost.waitFor("options", () -> info.findViewById(R.id.contact_info_options_mute_switch) != null);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void muteForAWeekIsKeptAndShown() throws Exception {
        info.findViewById(R.id.contact_info_options_mute_switch).performClick();
        // Idling the main looper lets the dialog fragment's transaction commit so it can be found.
        shadowOf(Looper.getMainLooper()).idle();
        MuteDialogFragment mute = null;
        for (Fragment fragment : info.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PolicyOptionsGroupChatFragment) {
                // The mute dialog is a child of the options fragment, so it is looked up in that
                // fragment's child manager by tag.
                mute = (MuteDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("MUTE_DIALOG_TAG");
            }
        }
        assertNotNull(mute);
        AlertDialog dialog = (AlertDialog) mute.getDialog();
        ListView periods = dialog.findViewById(R.id.list_view);
        // Position 1 in the period list is the choice the test expects to give a one-week mute.
        periods.performItemClick(periods.getAdapter().getView(1, null, periods), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The choice is saved only after the positive button is pressed and the looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        Policy policy = new PoliciesRepository().fetch(group, Policy.TYPE_GROUP_ID);
        assertTrue(policy.isMuteEnabledAndValidate());
        long week = 7L * 24 * 3600 * 1000;
        // A week is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the mute end must fall within a minute
        // of now plus that.
        assertTrue(Math.abs(policy.getMuteDate().getTime() - System.currentTimeMillis() - week) < 60000);
        assertEquals(View.VISIBLE, info.findViewById(R.id.contact_info_options_mute_date).getVisibility());
    }

    @Test
    public void customNotificationsMakeTheGroupsOwnChannel() throws Exception {
        info.findViewById(R.id.contact_info_options_custom_notifacations).performClick();
        // The click only records an activity start, so the notifications screen is built by hand
        // from that intent.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(CustomNotificationsActivity.class.getName(), intent.getComponent().getClassName());
        CustomNotificationsActivity activity = Robolectric.buildActivity(CustomNotificationsActivity.class, intent)
                .setup().get();
        ListView preferences = activity.findViewById(android.R.id.list);
        // The first preference in the list turns on custom notifications for this chat.
        preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
        activity.finish();

        Policy policy = new PoliciesRepository().fetch(group, Policy.TYPE_GROUP_ID);
        assertTrue(policy.enableCustomNotification());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The policy keeps the id of the group's own notification channel, whose name is the group
        // name.
        NotificationChannel channel = manager.getNotificationChannel(policy.getmGroupNotificationId());
        assertNotNull(channel);
        assertEquals("Options", channel.getName().toString());
    }

    @Test
    public void wallpaperFromTheGalleryBecomesTheChatBackground() throws Exception {
        // The phone-state permission is granted before the wallpaper button is clicked.
        shadowOf(host.app).grantPermissions("android.permission.READ_PHONE_STATE");
        info.findViewById(R.id.contact_info_options_background_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) info.getSupportFragmentManager()
                .findFragmentByTag("WallpaperChooserBottomDialog");
        assertTrue(chooser instanceof WallpaperChooserBottomDialog);
        chooser.getDialog().findViewById(R.id.wallpaper_galery).performClick();
        // Choosing the gallery opens WallpaperGalleryActivity for a result.
        Intent gallery = shadowOf(info).getNextStartedActivity();
        assertEquals(WallpaperGalleryActivity.class.getName(), gallery.getComponent().getClassName());

        Uri picked = Uri.parse("file:///sdcard/wallpaper/wallpaper_2.png");
        // The gallery's answer is fed back as if the user had picked a wallpaper, with the uri
        // under KEY_RESULT_URI.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra(WallpaperGalleryFragment.KEY_RESULT_URI, picked));
        shadowOf(Looper.getMainLooper()).idle();

        Policy policy = new PoliciesRepository().fetch(group, Policy.TYPE_GROUP_ID);
        assertEquals(picked, policy.getBackgroundImageUri());
        // Once a wallpaper is chosen, the chooser dialog is dismissed.
        assertFalse(chooser.isAdded());
    }
}
