/*
 * Turns a stored group-chat notification event into a localized sentence for display.
 * getNotificationDescription maps the event's numeric subtype to a GroupChatNotification.SubType
 * through the static map that the enum's constructor fills. It then picks a string resource by
 * subtype and direction, filling it with contactName and with values read from the event's generic
 * data columns. Unknown or null subtypes produce the not-implemented text rather than an
 * exception.
 */
package unique.packagename.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.R;
import unique.packagename.events.EventsContract.GroupChatNotification;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StringUtils;

public class GroupChatUtils {

    /**
     * Builds the text from the subtype, the direction flags and the data columns of eventData.
     * contactName only appears in incoming wording, NEW_GROUP and DEL_YOU. Every branch returns a
     * non-null string, except that a null string resource argument is passed through as getString
     * formats it.
     */
    public static String getNotificationDescription(Context context, EventData eventData, String contactName) {
        Integer subtype = eventData.getSubtype();
        String type;
        // HashMap.get returns null for a null subtype or for any value outside 41 to 53, so such
        // events fall into the branch below.
        GroupChatNotification.SubType gcNotificationSubType = GroupChatNotification.SubType
                .fromSubtype(subtype);
        if (gcNotificationSubType == null) {
            return context
                    .getString(R.string.gc_notification_is_not_implemented);
        }
        // Relies on the null check above, since switching on a null enum throws
        // NullPointerException.
        switch (GroupChatNotification.SubType.fromSubtype(subtype)) {

            case NEW_GROUP:
                // A group-creation event without a conference id always gets the error text,
                // whether it is incoming or outgoing.
                if (TextUtils.isEmpty(eventData.getConfId())) {
                    return context
                            .getString(R.string.gc_notification_group_create_err);

                } else {
                    // NEW_SUBJECT maps to data2, so the created group's name is read from that
                    // column.
                    if (eventData.isIncoming()) {
                        type = context
                                .getString(R.string.gc_notification_group_create,
                                        contactName,
                                        eventData.getData(GroupChatNotification.NEW_SUBJECT));
                    } else {
                        type = context.getString(
                                R.string.gc_notification_group_create_you,
                                eventData.getData(GroupChatNotification.NEW_SUBJECT));
                    }
                    return type;
                }

            // Incoming wording names the member who joined; otherwise the local user is the
            // subject.
            case JOIN_GROUP:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_join,
                                    contactName);
                } else {
                    type = context
                            .getString(R.string.gc_notification_join_you);
                }
                return type;

