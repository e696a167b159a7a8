/*
 * Uses native graphics, so real JPEG bytes are encoded and decoded. The test writes a group photo
 * into the avatars folder and two contact photos into the phone book. It opens each badge, clicks
 * its avatar to start ImageViewer, and saves the picture from the menu. assertSaved lists the
 * public media directory before and after saving; when no name is expected, it finds the one new
 * file. It checks that this file matches the source bytes exactly and that the viewer stays open.
 */
package unique.packagename.features.views;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.MediaHost;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A badge's photo shown full screen, and saved to the gallery from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void badgePhotosShownFullScreenAreSavedToTheGallery() throws Exception {
        // Signs in before any group or contact data is written.
        MediaHost.signedIn("48600000001", "secret");
        byte[] picture = jpeg(Color.MAGENTA);
        // a group's photo, as the group's photo change downloads it
        GroupEntityImpl.getInstance().saveGroup(app, "77", GroupChatThreadData.newInstance("77", "Team", new ConcurrentHashMap<>()));
        // The group photo is stored under the group's id in the avatars folder.
        Files.write(new File(StorageUtils.getFolder("avatars/") + "77.jpg").toPath(), picture);
        Activity group = Robolectric.buildActivity(GroupChatBadgeFragmentActivity.class,
                GroupChatBadgeFragmentActivity.newInstance(app, "77")).setup().get();
        ImageViewer viewer = openPhoto(group);
        ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
        MainLooperWait.until("picture", () -> image.getDrawable() != null);
        // 300 is the width of the bitmap jpeg() encodes.
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        assertSaved(viewer, "77.jpg", picture);

        // contacts' photos from the phone book: each is saved under a name of its own
        PhoneBookProvider.install();
        List<String> saved = new ArrayList<>();
        // Two contacts with different colours, so the two saved files have different bytes.
        for (int color : new int[] {Color.CYAN, Color.YELLOW}) {
            // saved grows by one each pass, so the numbers end in 0 and then 1.
            String number = "44770090045" + saved.size();
            long contact = PhoneBookProvider.addContact("Bob " + saved.size(), "+" + number);
            byte[] photo = jpeg(color);
            PhoneBookProvider.addPhoto(contact, photo);
            Activity badge = Robolectric.buildActivity(ContactBadgeFragmentActivity.class, ContactBadgeFragmentActivity.newInstance(app,
                    new SipUri(number).buildFormattedUri(), ContactsDAOProvider.getProvider().fetchByContactId(contact))).setup().get();
            // No expected name here, so assertSaved takes the file that appeared.
            saved.add(assertSaved(openPhoto(badge), null, photo));
        }
        // Both names end in .jpg, and each came from a separate new file.
        assertTrue(saved.toString(), saved.get(0).endsWith(".jpg") && saved.get(1).endsWith(".jpg"));
    }

    private ImageViewer openPhoto(Activity badge) {
        badge.findViewById(R.id.details_dialog_avatar).performClick();
        // The avatar click starts the viewer; its intent is replayed to build the viewer.
        Intent intent = shadowOf(badge).getNextStartedActivity();
        return Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
    }

    /** Saves the shown picture and checks the file it was saved as (by the given name, or the one new file); returns its name. */
    private static String assertSaved(ImageViewer viewer, String name, byte[] picture) throws Exception {
        File directory = new File(StorageUtils.getPublicMediaDirectory());
        List<String> before = Arrays.asList(directory.list());
        shadowOf(viewer).clickMenuItem(R.id.viewer_menu_save);
        for (String file : directory.list()) {
            // A given name is kept; otherwise the file missing from the earlier listing is used,
            // and if several are new the last one listed wins.
            name = name == null && !before.contains(file) ? file : name;
        }
        // The saved file must be byte-identical to the source picture, not re-encoded.
        assertArrayEquals(picture, Files.readAllBytes(new File(directory, name).toPath()));
        assertEquals(viewer.getString(R.string.viewer_save_confirmation), ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
        return name;
    }

    private static byte[] jpeg(int color) {
        // A 300 by 200 bitmap filled with one colour and compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
