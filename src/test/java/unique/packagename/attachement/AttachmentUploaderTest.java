/*
 * Robolectric tests of picture attachments in chats, run against a local web API server started by
 * WebApiAccounts. setUp signs up two accounts. Each test signs one in through MediaHost, queues a
 * picture with outgoingPicture, runs EventsService once with processEvents, and reads the results
 * from the message rows through event and row. The receiving side runs on the same device:
 * otherPhone empties the attachments folder, useAccount switches credentials, and listener()
 * delivers the sender's message body as an incoming pager message. tearDown stops SIP and the
 * server so each test starts fresh.
 */
package unique.packagename.attachement;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import unique.packagename.MainLooperWait;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.MediaHost;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.util.StorageUtils;
import webapi.WebApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pictures sent in a chat: the sender's events service uploads them to the web API stand-in through
 * the resumable protocol, the receiver's downloads them when the message arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploaderTest {

    private Application app;
    /**
     * Each account array holds the login at index 0 and the password at index 1, the order
     * signedIn and useAccount take them in.
     */
    private String[] ada;
    private String[] bob;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WebApiAccounts.startServer();
        ada = WebApiAccounts.signUp(app, "PL", "48", "600300401");
        bob = WebApiAccounts.signUp(app, "PL", "48", "600300402");
        PJSIPManager.setContext(app);
    }

    @After
    public void tearDown() throws Exception {
        MediaHost.stopSip();
        WebApiServer.stop();
    }

    @Test
    public void pictureIsUploadedInChunksAndTheFriendDownloadsIt() throws Exception {
        MediaHost.signedIn(ada[0], ada[1]);
        // 700 KiB of seeded random bytes, large enough that the upload runs over more than one
        // chunk. The fixed seeds make every run send identical content, so byte-for-byte
        // comparisons are meaningful.
        byte[] picture = bytes(700 * 1024, 1);
        byte[] thumbnail = bytes(3000, 2);
        ImageAttachmentEventData sent = outgoingPicture(bob[0], picture, thumbnail);
        // Read before processing because the check below expects the upload to remove this
        // temporary file.
        String tempPath = sent.getTempOrigPath();

        processEvents();
        EventData uploaded = event(sent.getId());
        // data1 holds the attachment id the server assigned. The failure message dumps the whole
        // row to show why it is missing.
        String id = uploaded.getData("data1");
        assertTrue("no attachment id: " + row(sent.getId()), id != null && id.length() > 3);
        assertFalse(new File(tempPath).exists());
        // The sent copy must now sit at the event's final path with exactly the original bytes.
        assertArrayEquals(picture, Files.readAllBytes(new File(((ImageAttachmentEventData) uploaded).getOrigPath()).toPath()));

        // bob's phone gets the message, fetches the thumbnail at once and the picture when he opens it
        otherPhone();
        WebApiAccounts.useAccount(bob[0], bob[1]);
        // Passes the sender's own formatted body as an incoming message, so the receiver parses
        // exactly what the upload produced.
        listener().onPager("<sip:" + ada[0] + "@sip.test>", "sip:" + bob[0] + "@sip.test", uploaded.getSipFormatedBody(), null);
        // incoming fails unless exactly one received row carries this attachment id.
        ImageAttachmentEventData received = incoming(id);
        processEvents();
        final long receivedId = received.getId();
        // Re-reads the row because processing updated it; the object read before holds stale
        // paths.
        received = (ImageAttachmentEventData) event(receivedId);
        assertArrayEquals(thumbnail, Files.readAllBytes(new File(received.getThumpPath()).toPath()));

        // The first run fetched only the thumbnail; the full picture is downloaded only after this
        // flag is set and the event is queued again.
        received.setDownloadFullContent(true);
        received.saveForProcessing(app);
        processEvents();
        received = (ImageAttachmentEventData) event(receivedId);
        assertArrayEquals(picture, Files.readAllBytes(new File(received.getOrigPath()).toPath()));
        // received media go to the public pictures folder, where the phone's gallery finds them
        assertTrue(received.hasFlag(1));
        assertTrue(received.getOrigPath().startsWith(StorageUtils.getPublicMediaDirectory()));
        // ShadowMediaScannerConnection records every path it was asked to scan, which shows that
        // the gallery was told about the file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(received.getOrigPath()));
    }

    @Test
    public void picturesOfAChatWhoseMediaAreNotSavedStayHidden() throws Exception {
        MediaHost.signedIn(ada[0], ada[1]);
        byte[] picture = bytes(2000, 7);
        ImageAttachmentEventData sent = outgoingPicture(bob[0], picture, bytes(100, 8));
        processEvents();
        EventData uploaded = event(sent.getId());

        otherPhone();
        WebApiAccounts.useAccount(bob[0], bob[1]);
        // The receiver's policy for the sender's login turns off saving incoming media before the
        // message arrives. The checks below then expect no flag 1 and a path in the private
        // attachments folder, with the bytes intact.
        Policy policy = new PoliciesRepository().fetch(ada[0], Policy.TYPE_SIP_LOGIN);
        policy.setSaveIncomingMedia(false);
        policy.save();
        listener().onPager("<sip:" + ada[0] + "@sip.test>", "sip:" + bob[0] + "@sip.test", uploaded.getSipFormatedBody(), null);
        ImageAttachmentEventData received = incoming(uploaded.getData("data1"));
        received.setDownloadFullContent(true);
        received.saveForProcessing(app);
        processEvents();
        received = (ImageAttachmentEventData) event(received.getId());
        assertFalse(received.hasFlag(1));
        assertTrue(received.getOrigPath().startsWith(StorageUtils.getFolder("attachments/")));
        assertArrayEquals(picture, Files.readAllBytes(new File(received.getOrigPath()).toPath()));
    }

    @Test
    public void forwardedPictureIsSharedWithTheNewRecipientWithoutUploadingItAgain() throws Exception {
        String[] cid = WebApiAccounts.signUp(app, "PL", "48", "600300403");
        MediaHost.signedIn(ada[0], ada[1]);
        ImageAttachmentEventData sent = outgoingPicture(bob[0], bytes(5000, 3), bytes(500, 4));
        processEvents();
        ImageAttachmentEventData uploaded = (ImageAttachmentEventData) event(sent.getId());

        // The forwarded clone is processed like any event. The third account then downloads with
        // the original attachment source id, which works only if that id was shared with it rather
        // than replaced by a new upload.
        EventData forwarded = uploaded.cloneDataToForward(cid[0], "Cid", 3);
        forwarded.saveForProcessing(app);
        processEvents();

        WebApiAccounts.useAccount(cid[0], cid[1]);
        File copy = new File(app.getCacheDir(), "forwarded.jpg");
        AttachmentDownloader.Result result = new AttachmentDownloader(app, AttachmentDownloader.Type.ORIG, copy.getPath(),
                uploaded.getAttachmentSourceId(), null).runInSyncMode();
        // Status 200 and all 5000 bytes show that the third account was given access to the
        // existing attachment.
        assertEquals(200, (int) result.statusCode);
        assertEquals(5000, copy.length());
    }

    @Test
    public void downloadThatCannotBeStoredIsNotReportedAsDone() throws Exception {
        MediaHost.signedIn(ada[0], ada[1]);
        ImageAttachmentEventData sent = outgoingPicture(bob[0], bytes(5000, 9), bytes(500, 10));
        processEvents();
        ImageAttachmentEventData uploaded = (ImageAttachmentEventData) event(sent.getId());

        WebApiAccounts.useAccount(bob[0], bob[1]);
        // The parent folder does not exist, so storing the downloaded file has to fail.
        File target = new File(app.getCacheDir(), "no-such-folder/picture.jpg");
        AttachmentDownloader.Result result = new AttachmentDownloader(app, AttachmentDownloader.Type.ORIG, target.getPath(),
                uploaded.getAttachmentSourceId(), null).runInSyncMode();
        // The status is -1 even though the server served the file, so a storage failure overrides
        // the HTTP result, and no partial file is left behind.
        assertEquals(-1, (int) result.statusCode);
        assertFalse(target.exists());
    }

    @Test
    public void uploadRefusedByTheServerIsKeptForRetryWithTheServersCode() throws Exception {
        // Signs in with a wrong password so the server refuses the upload.
        MediaHost.signedIn(ada[0], "wrong-password");
        ImageAttachmentEventData sent = outgoingPicture(bob[0], bytes(5000, 5), bytes(500, 6));

        processEvents();
        ContentValues row = row(sent.getId());
        // The server's refusal code is stored in error, dirty stays above 1, the temporary file is
        // kept for the next attempt, and no attachment id is recorded.
        assertEquals("401", row.getAsString("error"));
        assertTrue(row.getAsInteger("dirty") > 1);
        assertTrue(new File(sent.getTempOrigPath()).exists());
        assertEquals(null, row.getAsString("data1"));
    }

    @Test
    public void messageNamingAMissingAttachmentEndsWithNotFound() throws Exception {
        MediaHost.signedIn(bob[0], bob[1]);
        // Builds a message that names an attachment id the server never stored, so the receiver's
        // fetch cannot succeed.
        ImageAttachmentEventData gone = ImageAttachmentEventData.newOutgoingAttachment(
                new SipUri(bob[0]).buildFormattedUri(), "/sdcard/DCIM/2024010112000000.jpg");
        gone.setAttSourceId("NoSuchAttachment01");

        listener().onPager("<sip:" + ada[0] + "@sip.test>", "sip:" + bob[0] + "@sip.test", gone.getSipFormatedBody(), null);
        ImageAttachmentEventData received = incoming("NoSuchAttachment01");
        processEvents();
        ContentValues row = row(received.getId());
        // The server's 404 is recorded, dirty drops to 0 so the event is not retried, and no
        // thumbnail file is written.
        assertEquals("404", row.getAsString("error"));
        assertEquals("0", row.getAsString("dirty"));
        assertFalse(new File(received.getThumpPath()).exists());
    }

    // ------------------------------------------------------------------

    /** A picture picked for the chat, queued as the preview screen queues it. */
    private ImageAttachmentEventData outgoingPicture(String to, byte[] picture, byte[] thumbnail) throws IOException {
        String name = EventData.generateLocalAttId();
        ImageAttachmentEventData data = ImageAttachmentEventData.newOutgoingAttachment(new SipUri(to).buildFormattedUri(),
                "file:///sdcard/attachments/" + name + ".jpg");
        // The bytes go to the temporary paths the event data names before saveForProcessing queues
        // it, because processing reads the files from there.
        write(data.getTempOrigPath(), picture);
        write(data.getTempThumbPath(), thumbnail);
        data.setType(3);
        data.saveForProcessing(app);
        return data;
    }

    /** The receiving phone's storage, which holds none of the sender's files. */
    private static void otherPhone() {
        // Deletes every file the sender's run left, so any file found afterwards can only come
        // from the receiver's download.
        for (File file : new File(StorageUtils.getFolder("attachments/")).listFiles()) {
            assertTrue(file.delete());
        }
    }

    /**
     * One run of the events service over the queued events, as it runs after each change. Once a received message
     * has started the service, the run goes on the service's own thread and is waited for there: a run that a change
     * started on it would otherwise download the same picture beside this one.
     */
    private void processEvents() throws Exception {
        Method process = EventsService.class.getDeclaredMethod("processEvent", android.content.Context.class);
        process.setAccessible(true);
        // The handler is a private static field. It stays null until the service has started, and
        // in that case the run happens inline on the test thread.
        Field serviceHandler = EventsService.class.getDeclaredField("mServiceHandler");
        serviceHandler.setAccessible(true);
        Handler service = (Handler) serviceHandler.get(null);
        // done holds TRUE or the thrown exception; null means the run has not finished yet.
        AtomicReference<Object> done = new AtomicReference<>();
        Runnable run = () -> {
            try {
                process.invoke(null, app);
                done.set(Boolean.TRUE);
            } catch (Exception e) {
                done.set(e);
            }
        };
        // Handler.post returns false when its looper is quitting, and the run then falls back to
        // this thread.
        if (service == null || !service.post(run)) {
            run.run();
        }
        // Waits while pumping the main looper, since a posted run completes on the service's
        // thread.
        MainLooperWait.until("the events service's run", () -> done.get() != null);
        if (done.get() instanceof Exception) {
            // Exceptions arrive wrapped in InvocationTargetException from Method.invoke, and are
            // rethrown as they are.
            throw (Exception) done.get();
        }
    }

    private static PJSIPWrapper.PJSIPListener listener() throws Exception {
        // Instantiates the private nested listener class through reflection, so the tests can call
        // onPager the way the SIP stack would for an incoming message.
        Constructor<?> constructor = Class.forName("unique.packagename.service.pjsip.PJSIPManager$PJSIPListenerImpl")
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        return (PJSIPWrapper.PJSIPListener) constructor.newInstance();
    }

    private ImageAttachmentEventData incoming(String attachmentId) {
        // Looks up message rows by direction and attachment id.
        List<ContentValues> rows = MediaHost.rows(EventsContract.Message.CONTENT_URI, "direction=1 AND data1=?", attachmentId);
        assertEquals(1, rows.size());
        return (ImageAttachmentEventData) event(rows.get(0).getAsLong("_id"));
    }

    private EventData event(long id) {
        Cursor cursor = app.getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                "_id=?", new String[]{Long.toString(id)}, null);
        try {
            assertTrue(cursor.moveToFirst());
            // Every row is read as ImageAttachmentEventData whatever its type, which holds here
            // because each row these tests create is a picture.
            return new ImageAttachmentEventData(cursor);
        } finally {
            cursor.close();
        }
    }

    private ContentValues row(long id) {
        return MediaHost.rows(EventsContract.Message.CONTENT_URI, "_id=?", Long.toString(id)).get(0);
    }

    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        // The same seed always yields the same bytes, so a test can regenerate or compare content
        // deterministically.
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void write(String path, byte[] data) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
