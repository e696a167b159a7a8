package unique.packagename.messages.info;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message info from the conversation's action mode: the delivery and read times the web API keeps for a sent message.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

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
    public void infoOfSentMessageShowsWhenItWasDeliveredAndRead() throws Exception {
        Intent intent = MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("are you there?");
        chat.findViewById(R.id.btn_message_send).performClick();
        ContentValues sent = host.awaitEvent("sent message", row -> "1".equals(row.getAsString("state")),
                "type=3 AND direction=0");
        String confId = sent.getAsString("conf_id");

        // the server archived the message on its way; the peer's read receipt marks it read there too
        host.registerPeer();
        host.peerSends("~[READ:" + confId + "]");
        host.awaitEvent("read message", row -> "3".equals(row.getAsString("state")), "type=3 AND direction=0");

        ListView list = chat.findViewById(android.R.id.list);
        ChatHost.waitFor("message row", () -> list.getAdapter().getCount() == 2);
        ChatHost.pickMessageAction(list, 1, ChatHost.ACTION_INFO);
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), info.getComponent().getClassName());

        EventDetailsActivity activity = Robolectric.buildActivity(EventDetailsActivity.class, info).setup().get();
        TextView delivered = activity.findViewById(R.id.messages_info_delivered_date);
        TextView read = activity.findViewById(R.id.messages_info_read_date);
        ChatHost.waitFor("delivery and read times", () -> delivered.length() > 0 && read.length() > 0);
        ListView rows = activity.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        assertFalse(delivered.getText().toString().isEmpty());
    }
}
