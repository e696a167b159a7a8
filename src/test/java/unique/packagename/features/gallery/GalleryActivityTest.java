/*
 * Tests GalleryActivity for one chat. Events of several kinds are saved for the peer, plus one
 * image for another number and one plain message. The gallery is then opened for the peer. The
 * test checks that the media grid holds only the image, video and audio, and that the documents
 * and links pages hold one row each. Tapping a cell must open the viewer or the audio player with
 * the peer's number, and deleting the video through the action mode must mark its row deleted.
 * save, list, tap and field are the shared helpers.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.MediaHost;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.threads.EventsFragment;
import unique.packagename.util.StorageUtils;
import unique.packagename.widget.PolicyOptionsChatFragment;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * The chat under test; the last image saved belongs to a different number and must not be
     * listed.
     */
    private static final String PEER = "48600100200";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts 100 seconds in the past and moves 1 second forward per saved event, so events get
     * distinct timestamps in save order.
     */
    private long mTime = System.currentTimeMillis() - 100000;

    @Before
    public void setUp() {
        // Storage permissions are granted before anything is saved or listed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A local user is signed in before any event is saved.
        MediaHost.signedIn("48600000001", "secret");
    }

    @Test
    public void chatsMediaDocumentsAndLinksAreListedOpenedAndDeleted() throws Exception {
        SipFormattedUri peer = new SipUri(PEER).buildFormattedUri();
        save(ImageAttachmentEventData.newOutgoingAttachment(peer, "/sdcard/DCIM/2024010112000001.jpg"));
        save(VideoAttachmentEventData.newOutgoingAttachment(peer, "/sdcard/DCIM/2024010112000002.mp4"));
        save(AudioAttachmentEventData.newOutgoingAttachment(peer, "/sdcard/rec/2024010112000003.wav"));
        StorageUtils.FileMetadata pdf = new StorageUtils.FileMetadata();
        pdf.uri = Uri.parse("content://downloads/7");
        pdf.filename = "plan.pdf";
        pdf.extension = ".pdf";
        pdf.contentType = "application/pdf";
        pdf.size = 2048;
        save(FileEventData.newOutgoingFile(peer, pdf));
        save(LinkEventData.newOutgoingLink(peer, "http://example.com/menu"));
        save(MessageEventData.newOutgoingMessage(peer, "just text", null));
        // This image belongs to another number, so the grid counts 3 entries, not 4.
        save(ImageAttachmentEventData.newOutgoingAttachment(new SipUri("48600999888").buildFormattedUri(), "/sdcard/DCIM/2024010112000009.jpg"));

        Intent intent = new Intent(app, GalleryActivity.class);
        intent.putExtra("contactnumber", PEER);
        intent.putExtra("chattype", PolicyOptionsChatFragment.ChatType.FREE_CHAT);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // Lets the loads started in the activity's setup get going.
        ShadowLooper.idleMainLooper();

        GridView media = (GridView) gallery.findViewById(R.id.gridview);
        MainLooperWait.until("media", () -> media.getAdapter().getCount() == 3);
        // Page 1 is the first EventsFragment and page 2 the second; they hold the document and the
        // link.
        ListView documents = list(gallery, 1);
        ListView links = list(gallery, 2);
        MainLooperWait.until("documents and links", () -> documents.getAdapter().getCount() == 1 && links.getAdapter().getCount() == 1);

        // Cell 0 is the image; tapping it opens the attachment viewer with the peer's number.
        tap(media, 0);
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(AttachmentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(PEER, viewer.getStringExtra("attachment_viewer_number"));
        // Cell 2 is the audio; the player receives the event itself, and its subtype must be 4.
        tap(media, 2);
        Intent player = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryAudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(PEER, player.getStringExtra("number"));
        assertEquals(4, ((EventData) player.getParcelableExtra("data")).getSubtype());

        // drawing a cell queues the thumbnail its file lacks, saving the row as the cell has it: once the list has
        // the rows back as queued, no cell drawn again writes its row over the delete
        MainLooperWait.until("thumbnails queued", () -> {
            // Position 1 is the video; a dirty value above 0 means its thumbnail has been queued.
            Cursor video = (Cursor) media.getAdapter().getItem(1);
            return video.getInt(video.getColumnIndex("dirty")) > 0;
        });
        // long press selects the video; the action mode's delete removes it from the chat
        media.setItemChecked(1, true);
        // Checking an item in multi-choice modal mode starts the action mode. AbsListView keeps
        // the mode and the gallery's listener (inside its wrapper callback) in private fields, so
        // reflection pulls both out and the delete item is clicked directly.
        ActionMode mode = (ActionMode) field(AbsListView.class, media, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener listener = (AbsListView.MultiChoiceModeListener) field(
                field(AbsListView.class, media, "mMultiChoiceModeCallback").getClass(), field(AbsListView.class, media, "mMultiChoiceModeCallback"), "mWrapped");
        listener.onActionItemClicked(mode, new RoboMenuItem(R.id.media_gallery_delete));
        MainLooperWait.until("video deleted", () -> media.getAdapter().getCount() == 2);
        // Deletion is soft: the video row (subtype 3) stays in the table, marked deleted=1.
        assertEquals(1, MediaHost.rows(EventsContract.Message.CONTENT_URI, "number=? AND subtype=3 AND deleted=1", PEER).size());
    }

    // ------------------------------------------------------------------

    private void save(EventData data) {
        // Every event is saved with type 3 and the next timestamp in sequence.
        data.setType(3);
        // The increment comes first, so the first event gets mTime plus 1000.
        data.setTimestamp(mTime += 1000);
        data.saveAndFinishProcessing(app);
    }

    /**
     * Counts the EventsFragments in fragment manager order, starting from 1, and fails if fewer
     * than the requested page exist.
     */
    private static ListView list(GalleryActivity gallery, int page) {
        int found = 0;
        for (android.support.v4.app.Fragment fragment : gallery.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsFragment && ++found == page) {
                return (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static void tap(GridView grid, int position) {
        // Builds a fresh cell for the position, then clicks it with the cell's item id and runs
        // what the click posts, so any started activity is recorded.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Class<?> type, Object object, String name) throws Exception {
        // getDeclaredField only sees fields declared on that exact class, so the caller passes the
        // class that declares the field rather than the object's runtime class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
