/*
 * Builds each kind of group chat notification event through GroupChatNotificationEventData's
 * factories and compares the text GroupChatUtils.getNotificationDescription makes of it, flipping
 * only the event's direction between 0 (the user's own action) and 1 (another member's, named by
 * the actor passed in).
 */
package unique.packagename.events;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

import static org.junit.Assert.assertEquals;

/**
 * The texts of group chat notifications (shown in the conversation and the status bar): what the user did reads
 * "You ...", what another member did names them.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the direction on the event itself, so one event can be checked both ways in turn; "Pat"
     * is always the acting member's name.
     */
    private String text(EventData event, boolean incoming) {
        event.setDirection(incoming ? 1 : 0);
        return GroupChatUtils.getNotificationDescription(context, event, "Pat");
    }

    @Test
    public void notificationTextsSayWhoDidWhat() {
        GroupChatNotificationEventData created = GroupChatNotificationEventData.newCreateGroupChat("7", "Trip",
                Arrays.asList(GroupChatMemberData.newInstance("1", "Ann", "")));
        // A create event with no conf id gives the error string; the same event, once given one,
        // describes normally.
        assertEquals(context.getString(unique.packagename.R.string.gc_notification_group_create_err), text(created, false));
        created.setConfId("m1");
        assertEquals("You created group Trip", text(created, false));
        assertEquals("Pat created group Trip", text(created, true));

        EventData added = GroupChatNotificationEventData.newAddMember("7", Arrays.asList(
                GroupChatMemberData.newInstance("1", "Ann", ""), GroupChatMemberData.newInstance("2", "Bob", "")));
        // Member names are joined by a bare comma with no space.
        assertEquals("You added Ann,Bob", text(added, false));
        assertEquals("Pat added Ann,Bob", text(added, true));

        EventData removed = GroupChatNotificationEventData.newDelMember("7", "2", "Bob");
        assertEquals("You removed Bob", text(removed, false));
        assertEquals("Pat removed Bob", text(removed, true));
        // Changing only the subtype to DEL_YOU turns "removed Bob" into "removed you".
        removed.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_YOU.getSubtype());
        assertEquals("Pat removed you", text(removed, true));

        EventData admin = GroupChatNotificationEventData.newAddAdmin("7", "2", "Bob");
        assertEquals("You made Bob an admin", text(admin, false));
        assertEquals("Pat made Bob an admin", text(admin, true));
        EventData notAdmin = GroupChatNotificationEventData.newDelAdmin("7", "2", "Bob");
        assertEquals("You removed Bob as admin", text(notAdmin, false));

        EventData subject = GroupChatNotificationEventData.newSubjectChange("7", "New", "Old");
        // The factory takes the new subject first, but the text reads old then new.
        assertEquals("You changed the subject from Old to New", text(subject, false));
        assertEquals("Pat changed the subject from Old to New", text(subject, true));

        assertEquals("You left", text(GroupChatNotificationEventData.newLeaveGroup("7"), false));
        assertEquals("Pat left", text(GroupChatNotificationEventData.newLeaveGroup("7"), true));
        assertEquals("You joined", text(GroupChatNotificationEventData.newJoinGroupChat("7"), false));
        // A fake event gives an empty text.
        assertEquals("", text(GroupChatNotificationEventData.newFake("7"), false));
    }
}
