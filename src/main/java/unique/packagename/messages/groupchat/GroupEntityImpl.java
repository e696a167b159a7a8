/*
 * Stores and looks up group chat threads through the ThreadsContract content provider, matching on
 * the thread's th_number column, behind one lazily created instance reached through getInstance.
 * Each of the three operations is synchronized on that instance, so a save, a fetch and a remove
 * made through it never interleave.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;
import android.database.Cursor;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

public class GroupEntityImpl implements IGroupEntity {

    /**
     * Creates the instance under the class lock on the first call; because the null check sits
     * inside the lock, two threads cannot each build one.
     */
    public static IGroupEntity getInstance() {
        synchronized (GroupEntityImpl.class){
            if (instance == null) {
                instance = new GroupEntityImpl();
            }
        }

        return instance;
    }

    private static GroupEntityImpl instance;

    protected GroupEntityImpl() {

    }

    @Override
    public synchronized void saveGroup(Context context, String groupId, GroupChatThreadData data) {
        // The group id becomes the thread number, which is the th_number value that fetchGroup and
        // remove later match on.
        data.setNumber(groupId);
        data.save(context, false);
    }

    @Override
    public synchronized GroupChatThreadData fetchGroup(Context context, String groupId) {
        final Cursor cursor = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?",
                new String[]{String.valueOf(groupId)}, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The GroupChatThreadData constructor reads the cursor before it is closed.
                    return new GroupChatThreadData(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        // Returned when the query gives no cursor or finds no matching row.
        return null;
    }

    @Override
    public synchronized void remove(Context context, String number) {
        final Cursor cursor = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?",
                new String[]{String.valueOf(number)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    // Rebuilds the thread from the first matching row and saves it with true as
                    // the flag, where saveGroup passes false.
                    new GroupChatThreadData(cursor).save(context, true);
                }
            }
            cursor.close();
        }
    }
}