            case LEAVE_GROUP:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_left,
                                    contactName);
                } else {
                    type = context
                            .getString(R.string.gc_notification_left_you);
                }
                return type;

            // Group deletion uses the same text in both directions.
            case DEL_GROUP:
                type = context
                        .getString(R.string.gc_notification_group_del);
                return type;

            case ADD_MEMBER:
                String memberList;
                // MEMBER_LIST_JSON maps to data1, which here holds a JSON array of member objects.
                String jsonMemberList = eventData
                        .getData(GroupChatNotification.MEMBER_LIST_JSON);
                // Starts empty, so a null, empty or unparsable list still yields a sentence with
                // an empty member part.
                memberList = "";
                if (!TextUtils.isEmpty(jsonMemberList)) {
                    try {
                        JSONArray invitedMembersArray = new JSONArray(jsonMemberList);
                        // Sized to the parsed array so that each index i holds the display name of
                        // the i-th JSON object.
                        String[] invitedMembers = new String[invitedMembersArray.length()];
                        for (int i = 0; i < invitedMembersArray.length(); i++) {
                            GroupChatMemberData member = GroupChatMemberData
                                    .newInstance(
                                            invitedMembersArray.getJSONObject(i),
                                            GroupChatMemberData.Type.MEMBER);
                            invitedMembers[i] = member.getDisplayName();
                        }
                        // Joining happens only after the loop finishes. A JSONException on any
                        // entry skips it, leaving memberList empty rather than partly filled. For
                        // example, two members Ann and Bob give their names joined by ",".
                        memberList = StringUtils.join(",",
                                invitedMembers);
                    } catch (JSONException e) {
                        Log.e("GroupChatBaseEventE", "", e);
                    }
                }
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_added,
                                    contactName, memberList);
                } else {
                    type = context
                            .getString(R.string.gc_notification_added_you,
                                    memberList);
                }
                return type;

            // MEMBER_DISPLAY_NAME maps to data2 and names the removed member.
            case DEL_MEMBER:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_deleted,
                                    contactName, eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                } else {
                    type = context.getString(
                            R.string.gc_notification_deleted_you,
                            eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                }
                return type;

            // DEL_YOU ignores direction and always names contactName.
            case DEL_YOU:
                type = context.getString(
                        R.string.gc_notification_deleted_local, contactName);
                return type;

            // OLD_SUBJECT is data1 and NEW_SUBJECT is data2; both are passed in that order to
            // every variant.
            case SUBJECT_CHANGE:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_subject,
                                    contactName, eventData.getData(GroupChatNotification.OLD_SUBJECT),
                                    eventData.getData(GroupChatNotification.NEW_SUBJECT));
                } else {
                    // Only outgoing subject changes consult the error flag; incoming ones never
                    // show the error wording.
                    if (eventData.isError()) {
                        type = context.getString(
                                R.string.gc_notification_subject_err,
                                eventData.getData(GroupChatNotification.OLD_SUBJECT),
                                eventData.getData(GroupChatNotification.NEW_SUBJECT));
                    } else {
                        type = context.getString(
                                R.string.gc_notification_subject_you,
                                eventData.getData(GroupChatNotification.OLD_SUBJECT),
                                eventData.getData(GroupChatNotification.NEW_SUBJECT));
                    }
                }
                return type;

            case PHOTO_CHANGE:
                if (eventData.isIncoming()) {
                    // TextUtils.isEmpty is true for both null and "", so either value in data1
                    // selects the avatar-removed wording.
                    if (TextUtils.isEmpty(eventData.getData(GroupChatNotification.PHOTO_CHANGE_TIMESTAMP))) {
                        type = context
                                .getString(R.string.gc_notification_avatar_deleted,
                                        contactName);
                    } else {
                        type = context
                                .getString(R.string.gc_notification_avatar,
                                        contactName);
                    }
                } else {
                    // For outgoing events the error flag is checked before the timestamp, so a
                    // failed change shows the error text even when data1 is empty.
                    if (eventData.isError()) {
                        type = context
                                .getString(R.string.gc_notification_avatar_err);
                    } else if (TextUtils.isEmpty(eventData.getData(GroupChatNotification.PHOTO_CHANGE_TIMESTAMP))) {
                        type = context
                                .getString(R.string.gc_notification_avatar_deleted_you);
                    } else {
                        type = context
                                .getString(R.string.gc_notification_avatar_you);
                    }
                }
                return type;

            // Mirrors PHOTO_CHANGE. VIDEO_CHANGE_TIMESTAMP is also data1, so the same column
            // decides between changed and removed.
            case VIDEO_CHANGE:
                if (eventData.isIncoming()) {
                    if (TextUtils.isEmpty(eventData.getData(GroupChatNotification.VIDEO_CHANGE_TIMESTAMP))) {
                        type = context
                                .getString(R.string.gc_notification_video_deleted,
                                        contactName);
                    } else {
                        type = context
                                .getString(R.string.gc_notification_video,
                                        contactName);
                    }
                } else {
                    if (eventData.isError()) {
                        type = context
                                .getString(R.string.gc_notification_video_err);
                    } else if (TextUtils.isEmpty(eventData.getData(GroupChatNotification.VIDEO_CHANGE_TIMESTAMP))) {
                        type = context
                                .getString(R.string.gc_notification_video_deleted_you);
                    } else {
                        type = context
                                .getString(R.string.gc_notification_video_you);
                    }
                }
                return type;

            // Returns an empty string instead of null, so callers get a value they can display or
            // test for emptiness.
            case FAKE:
                return "";
            // MEMBER_DISPLAY_NAME (data2) names the member granted admin rights; incoming text
            // also names contactName as the actor.
            case ADD_ADMINS:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_add_admin,
                                    contactName, eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                } else {
                    type = context
                            .getString(R.string.gc_notification_add_admin_you,
                                    eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                }
                return type;
            // Same column use as ADD_ADMINS, with the wording for removal of admin rights.
            case DEL_ADMINS:
                if (eventData.isIncoming()) {
                    type = context
                            .getString(R.string.gc_notification_del_admin,
                                    contactName, eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                } else {
                    type = context
                            .getString(R.string.gc_notification_del_admin_you,
                                    eventData.getData(GroupChatNotification.MEMBER_DISPLAY_NAME));
                }
                return type;
        }
        // Every SubType constant has a case that returns, so this line is only needed to satisfy
        // the compiler's requirement that the method return on every path.
        return context
                .getString(R.string.gc_notification_is_not_implemented);
    }
}
