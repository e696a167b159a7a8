/*
 * Runs MessagesFragmentActivity against ChatHost. ChatHost starts before each test and stops after
 * it. It provides the application, the peer's address and our own address, lets the peer register
 * and send MESSAGE or INFO bodies, and awaits a matching row in the events store. The tests check
 * that an outgoing message moves through states 1, 2 and 3 as receipts arrive, that an incoming
 * message is stored, notified and marked read when opened, and that typing works both ways. They
 * also cover search scrolling, the emailed export of a shared contact, and closing at once when
 * the chat has no address.
 */
package unique.packagename.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import unique.packagename.AndroidHost;
import unique.packagename.R;
import unique.packagename.events.data.ContactVCardEventData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1:1 conversation on the SIP stack stand-in: a typed message goes out as a SIP MESSAGE and takes the other
 * side's delivery and read receipts; a message from the other side is stored, notified, and read when opened; the
 * chat's search moves to a matching message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentActivityTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        // start returns the host itself, so it can be kept in one step.
        host = new ChatHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void typedMessageIsSentAndTakesDeliveryAndReadReceipts() throws Exception {
        Intent intent = MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null);
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
        EditText text = activity.findViewById(R.id.edt_message_content);
        text.setText("hello there");
        activity.findViewById(R.id.btn_message_send).performClick();
        // A successful send clears the field.
        assertEquals("", text.getText().toString());

        // Outgoing rows (direction 0) of the peer; the awaits below trace the state from 1 (sent)
        // to 2 (delivered) to 3 (read).
        String chat = "type=3 AND number=? AND direction=0";
        // the peer is not registered: the server keeps the message (202), which counts as sent
        ContentValues sent = host.awaitEvent("sent message", row -> "1".equals(row.getAsString("state")), chat, host.peer);
        assertEquals("hello there", sent.getAsString("data1"));
        // The conf_id ties the receipts below to this message.
        String confId = sent.getAsString("conf_id");

        host.registerPeer();
        // A "~[CONF:id]" body acts as a delivery receipt and a "~[READ:id]" body as a read
        // receipt.
        host.peerSends("~[CONF:" + confId + "]");
        host.awaitEvent("delivered message", row -> "2".equals(row.getAsString("state")), chat, host.peer);
        host.peerSends("~[READ:" + confId + "]");
        host.awaitEvent("read message", row -> "3".equals(row.getAsString("state")), chat, host.peer);

        ListView list = activity.findViewById(android.R.id.list);
        ChatHost.waitFor("message row", () -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void incomingMessageIsNotifiedAndReadWhenOpened() throws Exception {
        host.registerPeer();
        // The "~[ID:abc123]" prefix becomes the row's conf_id, and the text after it becomes
        // data1.
        host.peerSends("~[ID:abc123]Hi from the peer");

        String chat = "type=3 AND number=? AND direction=1";
        // stored as new, and delivered: the app's receipt went out
        ContentValues received = host.awaitEvent("received message", row -> "1".equals(row.getAsString("state")),
                chat, host.peer);
        assertEquals("Hi from the peer", received.getAsString("data1"));
        assertEquals("abc123", received.getAsString("conf_id"));
        assertEquals("1", received.getAsString("new"));

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose text is the message and whose content intent opens this
        // chat.
        ChatHost.waitFor("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hi from the peer", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagesFragmentActivity.class.getName(), open.getComponent().getClassName());

        // Opening the chat from the notification must set the row's state to 2 and new to 0, and
        // cancel the notification.
        Robolectric.buildActivity(MessagesFragmentActivity.class, open).setup();
        ContentValues read = host.awaitEvent("read message", row -> "2".equals(row.getAsString("state")), chat, host.peer);
        assertEquals("0", read.getAsString("new"));
        ChatHost.waitFor("notification removed", () -> shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void typingIsShownFromThePeersInfoAndSentWhenTyping() throws Exception {
        host.registerPeer();
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null)).setup().get();
        View typing = activity.findViewById(R.id.toolbar_header_view).findViewById(R.id.typing_cnt);
        // An INFO built with true must show the typing view; one built with false must hide it
        // (GONE).
        host.peerSendsInfo(MessagesFragment.buildTypingInfo(true));
        ChatHost.waitFor("typing shown", () -> typing.getVisibility() == View.VISIBLE);
        host.peerSendsInfo(MessagesFragment.buildTypingInfo(false));
        ChatHost.waitFor("typing hidden", () -> typing.getVisibility() == View.GONE);

        // the app's own typing goes out as an INFO to the peer (the stand-in hands it to the app's listener)
        List<Intent> infos = new ArrayList<>();
        // Collects the app's outgoing INFO broadcasts, with the target address and body carried as
        // extras.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                infos.add(intent);
            }
        }, new IntentFilter("com.dalromex.whizxpress.SIP_INFO_MSG"));
        // Focusing the message field alone must send a typing-start INFO whose URI contains our
        // own address.
        activity.findViewById(R.id.edt_message_content).requestFocus();
        ChatHost.waitFor("typing info", () -> !infos.isEmpty());
        assertTrue(infos.get(0).getStringExtra("EXTRA_URI").contains(host.me));
        assertTrue(infos.get(0).getStringExtra("EXTRA_SIP_INFO_BODY").contains("<typing_state>start</typing_state>"));
    }

    @Test
    public void searchNextFromTheDateHeadingMovesToTheMatch() throws Exception {
        host.registerPeer();
        // Nine lines plus the matching tenth give ten messages, and with one date heading the list
        // holds eleven rows.
        for (int i = 1; i < 10; i++) {
            host.peerSends("~[ID:s" + i + "]line " + i);
        }
        host.peerSends("~[ID:s10]meet at the gate");
        // Waits for the last message sent, s10, so all ten are stored before the chat opens.
        host.awaitEvent("messages", row -> true, "conf_id='s10'");
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ChatHost.waitFor("heading and messages", () -> list.getCount() == 11);
        // The list opens at the top with the match at position 10 not yet visible.
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue("match already shown", list.getLastVisiblePosition() < 10);

        shadowOf(activity).clickMenuItem(R.id.action_messages_search);
        // A non-zero width means the search bar is laid out, which the tap below needs.
        ChatHost.waitFor("search bar", () -> activity.findViewById(R.id.menu_search_next).getWidth() > 0);
        ((EditText) activity.findViewById(R.id.menu_search_item)).setText("gate");
        AndroidHost.tap((ViewGroup) activity.getWindow().getDecorView(), activity.findViewById(R.id.menu_search_next));
        // Searching "gate" must scroll until position 10, the match, is the last visible row.
        ChatHost.waitFor("match shown", () -> list.getLastVisiblePosition() == 10);
    }

    @Test
    public void emailedChatCarriesASharedContactAsAReadableAttachment() throws Exception {
        host.registerPeer();
        // The card is built as outgoing from our own address, and the peer then sends its SIP
        // body, so the app stores it as a received card with conf_id card1.
        ContactVCardEventData card = ContactVCardEventData.newOutgoingVCard(new SipUri(host.me),
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carol White\r\nTEL:+48500600700\r\nEND:VCARD\r\n");
        card.setConfId("card1");
        host.peerSends(card.getSipFormatedBody());
        host.awaitEvent("received card", row -> true, "conf_id='card1'");
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null)).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_messages_email);
        // The email intent comes wrapped as EXTRA_INTENT inside the started activity's intent.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull("no attachment", attachment);
        // the mail app reads it through the app's file provider, with a read grant
        assertEquals("com.dalromex.whizxpress.provider", attachment.getAuthority());
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.app.getContentResolver().openInputStream(attachment)) {
            // The \A delimiter makes next() return the whole stream, which must contain the card's
            // FN line.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("FN:Carol White"));
        }
    }

    @Test
    public void chatWithNoAddressClosesAtOnce() {
        // An intent with no extras gives the chat no address.
        Intent intent = new Intent(host.app, MessagesFragmentActivity.class);
        // Only onCreate runs: the activity must be finishing already and show the toast.
        ActivityController<MessagesFragmentActivity> chat = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).create();
        assertTrue(chat.get().isFinishing());
        assertEquals("Cannot open Messages without address", ShadowToast.getTextOfLatestToast());
        chat.destroy();
    }
}
