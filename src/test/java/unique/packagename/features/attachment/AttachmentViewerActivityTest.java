/*
 * Opens the picture viewer on one received picture. It checks that the viewer pages among that
 * chat's pictures, starts on the tapped one and shows the sender's name as its title. It also
 * checks that the picture is marked for a full download and that the download's progress is shown.
 * received stores picture events with a thumbnail file, row reads a stored event back, and
 * currentPage finds the page on screen.
 */
package unique.packagename.features.attachment;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvatra.sip.SipUri;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.attachement.ProgressStateChange;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.features.MediaHost;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachmentViewerActivityTest {

    private static final String PEER = "48600100200";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaHost.signedIn("48600000001", "secret");
    }

    @Test
    public void tappedPictureOpensAmongTheChatsPicturesAndIsFetchedInFull() throws Exception {
        // Three pictures arrive from PEER at increasing times and one from another number, which
        // belongs to a different chat. The tapped picture is the second from PEER.
        received(PEER, "RIDviewer0001", 1000);
        ImageAttachmentEventData tapped = received(PEER, "RIDviewer0002", 2000);
        received(PEER, "RIDviewer0003", 3000);
        received("48600999888", "RIDviewer0004", 4000);

        Intent intent = new Intent(app, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intent, tapped);
        AttachmentViewerActivity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.attachment_viewer_pager);
        // The pager's adapter is set only after the pictures load, so the test waits for it.
        MainLooperWait.until("pictures", () -> pager.getAdapter() != null);

        assertEquals(15, pager.getAdapter().getCount());
        assertEquals(3 * 2 + 1, pager.getCurrentItem());
        // "Ola" is the display name in every uri that received builds.
        assertEquals("Ola", viewer.getSupportActionBar().getTitle());

        // the picture on screen is only a thumbnail: the events service is asked for all of it
        ContentValues row = row(tapped.getId());
        // Both columns changing shows that the viewer's request for the full file reached the
        // stored event.
        assertEquals("true", row.getAsString("data7"));
        assertTrue(row.getAsInteger("dirty") > 0);

        // progress of the download shows on the page until it completes
        ImageAttachmentEventData loading = new ImageAttachmentEventData(tapped);
        // 150 KiB of 300 KiB have arrived, so the download is halfway and the progress view must
        // be visible.
        EventBus.getDefault().post(Progress.newInstance(Progress.AttachmentSizeType.FULL, loading, 150 * 1024, 300 * 1024));
        ShadowLooper.idleMainLooper();
        View current = currentPage(pager);
        assertEquals(View.VISIBLE, current.findViewById(R.id.progress).getVisibility());
        // A state change carrying the full 300 KiB ends the download, and the progress view must
        // be hidden.
        EventBus.getDefault().post(ProgressStateChange.newInstance(Progress.AttachmentSizeType.FULL, loading, 300 * 1024));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, currentPage(pager).findViewById(R.id.progress).getVisibility());
    }

    // ------------------------------------------------------------------

    private ImageAttachmentEventData received(String number, String id, long age) throws IOException {
        // Each timestamp is now minus 100000 ms plus age, so a larger age means a newer picture,
        // and all of them lie in the past.
        ImageAttachmentEventData data = new ImageAttachmentEventData(new SipUri(number, "Ola").buildFormattedUri(),
                System.currentTimeMillis() - 100000 + age, 1, "");
        data.setAttSourceId(id);
        data.setType(3);
        data.setState(2);
        // After saving, three bytes are written at the event's thumbnail path, so a thumbnail file
        // exists for the viewer.
        data.saveAndFinishProcessing(app);
        try (FileOutputStream out = new FileOutputStream(data.getThumpPath())) {
            out.write(new byte[]{1, 2, 3});
        }
        return data;
    }

    private ContentValues row(long id) {
        List<ContentValues> rows = MediaHost.rows(EventsContract.Message.CONTENT_URI, "_id=?", Long.toString(id));
        // get(0) throws if no row has this id.
        return rows.get(0);
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) child.getLayoutParams();
            // The page on screen is the non-decor child whose left edge equals the pager's scroll
            // position.
            if (!params.isDecor && child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page on screen");
    }
}
