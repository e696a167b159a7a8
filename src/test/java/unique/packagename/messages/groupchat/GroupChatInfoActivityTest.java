package unique.packagename.messages.groupchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.ChatHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group info screen: its members, a new subject and leaving the group, each kept by the web API.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoActivityTest {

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
    public void subjectIsChangedAndGroupLeft() throws Exception {
        String group = host.createGroup("Old subject");
        GroupChatInfoActivity activity = Robolectric.buildActivity(GroupChatInfoActivity.class,
                GroupChatInfoActivity.newInstance(host.app, group)).setup().get();
        RecyclerView members = activity.findViewById(R.id.gc_drawer_list);
        assertEquals(2, members.getAdapter().getItemCount());

        View subject = ((unique.packagename.widget.CollapseActionBarView) activity.findViewById(R.id.float_header_view)).getTittleView();
        subject.performClick();
        android.support.v7.app.AlertDialog subjectDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) subjectDialog.findViewById(R.id.gc_subject_edit)).setText("New subject");
        subjectDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatHost.waitFor("subject on server", () -> "New subject".equals(host.groupSeenByPeer(group).get("gs").getAsString()));

        activity.findViewById(R.id.gc_leave_btn_container).performClick();
        AlertDialog leaveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        leaveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatHost.waitFor("left on server", () -> "l".equals(memberStatus(host.groupSeenByPeer(group), host.me)));
        ChatHost.waitFor("not a participant", () -> activity.findViewById(R.id.gc_not_participant).getVisibility() == View.VISIBLE);
    }

    @Test
    public void groupTheOtherMemberMakesAndRenamesReachesTheAppThroughTheServer() throws Exception {
        // the other member acts on the web API alone: its group chat server tells the app over SIP
        JsonObject made = JsonParser.parseString(host.peerPosts("/gch.ashx", "gm", "addGroup", "pm",
                "{\"gs\":\"Pat's group\",\"gm\":[{\"l\":\"" + host.me + "\"}]}")).getAsJsonObject();
        String group = made.get("id").getAsString();
        ChatHost.waitFor("group made by the other member", () -> {
            GroupChatThreadData data = GroupEntityImpl.getInstance().fetchGroup(host.app, group);
            return data != null && "Pat's group".equals(data.getSubject()) && data.getMembers().size() == 2;
        });
        assertEquals(host.peer, GroupEntityImpl.getInstance().fetchGroup(host.app, group).getOwnerLogin());

        host.peerPosts("/gch.ashx", "gm", "setGroupSubject", "pm", "{\"id\":" + group + ",\"gs\":\"Renamed\"}");
        ChatHost.waitFor("new subject", () -> "Renamed".equals(GroupEntityImpl.getInstance().fetchGroup(host.app, group).getSubject()));
        GroupChatInfoActivity activity = Robolectric.buildActivity(GroupChatInfoActivity.class,
                GroupChatInfoActivity.newInstance(host.app, group)).setup().get();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.gc_drawer_list)).getAdapter().getItemCount());
    }

    private static String memberStatus(JsonObject group, String login) {
        for (JsonElement member : group.getAsJsonArray("gm")) {
            if (login.equals(member.getAsJsonObject().get("l").getAsString())) {
                return member.getAsJsonObject().get("s").getAsString();
            }
        }
        return null;
    }
}
