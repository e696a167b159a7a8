/*
 * Static helpers that add group inserts, updates and deletes to a caller's BatchOperation, all
 * marked as sync adapter writes; nothing is written until the batch is applied. Server groups are
 * matched to local ones by their server id, while local rows are addressed by their row id.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import java.util.List;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Queues the writes of the server's contact groups to this app's account. A group row keeps the
 * server id in SOURCE_ID, the name in TITLE and "parentId;isDefault" in NOTES, as GroupsDaoImpl
 * reads them.
 */
public class GroupOperations {

    private GroupOperations() {
    }

    /**
     * Finds the local group with the server group's id, or null.
     */
    public static Group findMatchedGroup(Group group, List<Group> localGroups) {
        for (Group localGroup : localGroups) {
            // Compares the server ids. A linear scan, so with duplicate ids the first local group
            // wins; the match's row id is what updateGroup and deleteGroup use.
            if (localGroup.getId() == group.getId()) {
                return localGroup;
            }
        }
        return null;
    }

    public static void insertGroup(Account account, Group group, BatchOperation batchOperation) {
        ContentValues values = getValues(group);
        values.put(Groups.ACCOUNT_NAME, account.name);
        values.put(Groups.ACCOUNT_TYPE, account.type);
        values.put(Groups.SOURCE_ID, String.valueOf(group.getId()));
        // New groups are always visible; updateGroup never changes visibility, account or
        // SOURCE_ID.
        values.put(Groups.GROUP_VISIBLE, 1);
        batchOperation.add(ContentProviderOperation.newInsert(asSyncAdapter(Groups.CONTENT_URI))
                .withValues(values).build());
    }

    /**
     * Writes the server's name, parent and default flag into the local group's row.
     */
    public static void updateGroup(Group localGroup, Group group, BatchOperation batchOperation) {
        // The local group supplies only the row to update; the values come from the server group.
        batchOperation.add(ContentProviderOperation.newUpdate(asSyncAdapter(getGroupUri(localGroup)))
                .withValues(getValues(group)).build());
    }

    public static void deleteGroup(Group group, BatchOperation batchOperation) {
        batchOperation.add(ContentProviderOperation.newDelete(asSyncAdapter(getGroupUri(group))).build());
    }

    private static ContentValues getValues(Group group) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, group.getName());
        // Example: parent 3 and a default group give "3;true".
        values.put(Groups.NOTES, group.getParentId() + ";" + group.isDefault());
        return values;
    }

    private static Uri getGroupUri(Group group) {
        // Uses the local row id, not the server id, so the group must come from the local list.
        return ContentUris.withAppendedId(Groups.CONTENT_URI, group.getRowId());
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
