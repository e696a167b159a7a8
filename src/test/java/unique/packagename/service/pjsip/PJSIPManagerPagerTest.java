/*
 * Runs a chat host with the app signed in and a peer registered, has the peer send raw SIP MESSAGE
 * bodies, and waits for rows in the events provider to check how each body was parsed. Some bodies
 * are built through the app's own event classes via composed, so the wire format under test is the
 * one the app writes. Others are typed out by hand to pin exact formats and edge cases. received
 * and host.awaitEvent block until a row with the given conf_id exists, so assertions never race
 * the parser. Receipt and group-command tests save an outgoing row first and await its state after
 * each message.
 */
package unique.packagename.service.pjsip;

import android.content.ContentValues;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.groupchat.GcUri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Incoming SIP MESSAGE bodies (PJSIPManager's onPager): each kind of body the app's composers write is stored as its
 * kind of event, and receipts move only the matching sent message forward. No events service runs, so the rows stay
 * as parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class PJSIPManagerPagerTest {

    /**
     * Owns the app and the peer for one test, and is stopped in tearDown.
     */
    private ChatHost host;
    /**
     * The app's own user as a SIP URI; every composed event is addressed to it.
     */
    private SipUri me;

    @Before
    public void setUp() throws Exception {
        // The app is signed in first, then the peer registers, before any body is sent.
        host = new ChatHost().signIn();
        host.registerPeer();
        me = new SipUri(host.me);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** The body the app composes for an event it sends. */
    private static String composed(EventData event, String confId) {
        // The conf id is set before the body is built because it is written into the body, and
        // received looks the stored row up by it.
        event.setConfId(confId);
        return event.getSipFormatedBody();
    }

    private ContentValues received(String confId) throws Exception {
        // The predicate accepts any row, so only the existence of a row with that conf_id is
        // awaited; the label names the wait.
        return host.awaitEvent("event " + confId, row -> true, "conf_id=?", confId);
    }

    @Test
    public void bodiesAreStoredAsTheirKindOfEvent() throws Exception {
        // The embedded newline and tilde check that body text survives intact through the markup
        // around it.
        host.peerSends(composed(MessageEventData.newOutgoingMessage(me.buildFormattedUri(), "two\nlines ~ tilde", null), "t1"));
        MessageEventData reply = MessageEventData.newOutgoingMessage(me.buildFormattedUri(), "sure", null);
        // The reply quotes the first message by its conf id t1, and the stored data_replay must
        // carry that id.
        reply.setEventDataReplay(MessageEventData.newOutgoingMessage(me.buildFormattedUri(), "two\nlines ~ tilde", null)
                .setConfId("t1"));
        host.peerSends(composed(reply, "t2"));
        EventData link = LinkEventData.newOutgoingLink(me.buildFormattedUri(), "see www.example.com/a now");
        // The link quotes the reply, which itself quotes t1, so a two-deep reply chain is written.
        link.setEventDataReplay(reply);
        host.peerSends(composed(link, "t3"));
        host.peerSends(composed(ContactVCardEventData.newOutgoingVCard(me,
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carol White\r\nTEL:+48500600700\r\nEND:VCARD\r\n"), "t4"));
        // The location payload is one object with latitude, longitude and descriptive fields,
        // followed by an object holding the zoom, as buildLocationMessage takes it.
        JSONArray place = new JSONArray().put(new JSONObject().put("la", 52.25).put("lo", 21.01).put("d", "here")
                .put("n", "Pat").put("u", "").put("a", "Main St 1")).put(new JSONObject().put("z", 15));
        host.peerSends(composed(LocationEventData.newOutgoingMessage(me.buildFormattedUri(),
                GeolocationManager.buildLocationMessage(place)), "t5"));
        // An attachment body written by hand: the image row must take its rid, extension and
        // caption from the quoted fields.
        host.peerSends("~[ID:t6]~[ATT RID:'r77' type:'0' ext:'.jpg' or:'0' caption:'beach']");

        // Rows are read only after all sends, each awaited by its own conf id, so the order in
        // which they arrive does not matter.
        ContentValues text = received("t1");
        assertEquals("3 0 1 0 1", kind(text));
        assertEquals("two\nlines ~ tilde", text.getAsString("data1"));
        // The display name comes from the peer's identity, since no body carries one.
        assertEquals("Peer", text.getAsString("display_name"));
        ContentValues answer = received("t2");
        assertEquals("sure", answer.getAsString("data1"));
        assertTrue(answer.getAsString("data_replay"), answer.getAsString("data_replay").contains("\"t1\""));
        ContentValues linkRow = received("t3");
        assertEquals("3 7 1 0 1", kind(linkRow));
        assertEquals("see www.example.com/a now", linkRow.getAsString("data1"));
        // data2 holds just the detected link, while data1 keeps the whole text.
        assertEquals("www.example.com/a", linkRow.getAsString("data2"));
        assertTrue(linkRow.getAsString("data_replay"), linkRow.getAsString("data_replay").contains("\"t2\""));
        ContentValues card = received("t4");
        assertEquals("3 5 1 0 1", kind(card));
        assertTrue(card.getAsString("data1"), card.getAsString("data1").contains("FN:Carol White"));
        // The card's full name is pulled into data2, while data1 keeps the raw vCard.
        assertEquals("Carol White", card.getAsString("data2"));
        ContentValues location = received("t5");
        assertEquals("3 1 1 0 1", kind(location));
        // Joined into one string so one assertion checks latitude, longitude, zoom, name and
        // address, read from data2, data1, data3, data5 and data7 in that order.
        assertEquals("52.25 21.01 15 Pat Main St 1", location.getAsString("data2") + " " + location.getAsString("data1") + " "
                + location.getAsString("data3") + " " + location.getAsString("data5") + " " + location.getAsString("data7"));
        ContentValues image = received("t6");
        assertEquals("3 2 1 0 1", kind(image));
        assertEquals("r77 .jpg beach", image.getAsString("data1") + " " + image.getAsString("data3") + " "
                + image.getAsString("data5"));
    }

    @Test
    public void replyTextEndingInABraceIsKept() throws Exception {
        // A reply prefix is a JSON object, and text after it that ends in "}" must not be taken as
        // part of that JSON.
        host.peerSends("~[ID:t7]{\"replay\":{\"id\":\"t1\"}}ok :}");
        host.peerSends("~[ID:t8]{\"replay\":{\"id\":\"t1\"}}see www.example.com/a :}");

        ContentValues text = received("t7");
        assertEquals("ok :}", text.getAsString("data1"));
        ContentValues link = received("t8");
        assertEquals("3 7 1 0 1", kind(link));
        assertEquals("see www.example.com/a :}", link.getAsString("data1"));
    }

    @Test
    public void groupMessageWithLowerCaseCodeIsStored() throws Exception {
        // Group message codes are matched regardless of case: "mg" here, "MG" in the next test.
        host.peerSends("~[GC M:'mg' GID:41 MID:9002]hi");
        // A group message is keyed by its MID, which becomes the row's conf_id.
        ContentValues group = received("9002");
        assertEquals("4 0 1 0 1", kind(group));
        assertEquals("hi", group.getAsString("data1"));
    }

    @Test
    public void groupAndCommandBodies() throws Exception {
        // A sent group message in state 1, which the member receipts below refer to by MID 9100.
        EventData mine = GroupChatEventData.newOutgoingMessage(new GcUri("41"), "mine");
        mine.setConfId("9100");
        mine.setState(1);
        mine.saveAndFinishProcessing(host.app);
        // "CM" must move the row to state 2 and "RM" to state 3. Each state is awaited before the
        // next body is sent, so the second step is never checked before the first lands.
        host.peerSends("~[GC M:'CM' GID:41 MID:9100]");
        host.awaitEvent("confirmed by a member", row -> "2".equals(row.getAsString("state")), "conf_id='9100'");
        host.peerSends("~[GC M:'RM' GID:41 MID:9100]");
        host.awaitEvent("read by a member", row -> "3".equals(row.getAsString("state")), "conf_id='9100'");
        host.peerSends("~[GC M:'MG' GID:41 MID:9001]hello group");
        // The command body is followed by a plain marker. Once the marker row exists, the earlier
        // bodies have been handled, and only three rows may exist: the saved group message, the
        // received one and the marker.
        host.peerSends("SIPLINK_COMMAND:contacts del:{\"l\":\"nobody\"}");
        host.peerSends("~[ID:after]marker");
        received("after");
        ContentValues group = received("9001");
        assertEquals("4 0 1 0 1", kind(group));
        assertEquals("41", group.getAsString("number"));
        assertEquals(host.peer, group.getAsString("gc_from"));
        assertEquals("hello group", group.getAsString("data1"));
        // the command is carried out, not stored
        assertEquals(3, host.events(null).size());
    }

    @Test
    public void receiptsMoveOnlyTheMatchingSentMessageForward() throws Exception {
        // An outgoing message in state 1 with conf id s1, addressed to the peer, so receipts from
        // it apply.
        MessageEventData sent = MessageEventData.newOutgoingMessage(new SipUri(host.peer).buildFormattedUri(), "hi", null);
        sent.setConfId("s1");
        sent.setState(1);
        sent.saveAndFinishProcessing(host.app);

        // A receipt for an unknown id must change nothing and create no row; this is checked at
        // the end.
        host.peerSends("~[CONF:zz9]");
        host.peerSends("~[CONF:s1]");
        // awaitEvent returns the row it waited for, so its state can be asserted directly.
        assertEquals("2", host.awaitEvent("delivered", row -> "2".equals(row.getAsString("state")), "conf_id='s1'")
                .getAsString("state"));
        host.peerSends("~[READ:s1]");
        host.awaitEvent("read", row -> "3".equals(row.getAsString("state")), "conf_id='s1'");
        // a late delivery receipt does not take the read state back, nor does a repeated message make a second row
        host.peerSends("~[CONF:s1]");
        // The second body with conf id d1 must be dropped rather than stored again.
        host.peerSends("~[ID:d1]once");
        host.peerSends("~[ID:d1]once");
        // The marker is sent last, so once it is stored every earlier body has been processed and
        // the final checks cannot run too early.
        host.peerSends("~[ID:last]end");
        received("last");
        assertEquals("3", received("s1").getAsString("state"));
        assertEquals(1, host.events("conf_id='d1'").size());
        assertEquals(0, host.events("conf_id='zz9'").size());
    }

    @Test
    public void refusedSendIsKeptWithItsErrorForALaterRetry() throws Exception {
        // the registrar stops taking the app's credentials: it is unregistered and stays so
        int account = PJSIPManager.getAccountID();
        // An empty password makes the registrar refuse the app from now on.
        setPassword(account, "");
        // Only this test starts the events service, so only here is the saved message actually
        // sent.
        EventsServiceForTextMessage.startService(host.app);
        MessageEventData.newOutgoingMessage(new SipUri(host.peer).buildFormattedUri(), "not now", null)
                .saveForProcessing(host.app);
        // refused (403) twice: at once and on the immediate retry, then the next try waits 10 s
        ContentValues failed = host.awaitEvent("failed send", row -> "3".equals(row.getAsString("dirty")),
                "type=3 AND direction=0");
        // The SIP status is kept in error, and the state stays 0, so the row can be sent again
        // later.
        assertEquals("403", failed.getAsString("error"));
        assertEquals("0", failed.getAsString("state"));

        // The gap between the row's last change and its scheduled next try. The 9000 to 11000 ms
        // window allows one second either side of the 10 s wait.
        long wait = failed.getAsLong("process_timestamp") - failed.getAsLong("mod_timestamp");
        assertTrue(String.valueOf(wait), wait >= 9000 && wait <= 11000);
    }

    private void setPassword(int account, String password) {
        String uri = "sip:" + host.me + "@" + ChatHost.SERVER;
        // Rebuilds the app's account in place under the same account id and identity, changing
        // only the password.
        PJSIPWrapper.createOrModifyAccount("<" + uri + ">", uri, "*", host.me, password, uri + ";hide", true, true,
                false, "<urn:uuid:1>", account);
    }

    /** type, subtype, direction, state and new flag of a row. */
    private static String kind(ContentValues row) {
        // For example, a received chat row reads "3 0 1 0 1".
        return row.getAsString("type") + " " + row.getAsString("subtype") + " " + row.getAsString("direction") + " "
                + row.getAsString("state") + " " + row.getAsString("new");
    }
}
