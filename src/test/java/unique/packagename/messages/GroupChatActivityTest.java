package unique.packagename.messages;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The group conversation: a typed message goes to the group through the web API (gch.ashx sendMessage) and reaches
 * the other member's history.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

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
    public void typedMessageIsSentToTheGroup() throws Exception {
        String group = host.createGroup("Team");
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class,
                GroupChatActivity.newInstance(host.app, group)).setup().get();
        assertEquals("Team", activity.getName());
        ((EditText) activity.findViewById(R.id.edt_message_content)).setText("hello team");
        activity.findViewById(R.id.btn_message_send).performClick();

        ContentValues sent = host.awaitEvent("sent group message", row -> "1".equals(row.getAsString("state")),
                "type=4 AND subtype=0 AND number=?", group);
        assertEquals("hello team", sent.getAsString("data1"));
        boolean received = false;
        for (JsonElement element : host.peerHistory()) {
            JsonObject event = element.getAsJsonObject();
            received |= "in".equals(event.get("sb").getAsString()) && sent.getAsString("conf_id").equals(event.get("mid").getAsString())
                    && event.get("mb").getAsString().endsWith("hello team");
        }
        assertTrue(received);
        ListView list = activity.findViewById(android.R.id.list);
        ChatHost.waitFor("message rows", () -> list.getAdapter().getCount() >= 2);
    }
}
