/*
 * Drives the picture attachment flow from a chat. Pictures are added through PhoneMediaStore and
 * handed to the chat as a picker result. The chat starts MultiAttachmentsActivity, which the test
 * then builds from that intent. In the preview, the test adds a picture, writes a caption per page
 * and sends, then reads the queued picture rows back from the events provider. setUp must run
 * first: it grants storage permissions and installs PhoneMediaStore before any picture is added.
 * Asynchronous steps are awaited with MainLooperWait or by idling the main looper.
 */
package unique.packagename.features.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.MediaHost;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.gallery.PhoneMediaStore;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiAttachmentsActivityTest {

    /**
     * One address serves both to open the chat and to select the queued rows in queuedPictures.
     */
    private static final String PEER = "48600100200";

    private Application app;
    private File mDcim;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any picture is written or read, since the pictures live in external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Must come before the first addPicture call in each test.
        PhoneMediaStore.install();
        mDcim = app.getExternalFilesDir("DCIM");
    }

    @Test
    public void picturesPreviewedWithCaptionsAreQueuedForTheChat() throws Exception {
        // The 1600x1200 landscape picture is the one whose copy and thumbnail are checked after
        // sending.
        Uri sea = PhoneMediaStore.addPicture(mDcim, "Camera", 1600, 1200, Color.BLUE);
        Uri forest = PhoneMediaStore.addPicture(mDcim, "Camera", 320, 240, Color.GREEN);
        Uri city = PhoneMediaStore.addPicture(mDcim, "Camera", 200, 100, Color.GRAY);

        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        Intent pick = MediaHost.pickAttachment(chat, MediaHost.GALLERY);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked(sea, forest));
        // Runs the chat's handling of the result, which is what starts the preview activity.
        ShadowLooper.idleMainLooper();
        Intent previewIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MultiAttachmentsActivity.class.getName(), previewIntent.getComponent().getClassName());

        MultiAttachmentsActivity preview = Robolectric.buildActivity(MultiAttachmentsActivity.class, previewIntent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.multi_attachments_pager);
        // Pages are loaded asynchronously after setup, so the count is awaited rather than read at
        // once.
        MainLooperWait.until("two pages", () -> pager.getAdapter().getCount() == 2);

        // the "+" tile after the thumbnails asks the picker for as many more as still fit
        RecyclerView thumbs = (RecyclerView) preview.findViewById(R.id.multi_attachments_thumbs);
        // Two thumbnails plus the "+" tile.
        assertEquals(3, thumbs.getAdapter().getItemCount());
        // The holder helper first lays out the recycler, because before layout there is no view
        // holder to click.
        holder(thumbs, 2).itemView.findViewById(R.id.image).performClick();
        Intent more = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), more.getComponent().getClassName());
        // With two pictures already chosen, 7 more means the preview takes nine at most in all.
        assertEquals(7, more.getIntExtra("max_items", -1));
        shadowOf(preview).receiveResult(more, Activity.RESULT_OK, picked(city));
        MainLooperWait.until("three pages", () -> pager.getAdapter().getCount() == 3);

        EditText caption = (EditText) preview.findViewById(R.id.multi_attachments_caption);
        // The caption belongs to the current page. "Morze" is written on page 0 and "Miasto" on
        // page 2, and going back to page 0 must bring "Morze" back. Page 1 never gets a caption.
        caption.setText("Morze");
        pager.setCurrentItem(2);
        caption.setText("Miasto");
        pager.setCurrentItem(0);
        assertEquals("Morze", caption.getText().toString());
        preview.findViewById(R.id.multi_attachments_send).performClick();
        // Sending finishes the preview asynchronously, so the finish is awaited before the result
        // code is read.
        MainLooperWait.until("preview closed", preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Rows come in _id order, which must match the picking order: sea, forest, city.
        List<ImageAttachmentEventData> queued = queuedPictures();
        assertEquals(3, queued.size());
        assertEquals("Morze", queued.get(0).getCaption());
        assertTrue(TextUtils.isEmpty(queued.get(1).getCaption()));
        assertEquals("Miasto", queued.get(2).getCaption());
        ImageAttachmentEventData first = queued.get(0);
        assertEquals(0, first.getState());
        assertTrue(first.getDirty() > 0);
        // The stored original must be a byte-for-byte copy of IMG_1.jpg, the file written for the
        // first picture added.
        assertArrayEquals(Files.readAllBytes(new File(mDcim, "IMG_1.jpg").toPath()),
                Files.readAllBytes(new File(first.getTempOrigPath()).toPath()));
        byte[] jpeg = Files.readAllBytes(new File(first.getTempThumbPath()).toPath());
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(thumbnail);
        // Scaled down from 1600x1200, the thumbnail must be narrower than 1600 and still wider
        // than tall. The message shows the actual size on failure.
        assertTrue(thumbnail.getWidth() + "x" + thumbnail.getHeight(), thumbnail.getWidth() < 1600 && thumbnail.getWidth() > thumbnail.getHeight());

        // Handing the preview's result back to the chat must leave the message field visible.
        MediaHost.deliverResult(chat, previewIntent, preview);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.edt_message_content).getVisibility());
    }

    @Test
    public void pickedFileThatIsGoneIsLeftOut() throws Exception {
        Uri sea = PhoneMediaStore.addPicture(mDcim, "Camera", 320, 240, Color.BLUE);
        // A URI for a file that is never written.
        Uri gone = Uri.fromFile(new File(mDcim, "IMG_gone.jpg"));

        MessagesFragmentActivity chat = MediaHost.openChat(PEER);
        Intent pick = MediaHost.pickAttachment(chat, MediaHost.GALLERY);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked(sea, gone));
        ShadowLooper.idleMainLooper();
        Intent previewIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        MultiAttachmentsActivity preview = Robolectric.buildActivity(MultiAttachmentsActivity.class, previewIntent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.multi_attachments_pager);
        MainLooperWait.until("the pages", () -> pager.getAdapter().getCount() > 0);
        // Only the one picture that exists becomes a page.
        assertEquals(1, pager.getAdapter().getCount());
    }

    // ------------------------------------------------------------------

    private static Intent picked(Uri... uris) {
        // Builds the picker result as the chat reads it: an ArrayList of URIs under "multi_uris".
        return new Intent().putParcelableArrayListExtra("multi_uris", new ArrayList<>(Arrays.asList(uris)));
    }

    private List<ImageAttachmentEventData> queuedPictures() {
        List<ImageAttachmentEventData> queued = new ArrayList<>();
        // Rows for the peer with subtype 2 are the ones read back as picture attachments.
        Cursor cursor = app.getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                "number=? AND subtype=2", new String[]{PEER}, "_id");
        while (cursor.moveToNext()) {
            queued.add(new ImageAttachmentEventData(cursor));
        }
        cursor.close();
        return queued;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView recycler, int position) {
        // A RecyclerView creates view holders only once it is measured and laid out, so an exact
        // 1080x400 pass is forced first.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 400);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out.
        assertNotNull("no cell " + position, holder);
        return holder;
    }
}
