/*
 * Copies a video and then a picture through MultiAttachmentModel and builds the matching outgoing
 * event from each copy. Each event's temporary original path and thumbnail path must equal the
 * model's. PhoneMediaStore supplies the phone's media store and the video's content uri.
 */
package unique.packagename.features.attachment;

import android.app.Application;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.PhoneMediaStore;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Where a picked picture or video is copied and its thumbnail written, which must be where the
 * queued event looks for them when the events service uploads it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiAttachmentModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesAndThumbnailsAreNamedAsTheEventsExpectThem() throws Exception {
        PhoneMediaStore.install();
        File dcim = app.getExternalFilesDir("DCIM");
        String attachments = StorageUtils.getFolder("attachments/");
        // Eight bytes shaped like the start of an MP4 file, enough to compare the copy byte for
        // byte.
        byte[] clip = new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'};

        MultiAttachmentModel video = new MultiAttachmentModel(app, PhoneMediaStore.addVideo(dcim, "Camera", clip));
        assertEquals(3, video.getType());
        assertArrayEquals(clip, Files.readAllBytes(new File(video.getFullPath().getPath()).toPath()));
        // The copy's name without ".mp4" is the stem that the copy and its thumbnail,
        // "thumb_<stem>.jpg", must share in the attachments folder.
        String name = new File(video.getFullPath().getPath()).getName().replace(".mp4", "");
        assertEquals(attachments + name + ".mp4", video.getFullPath().getPath());
        assertEquals(attachments + "thumb_" + name + ".jpg", video.getThumbPath().getPath());
        // The event is built from the copy's path alone, so it must derive the same thumbnail path
        // and the mp4 content type from that path.
        VideoAttachmentEventData videoEvent = VideoAttachmentEventData.newOutgoingAttachment(
                new SipUri("48600100200").buildFormattedUri(), video.getFullPath().getPath());
        assertEquals(video.getFullPath().getPath(), videoEvent.getTempOrigPath());
        assertEquals(video.getThumbPath().getPath(), videoEvent.getTempThumbPath());
        assertEquals("video/mp4", videoEvent.getAttachmentContentType());

        // A plain file uri for a name with spaces and no extension, unlike the media store uri the
        // video came from.
        Uri camera = Uri.fromFile(new File(dcim, "IMG 2024 Zakopane"));
        Files.write(new File(dcim, "IMG 2024 Zakopane").toPath(), clip);
        MultiAttachmentModel picture = new MultiAttachmentModel(app, camera);
        assertEquals(2, picture.getType());
        ImageAttachmentEventData pictureEvent = ImageAttachmentEventData.newOutgoingAttachment(
                new SipUri("48600100200").buildFormattedUri(), FileUtils.fixImagePath(picture.getFullPath().getPath()));
        assertEquals(picture.getFullPath().getPath(), pictureEvent.getTempOrigPath());
        assertEquals(picture.getThumbPath().getPath(), pictureEvent.getTempThumbPath());
    }
}
