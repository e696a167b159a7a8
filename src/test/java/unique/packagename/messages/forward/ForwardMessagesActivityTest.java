/*
 * Seeds an outgoing message to a second number so that a second thread exists, receives a message
 * from the peer, and forwards it from the conversation's action mode. The picker's first
 * MsgThreadsFragment must list both threads. Tapping the second number's row shows the share
 * button, and clicking it must store a new outgoing row with the same text for that number in
 * state 1.
 */
package unique.packagename.messages.forward;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forwarding from the conversation's action mode: the picker's recent threads page, then the message goes out again
 * in the chosen chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessagesActivityTest {

    /**
     * Login of the second conversation, used both to seed it and as the forward target.
     */
    private static final String OTHER = "48600100299";

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void receivedMessageIsForwardedToAnotherChat() throws Exception {
        MessageEventData.newOutgoingMessage(new SipUri(OTHER).buildFormattedUri(), "earlier chat", null)
                .saveForProcessing(host.app);
        // Waiting for state 1 means the seeded message has been processed and its thread exists
        // before the picker reads the threads.
        host.awaitEvent("other chat", row -> "1".equals(row.getAsString("state")), "number=?", OTHER);
        host.registerPeer();
        host.peerSends("~[ID:fw1]pass this on");
        host.awaitEvent("received message", row -> true, "conf_id='fw1'");

        Intent intent = MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
        ListView messages = chat.findViewById(android.R.id.list);
        // Two rows are expected for the single received message, and the message is the one picked
        // at position 1.
        ChatHost.waitFor("message row", () -> messages.getAdapter().getCount() == 2);
        ChatHost.pickMessageAction(messages, 1, ChatHost.ACTION_FORWARD);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(ForwardMessagesActivity.class.getName(), forward.getComponent().getClassName());

        ForwardMessagesActivity picker = Robolectric.buildActivity(ForwardMessagesActivity.class, forward).setup().get();
        ListView recent = null;
        for (Fragment page : picker.getSupportFragmentManager().getFragments()) {
            // Keeps the first matching page; the null check stops later thread pages from
            // replacing it.
            if (page instanceof MsgThreadsFragment && recent == null) {
                recent = ((MsgThreadsFragment) page).getListView();
            }
        }
        ListView threads = recent;
        ChatHost.waitFor("recent threads", () -> threads.getAdapter() != null && threads.getAdapter().getCount() == 2);
        int position = -1;
        // Searches for the row whose cursor column 3 equals OTHER instead of assuming a thread
        // order. If no row matches, position stays -1.
        for (int i = 0; i < threads.getAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) threads.getAdapter().getItem(i);
            if (OTHER.equals(row.getString(3))) {
                position = i;
            }
        }
        threads.performItemClick(threads.getAdapter().getView(position, null, threads), position, 0);
        // Selecting a thread reveals the share button that sends the forward.
        assertEquals(android.view.View.VISIBLE, picker.findViewById(R.id.share_fab).getVisibility());
        picker.findViewById(R.id.share_fab).performClick();

        ContentValues forwarded = host.awaitEvent("forwarded message", row -> "1".equals(row.getAsString("state")),
                "number=? AND data1='pass this on'", OTHER);
        // The forwarded copy is outgoing, direction "0", even though its source was an incoming
        // message.
        assertEquals("0", forwarded.getAsString("direction"));
    }
}
