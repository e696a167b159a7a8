/*
 * Plays both phones in one process: an outgoing event is built with what it carries, its SIP body
 * from getSipFormatedBody goes to the listener the PJSIP manager uses for incoming pagers as if
 * sent by PEER, and the row that listener stores in the events provider is read back by conf id
 * and direction 1. The first test checks every attachment kind and a location keeps its fields and
 * gets its subtype; the second that a reply keeps the message it quotes for each kind; the third
 * that local attachment ids asked for back to back differ.
 */
package unique.packagename.events.data;

import android.content.ContentValues;
import android.net.Uri;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.features.MediaHost;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The message bodies of attachments and locations as one phone sends them over SIP and another
 * reads them back through its SIP listener into its events provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentEventDataTest {

    /**
     * Used both as the recipient of the outgoing events and as the sender in the incoming pager,
     * so sending and receiving share one number.
     */
    private static final String PEER = "48600100200";

    private SipFormattedUri mPeer;
    /**
     * The app's own incoming-message listener, reached by reflection so bodies go through the code
     * live SIP traffic takes.
     */
    private PJSIPWrapper.PJSIPListener mListener;

    @Before
    public void setUp() throws Exception {
        // The manager gets the app context before its listener is created and called.
        PJSIPManager.setContext(RuntimeEnvironment.getApplication());
        // The listener class is a private nested one; its no-argument constructor is opened with
        // setAccessible before newInstance.
        Constructor<?> constructor = Class.forName("unique.packagename.service.pjsip.PJSIPManager$PJSIPListenerImpl")
                .getDeclaredConstructor();
        constructor.setAccessible(true);
        mListener = (PJSIPWrapper.PJSIPListener) constructor.newInstance();
        mPeer = new SipUri(PEER).buildFormattedUri();
    }

    @Test
    public void attachmentBodiesReadBackAsTheEventsTheyWereMadeFrom() throws Exception {
        // The second argument of each receive is the subtype the row must get: image 2, video 3,
        // audio 4, file 6 and location 1.
        ImageAttachmentEventData image = ImageAttachmentEventData.newOutgoingAttachment(mPeer, "/sdcard/DCIM/2024010112000000.jpg");
        image.setAttSourceId("RIDimage00001");
        // The caption holds an apostrophe and a newline, so it must survive the body's encoding as
        // it is.
        image.setData("data5", "Ania's cat\non the sofa");
        ContentValues row = receive(image, 2);
        assertEquals("RIDimage00001", row.getAsString("data1"));
        assertEquals("Ania's cat\non the sofa", row.getAsString("data5"));

        AudioAttachmentEventData audio = AudioAttachmentEventData.newOutgoingAttachment(mPeer, "/sdcard/rec/2024010112000001.wav");
        audio.setAttSourceId("RIDaudio00001");
        // An int stored here comes back through ContentValues as the string "4321".
        audio.setData("data4", 4321);
        row = receive(audio, 4);
        assertEquals("RIDaudio00001", row.getAsString("data1"));
        assertEquals("4321", row.getAsString("data4"));

        VideoAttachmentEventData video = VideoAttachmentEventData.newOutgoingAttachment(mPeer, "/sdcard/DCIM/2024010112000002.mp4");
        video.setAttSourceId("RIDvideo00001");
        video.setData("data4", 12000);
        video.setData("data5", "holiday");
        row = receive(video, 3);
        assertEquals("RIDvideo00001", row.getAsString("data1"));
        assertEquals("12000", row.getAsString("data4"));
        assertEquals("holiday", row.getAsString("data5"));

        // Each field lands in its own column: extension in data3, file name in data5, content type
        // in data6 and size in size.
        StorageUtils.FileMetadata metadata = new StorageUtils.FileMetadata();
        metadata.uri = Uri.parse("content://downloads/7");
        metadata.filename = "Umowa najmu.pdf";
        metadata.extension = ".pdf";
        metadata.contentType = "application/pdf";
        metadata.size = 123456;
        FileEventData file = FileEventData.newOutgoingFile(mPeer, metadata);
        file.setAttSourceId("RIDfile000001");
        row = receive(file, 6);
        assertEquals("RIDfile000001", row.getAsString("data1"));
        assertEquals(".pdf", row.getAsString("data3"));
        assertEquals("Umowa najmu.pdf", row.getAsString("data5"));
        assertEquals("application/pdf", row.getAsString("data6"));
        assertEquals("123456", row.getAsString("size"));

        // The mark's first coordinate is read back from data1 and the second from data2, its label
        // from data4.
        List<VippieMark> marks = Collections.singletonList(new VippieMark(21.0122, 52.2297, "Spotkanie przy kolumnie"));
        // Of the remaining arguments, the float lands in data3, the url in data6, the place name
        // in data5 and the address in data7.
        String body = GeolocationManager.buildLocationMessage(
                GeolocationManager.createLocationInJsonFormat(marks, 15f, "http://zamek.example", "Zamek Królewski", "plac Zamkowy 4"));
        row = receive(LocationEventData.newOutgoingMessage(mPeer, body), 1);
        assertEquals("52.2297", row.getAsString("data2"));
        assertEquals("21.0122", row.getAsString("data1"));
        // Compared as a float so that "15" and "15.0" both match.
        assertEquals(15f, Float.parseFloat(row.getAsString("data3")), 0f);
        assertEquals("Spotkanie przy kolumnie", row.getAsString("data4"));
        assertEquals("Zamek Królewski", row.getAsString("data5"));
        assertEquals("http://zamek.example", row.getAsString("data6"));
        assertEquals("plac Zamkowy 4", row.getAsString("data7"));
    }

    @Test
    public void aReplyKeepsTheMessageItQuotesWhateverItCarries() throws Exception {
        // The quoted message is stored first, as incoming, under conf id "quoted1", the value each
        // reply's quote must contain.
        EventData quoted = new MessageEventData();
        quoted.setNumber(PEER);
        quoted.setType(3);
        quoted.setTimestamp(System.currentTimeMillis() - 60000);
        quoted.setDirection(1);
        quoted.setConfId("quoted1");
        quoted.setData("data1", "Where are you?");
        quoted.saveAndFinishProcessing(RuntimeEnvironment.getApplication());

        ImageAttachmentEventData image = ImageAttachmentEventData.newOutgoingAttachment(mPeer, "/sdcard/DCIM/2024010112000000.jpg");
        image.setAttSourceId("RIDimage00002");
        VideoAttachmentEventData video = VideoAttachmentEventData.newOutgoingAttachment(mPeer, "/sdcard/DCIM/2024010112000002.mp4");
        video.setAttSourceId("RIDvideo00002");
        // An empty label and null url, name and address, so the quote has to come through even on
        // the barest location.
        List<VippieMark> marks = Collections.singletonList(new VippieMark(21.0, 52.0, ""));
        LocationEventData location = LocationEventData.newOutgoingMessage(mPeer, GeolocationManager.buildLocationMessage(
                GeolocationManager.createLocationInJsonFormat(marks, 14f, null, null, null)));

        for (EventData reply : new EventData[]{image, video, location}) {
            reply.setEventDataReplay(quoted);
            // Each reply's own subtype is the expected one, so only the quote is under test here.
            ContentValues row = receive(reply, reply.getSubtype());
            assertTrue(reply.getClass().getSimpleName() + " lost its quote: " + row.getAsString("data_replay"),
                    row.getAsString("data_replay").contains("\"confId\":\"quoted1\""));
        }
    }

    @Test
    public void localAttachmentIdsAskedForTogetherNameDifferentFiles() {
        // Two ids asked for in immediate succession must still differ.
        String first = EventData.generateLocalAttId();
        assertNotEquals(first, EventData.generateLocalAttId());
    }

    // ------------------------------------------------------------------

    /** The row the peer's phone stores for what this one sends. */
    private ContentValues receive(EventData sent, int subtype) {
        // The From header carries a display name and PEER; the last argument is null.
        mListener.onPager("\"Peer\" <sip:" + PEER + "@sip.test>", "sip:me@sip.test", sent.getSipFormatedBody(), null);
        // The receiver keeps the sender's conf id, so the incoming row is found by it with
        // direction 1.
        List<ContentValues> rows = MediaHost.rows(EventsContract.Message.CONTENT_URI, "conf_id=? AND direction=1",
                sent.getConfId());
        // Exactly one row: a lost body or one stored twice both fail, with the body shown in the
        // message.
        assertEquals(sent.getSipFormatedBody(), 1, rows.size());
        assertEquals(String.valueOf(subtype), rows.get(0).getAsString("subtype"));
        return rows.get(0);
    }
}
