/*
 * Builds group-chat notification events through static factories, one per kind of notification.
 * Every factory stamps the event with the current time in milliseconds as its message id, passes
 * direction 0 and sets a subtype from the contract's notification subtypes. It then stores its
 * payload in the generic data1 and data2 slots, whose meaning depends on that subtype.
 * Subject-change and new-group events also get a thread built from the subject or room id. Member
 * lists are stored in data1 as the string form of the JSON array that buildJSonMembers produces.
 */
package unique.packagename.events.data;

import android.util.Log;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

public class GroupChatNotificationEventData extends GroupChatEventData {
    private static final String TAG = "GroupChatNotifEventD";

    /**
     * For a subject change, data2 holds the new subject, which also names the thread, and data1
     * holds the avatar URL passed in.
     */
    public static GroupChatNotificationEventData newSubjectChange(String sender, String subject, String avatarUrl) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE );
        instance.setThread(new ThreadData(instance, subject));

        instance.setData("data2", subject);
        instance.setData("data1", avatarUrl);
        return instance;
    }

    /**
     * data1 is set to the current time only when the group has an avatar, so an event with no
     * data1 means there is no avatar. That timestamp is a separate clock read from the message id,
     * so the two may differ slightly.
     */
    public static GroupChatNotificationEventData newAvatarChange(String sender, boolean haveAvatar) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE );
        if (haveAvatar ) {
            instance.setData("data1", Long.toString(new Date().getTime()));
        }
        return instance;
    }

    /**
     * Works like newAvatarChange: data1 carries a timestamp only when haveVideo is true.
     */
    public static GroupChatNotificationEventData newVideoChange(String sender, boolean haveVideo) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE );
        if (haveVideo ) {
            instance.setData("data1", Long.toString(new Date().getTime()));
        }
        return instance;
    }

    /**
     * data2 holds the room id, which also names the thread, and data1 holds the members as a JSON
     * string, e.g. [{"l":"u1","dn":"User One"}] for a single member.
     */
    public static GroupChatNotificationEventData newCreateGroupChat(String sender, String roomId, Collection<GroupChatMemberData> member) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.NEW_GROUP );
        instance.setThread(new ThreadData(instance, roomId));

        instance.setData("data2",  roomId);
        instance.setData("data1", buildJSonMembers(member).toString() );
        return instance;
    }

    public static GroupChatNotificationEventData newJoinGroupChat(String sender) {
        long messageId = new Date().getTime();
        return new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.JOIN_GROUP );
    }

    public static GroupChatNotificationEventData newAddMember(String sender, Collection<GroupChatMemberData> members) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.ADD_MEMBER );

        instance.setData("data1", buildJSonMembers(members).toString() );
        return instance;
    }

    /**
     * data1 is the removed member's login and data2 the login of whoever removed them; newAddAdmin
     * and newDelAdmin use the same two slots in the same way.
     */
    public static GroupChatNotificationEventData newDelMember(String sender, String memberLogin, String doneByLogin) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.DEL_MEMBER );

        instance.setData("data1", memberLogin);
        instance.setData("data2", doneByLogin);
        return instance;
    }

    public static GroupChatNotificationEventData newLeaveGroup(String sender) {
        long messageId = new Date().getTime();
        return new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.LEAVE_GROUP );
    }

    public static GroupChatNotificationEventData newAddAdmin(String sender, String admin, String doneByLogin) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.ADD_ADMINS );

        instance.setData("data1", admin);
        instance.setData("data2", doneByLogin);
        return instance;
    }

    public static GroupChatNotificationEventData newDelAdmin(String sender, String admin, String doneByLogin) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.DEL_ADMINS );

        instance.setData("data1", admin);
        instance.setData("data2", doneByLogin);
        return instance;
    }

    /**
     * Unlike the other factories, this one also sets state 2 on the event before returning it.
     */
    public static GroupChatNotificationEventData newFake(String sender) {
        long messageId = new Date().getTime();
        GroupChatNotificationEventData instance = new GroupChatNotificationEventData(sender, messageId, 0, EventsContract.GroupChatNotification.SubType.FAKE );
        instance.setState(2);
        return instance;
    }

    /**
     * Every event built through this constructor gets its subtype from the enum value passed in.
     */
    private GroupChatNotificationEventData(String number, long messageId, int dir, EventsContract.GroupChatNotification.SubType subtype) {
        super(number, messageId, dir);
        this.setSubtype(subtype.getSubtype());
    }

    public GroupChatNotificationEventData(EventData ed) {
        super(ed);
    }

    /**
     * Turns each member into an object with keys l and dn, in the collection's iteration order, so
     * an empty collection gives []. If any put throws JSONException, the error is logged and null
     * is returned instead of a partial array.
     */
    public static JSONArray buildJSonMembers(Collection<GroupChatMemberData> member) {
        try{
            JSONArray array = new JSONArray();
            for(GroupChatMemberData memberData : member) {
                // "l" = login, "dn" = display name
                JSONObject obj = new JSONObject();
                obj.put("l", memberData.getLogin() );
                obj.put("dn", memberData.getDisplayName() );
                array.put(obj);
            }
            return array;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create json members" , e);
        }
        return null;
    }

}
