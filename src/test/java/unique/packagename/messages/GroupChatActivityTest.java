/*
 * Drives the group conversation screen under Robolectric against a ChatHost that each test starts
 * and stops. The first test creates a group through the host, opens the screen for it, and sends
 * typed text. It then checks both the local events row and the peer's history as the host returns
 * it. The second test has the peer post an addGroup call naming this user, then waits until the
 * local group record shows WAITING. It opens the screen and checks that the status becomes JOINED
 * both locally and in the group as the peer sees it, and finally opens the attachment grid.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupEntityImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group conversation: a typed message goes to the group through the web API (gch.ashx sendMessage) and reaches
 * the other member's history; a member another member added joins when it opens the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    /**
     * A new host is started before every test and stopped after it, so this field carries nothing
     * from one test to the next.
     */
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

        // Polls the events provider with this selection, binding the group id to the placeholder,
        // until a row's state reads "1". The returned row supplies the conf_id that identifies the
        // same message in the peer's history.
        ContentValues sent = host.awaitEvent("sent group message", row -> "1".equals(row.getAsString("state")),
                "type=4 AND subtype=0 AND number=?", group);
        assertEquals("hello team", sent.getAsString("data1"));
        boolean received = false;
        // Scans every event in the peer's history. A match needs the direction "in", a mid equal
        // to the local row's conf_id, and a body ending in the typed text; endsWith lets the body
        // carry something before the text.
        for (JsonElement element : host.peerHistory()) {
            JsonObject event = element.getAsJsonObject();
            received |= "in".equals(event.get("sb").getAsString()) && sent.getAsString("conf_id").equals(event.get("mid").getAsString())
                    && event.get("mb").getAsString().endsWith("hello team");
        }
        assertTrue(received);
        ListView list = activity.findViewById(android.R.id.list);
        // Polled rather than asserted because the adapter fills asynchronously; a count of at
        // least two is what this test accepts as the sent message being listed.
        ChatHost.waitFor("message rows", () -> list.getAdapter().getCount() >= 2);
    }

    @Test
    public void groupTheOtherMemberMadeIsJoinedOnOpeningAndOffersAttachments() throws Exception {
        // The peer calls addGroup with a subject and a member list holding only this user's login.
        // The id in the JSON reply is the group id used for the rest of the test.
        String group = JsonParser.parseString(host.peerPosts("/gch.ashx", "gm", "addGroup", "pm",
                "{\"gs\":\"Pat's group\",\"gm\":[{\"l\":\"" + host.me + "\"}]}")).getAsJsonObject().get("id").getAsString();
        // The null check comes first because the group exists locally only after the app hears of
        // it. Requiring WAITING before the screen opens means the JOINED check below shows that
        // opening the screen did the joining.
        ChatHost.waitFor("group made by the other member", () -> GroupEntityImpl.getInstance().fetchGroup(host.app, group) != null
                && GroupChatMemberData.Status.WAITING.equals(GroupEntityImpl.getInstance().fetchGroup(host.app, group).getStatus()));
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class,
                GroupChatActivity.newInstance(host.app, group)).setup().get();
        ChatHost.waitFor("joined", () -> GroupChatMemberData.Status.JOINED.equals(
                GroupEntityImpl.getInstance().fetchGroup(host.app, group).getStatus()));
        boolean joinedOnServer = false;
        // On the server's side, the member entry with this user's login must carry status "j".
        for (JsonElement member : host.groupSeenByPeer(group).getAsJsonArray("gm")) {
            JsonObject seen = member.getAsJsonObject();
            joinedOnServer |= host.me.equals(seen.get("l").getAsString()) && "j".equals(seen.get("s").getAsString());
        }
        assertTrue(joinedOnServer);

        shadowOf(activity).clickMenuItem(R.id.action_messages_attachment);
        // Idling the main looper lets the fragment shown by the menu click attach before its grid
        // is looked up inside content_extra_fragment.
        ShadowLooper.idleMainLooper();
        RecyclerView grid = activity.findViewById(R.id.content_extra_fragment).findViewById(R.id.list);
        assertTrue(grid.getAdapter().getItemCount() > 0);
    }
}
