/*
 * Drives the contact details screen under Robolectric against a local web API server and an
 * in-process phone-book provider. Setup signs up two accounts, uploads a profile name for the
 * first, then makes the second the active account and registers it as the device's app account.
 * Each test therefore views the first account's person from the second account's side. Helpers
 * open the screen for a contact id and wait for its number rows, read the shown numbers, and tap a
 * control and check the call it starts. Tests cover calls from number rows, starring and editing a
 * phone-book contact, chatting, blocking, personal details, and choosing a chat wallpaper from the
 * gallery or the camera.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.camera.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.AndroidHost;
import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.AddContactActivityTest;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.features.wallpaper.WallpaperGalleryFragment;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details of a phone-book contact, and of one that uses the app. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Credentials of the first signed-up account; index 0 serves as the login and index 1 as the
     * password.
     */
    private String[] mBob;

    @Before
    public void setUp() throws Exception {
        // Installed before any account or contact is created, so every lookup the screen makes
        // goes to this provider.
        PhoneBookProvider.install();
        WebApiAccounts.startServer();
        mBob = WebApiAccounts.signUp(mApp, "GB", "44", "7700900457");
        String[] ada = WebApiAccounts.signUp(mApp, "PL", "48", "600300500");
        WebApiAccounts.useAccount(mBob[0], mBob[1]);
        // Uploaded while the first account is active, so these are the names its personal details
        // show later.
        AddContactActivityTest.uploadProfile("Bob", "Brown");
        WebApiAccounts.useAccount(ada[0], ada[1]);
        // The last useAccount call decides which account the screen acts for; it must follow the
        // profile upload.
        Authenticator.registerAppAccount(mApp, ada[0], ada[1], ada[1]);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so the next setUp starts from a fresh one.
        WebApiServer.stop();
    }

    static ContactInfoActivity open(long contactId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
        intent.putExtra(ContactInfoActivity.EXTRA_CONTACT_ID, contactId);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        // Number rows appear only after later looper work, so the helper waits for at least one
        // before returning.
        MainLooperWait.until("the numbers", () -> ((LinearListView) info.findViewById(R.id.contact_numbers_list)).getChildCount() > 0);
        return info;
    }

    /**
     * Returns the texts of the number rows in their shown order.
     */
    static List<String> numbers(ContactInfoActivity info) {
        List<String> numbers = new ArrayList<>();
        LinearListView list = info.findViewById(R.id.contact_numbers_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.contacts_info_numbers_number)).getText().toString());
        }
        return numbers;
    }

    /** Taps the control, shown in its number row, and checks the call it starts. */
    private static void tapStartsCall(ContactInfoActivity info, int control, String user, boolean external) {
        View view = info.findViewById(control);
        // Checks the row holding the control, since a control can be visible inside a hidden row.
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        AndroidHost.tap((ViewGroup) info.getWindow().getDecorView(), view);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(user, call.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(external, call.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, !external));
    }

    @Test
    public void appUserIsCalledFreeAndContactPaidFromTheirRows() throws Exception {
        // A contact linked as a buddy to the first account's login gets a free, non-external call
        // to that login.
        long bob = PhoneBookProvider.addContact("Bob B.", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, mBob[0], "+44 7700 900457");
        ContactInfoActivity info = open(bob);
        tapStartsCall(info, R.id.vippie_freecall, mBob[0], false);

        long carol = PhoneBookProvider.addContact("Carol White", "+48 500 600 700");
        // A contact with no buddy gets an external paid call to the number's digits, with the plus
        // sign and spaces removed.
        tapStartsCall(open(carol), R.id.contact_int_call, "48500600700", true);
    }

    @Test
    public void phoneBookContactIsShownStarredAndEdited() throws Exception {
        long carol = PhoneBookProvider.addContact("Carol White", "+48 500 600 700");
        ContactInfoActivity info = open(carol);
        assertEquals("Carol White", ((TextView) info.findViewById(R.id.name)).getText().toString());
        assertEquals(1, numbers(info).size());
        assertEquals("+48 500 600 700", numbers(info).get(0));

        info.findViewById(R.id.panel_contact_favorite).performClick();
        // The star is checked in the provider by counting the contact's row with starred = 1.
        assertEquals(1, PhoneBookProvider.count(ContactsContract.Contacts.CONTENT_URI, "_id = ? AND starred = 1",
                String.valueOf(carol)));

        info.findViewById(R.id.panel_contact_edit).performClick();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Editing hands off to the system contact editor on this contact's URI.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carol), edit.getData());
    }

    @Test
    public void appUserIsChattedBlockedAndDetailed() throws Exception {
        long bob = PhoneBookProvider.addContact("Bob B.", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, mBob[0], "+44 7700 900457");
        ContactInfoActivity info = open(bob);
        LinearListView list = info.findViewById(R.id.contact_numbers_list);
        View buddyRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the row whose free-call section is visible; if several match, the last one
            // wins.
            if (list.getChildAt(i).findViewById(R.id.vippie_free_row).getVisibility() == View.VISIBLE) {
                buddyRow = list.getChildAt(i);
            }
        }
        AndroidHost.tap((ViewGroup) info.getWindow().getDecorView(), buddyRow.findViewById(R.id.vippie_freesms));
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        com.jalvatra.contacts.Phone to = chat.getParcelableExtra("EXTRA_URI");
        assertEquals(mBob[0], to.getLogin());
        // The chat target carries the number in compact international form.
        assertEquals("+447700900457", to.getNumber());

        SwitchCompat block = info.findViewById(R.id.contact_info_block_contact_switch);
        block.performClick();
        // The block shows up as a Data row whose data3 holds the login between a fixed prefix and
        // suffix, written after the click, hence the wait.
        String label = "WhizXpress:" + mBob[0] + ":A";
        MainLooperWait.until("the block label", () -> PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", label) > 0);
        assertEquals(1, PhoneBookProvider.count(ContactsContract.Data.CONTENT_URI, "data3 = ?", label));
        // The block must also reach the server: its block list, fetched through BlockHttpAction,
        // must contain the login.
        HttpActionResponse list1 = HttpRequestTask.execute(mApp, new BlockHttpAction(false, null));
        assertTrue(String.valueOf(list1.getObj()), String.valueOf(list1.getObj()).contains(mBob[0]));

        info.findViewById(R.id.contact_info_options_personal_details).performClick();
        Intent details = shadowOf(info).getNextStartedActivity();
        // The details screen is built from the intent the info screen started, so it receives the
        // same extras.
        PersonalDetailsActivity personal = Robolectric.buildActivity(PersonalDetailsActivity.class, details).setup().get();
        TextView first = personal.findViewById(R.id.profile_first_name_val);
        // Profile names load asynchronously; the test waits for the first name before checking the
        // last.
        MainLooperWait.until("first name", () -> "Bob".equals(first.getText().toString()));
        assertEquals("Brown", ((TextView) personal.findViewById(R.id.profile_last_name_val)).getText().toString());
    }

    private ContactInfoActivity openBobsWallpaperChooser() throws Exception {
        long bob = PhoneBookProvider.addContact("Bob B.", "+44 7700 900457");
        PhoneBookProvider.addBuddy(bob, mBob[0], "+44 7700 900457");
        ContactInfoActivity info = open(bob);
        shadowOf(mApp).grantPermissions("android.permission.READ_PHONE_STATE");
        info.findViewById(R.id.contact_info_options_background_image_button).performClick();
        // The chooser dialog is shown only once the main looper runs, so it is idled before tests
        // look it up.
        ShadowLooper.idleMainLooper();
        return info;
    }

    private static View chooserButton(ContactInfoActivity info, int id) {
        // The chooser is found by its fragment tag, and its buttons live in the dialog's view
        // tree.
        DialogFragment chooser = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        return chooser.getDialog().findViewById(id);
    }

    @Test
    public void chatWallpaperOfAnAppUserIsPickedFromTheGallery() throws Exception {
        ContactInfoActivity info = openBobsWallpaperChooser();
        chooserButton(info, R.id.wallpaper_galery).performClick();
        Intent gallery = shadowOf(info).getNextStartedActivity();
        assertEquals(WallpaperGalleryActivity.class.getName(), gallery.getComponent().getClassName());

        Uri picked = Uri.parse("file:///sdcard/wallpaper/wallpaper_2.png");
        // Feeds back the gallery's result with the picked URI under KEY_RESULT_URI, as the gallery
        // screen would.
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra(WallpaperGalleryFragment.KEY_RESULT_URI, picked));
        ShadowLooper.idleMainLooper();
        // The wallpaper is stored as a policy keyed by the login with TYPE_SIP_LOGIN.
        assertEquals(picked, new PoliciesRepository().fetch(mBob[0], Policy.TYPE_SIP_LOGIN).getBackgroundImageUri());
    }

    @Test
    public void chatWallpaperFromTheCameraIsCroppedToThePortraitScreen() throws Exception {
        ContactInfoActivity info = openBobsWallpaperChooser();
        chooserButton(info, R.id.camera).performClick();
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An empty OK result from the camera is enough for the screen to start cropping.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());

        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Point screen = new Point();
        info.getWindowManager().getDefaultDisplay().getSize(screen);
        // The crop output is as wide as the screen and taller than it is wide; on a
        // 1080-pixel-wide screen, outputX is 1080 and outputY must exceed 1080.
        assertEquals(screen.x, crop.getIntExtra("outputX", 0));
        assertTrue(crop.getIntExtra("outputY", 0) > screen.x);
    }
}
