/*
 * Contract for saving, fetching and removing a group chat thread by its group id or thread number.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;

import unique.packagename.events.data.thread.GroupChatThreadData;

public interface IGroupEntity {

    void saveGroup(Context context, String groupId, GroupChatThreadData data);
    GroupChatThreadData fetchGroup(Context context, String groupId);
    void remove(Context context, String number);
}
