/*
 * Walks the group creation screen with one buddy in the phone book provider. The buddy is picked,
 * the invite container leads to the create page, a subject is entered in a dialog, and the create
 * button is clicked. The test then waits for the started GroupChatActivity intent and checks that
 * the screen finishes. Finally it reads the new group back from the server as the peer sees it,
 * confirming subject, owner and invited member.
 */
package unique.packagename.messages.groupchat;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.R;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a group chat as the "groupchat" deep link opens it: pick a buddy, give a subject, create; the web API makes
 * the group and the app opens its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatCreateActivityTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        PhoneBookProvider.install();
        PhoneBookProvider.addBuddy(PhoneBookProvider.addContact("Pat Peer", "+" + host.peer), host.peer, "+" + host.peer);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void groupWithChosenBuddyIsCreatedOnServerAndOpened() throws Exception {
        GroupChatCreateActivity activity = Robolectric.buildActivity(GroupChatCreateActivity.class,
                new Intent(host.app, GroupChatCreateActivity.class)).setup().get();
        ListView buddies = activity.findViewById(android.R.id.list);
        ChatHost.waitFor("buddy row", () -> buddies.getAdapter() != null && buddies.getAdapter().getCount() == 1
                && buddies.getChildCount() == 1);
        buddies.performItemClick(buddies.getChildAt(0), 0, buddies.getAdapter().getItemId(0));
        // After the pick, clicking the invite container moves on to the page holding the create
        // button, which the next line waits for by looking the button up.
        activity.findViewById(R.id.contacts_invite_container).performClick();
        ChatHost.waitFor("create page", () -> activity.findViewById(R.id.gc_action_btn_create_group) != null);

        activity.findViewById(R.id.gc_subject_edit).performClick();
        // The subject is typed into the dialog that the click on the subject field opened, taken
        // as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).setText("Weekend plans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's positive result reach the screen before the
        // create click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.gc_action_btn_create_group).performClick();

        final Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps the started intent, because
        // getNextStartedActivity removes it and a second call would return null.
        ChatHost.waitFor("group conversation", () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GroupChatActivity.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());

        JsonObject group = host.groupSeenByPeer(opened[0].getStringExtra("EXTRA_GC_ID"));
        assertEquals("Weekend plans", group.get("gs").getAsString());
        // go holds the owner, this user's login; the loop below requires the peer's login among
        // the gm members.
        assertEquals(host.me, group.get("go").getAsString());
        boolean peerInvited = false;
        for (JsonElement member : group.getAsJsonArray("gm")) {
            peerInvited |= host.peer.equals(member.getAsJsonObject().get("l").getAsString());
        }
        assertTrue(peerInvited);
    }
}
