/*
 * Pulls the server's contact list and mirrors it into the raw contacts of the sync account.
 * contactSync fetches the list over HTTP and compares its hash with the one saved on the account.
 * If they differ, it runs syncContacts and then syncAvatars, and saves the new hash only after
 * both finish. syncContacts reconciles groups, then contacts, matching local raw contacts to
 * server contacts by login stored as SOURCE_ID. syncAvatars then relies on those raw contacts to
 * find and refresh photo rows. All writes are queued into BatchOperation instances and flushed in
 * chunks.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.operations.GroupOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.util.StringUtils;

/*
 * Downloads the PBX contacts and groups and mirrors them into the raw contacts of the sync account:
 * missing contacts are inserted, existing ones updated, and local ones not sent by the server deleted.
 * Avatars are downloaded afterwards when their timestamp differs from the stored one.
 */
public class DownloadPbxContactToNativePhoneBookSyncProvider implements IContactSyncProvider {
    /**
     * Account user-data key for the hash of the last applied server list. When the freshly
     * downloaded hash equals it, contactSync skips all local writes.
     */
    private static final String LAST_MD5_SYNC_HASH = "contacts_hash";
    private static final String TAG = "DownloadPbxContactToN";

    /**
     * Projection and column positions for the data rows of one raw contact. The generic DATA
     * columns mean different things per mimetype, so several constants share an index. For
     * example, index 2 (DATA1) is the display name for names, the address for emails and the
     * number for phones.
     */
    static final class DataQuery {
        private DataQuery() {
        }

        public static final String[] PROJECTION = new String[]{ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA10,
                ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
                ContactsContract.Data.RAW_CONTACT_ID};
        public static final int COLUMN_ID = 0;
        public static final int COLUMN_MIMETYPE = 1;
        public static final int COLUMN_DATA1 = 2;
        public static final int COLUMN_DATA2 = 3;
        public static final int COLUMN_DATA3 = 4;
        public static final int COLUMN_DATA7 = 5;
        public static final int COLUMN_DATA10 = 6;
        public static final int COLUMN_GROUP_ID = 7;
        public static final int COLUMN_RAW_CONTACT_ID = 8;

        /**
         * DATA2 and DATA3 are StructuredName's given and family name columns in the platform
         * contacts contract.
         */
        public static final int COLUMN_DISPLAY_NAME = 2;
        public static final int COLUMN_GIVEN_NAME = 3;
        public static final int COLUMN_FAMILY_NAME = 4;

        public static final int COLUMN_EMAIL_ADDRESS = 2;

        public static final int COLUMN_PHONE_NUMBER = 2;

        /**
         * DATA7 and DATA10 are StructuredPostal's CITY and COUNTRY columns, so these indices only
         * make sense on postal rows.
         */
        public static final int COLUMN_CITY = 5;
        public static final int COLUMN_COUNTRY = 6;

        /**
         * Takes exactly one argument, the raw contact id as a string, as bound in updateContact.
         */
        public static final String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";

        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }

    @Override
    public void contactSync(final Context context, final Account account, final Bundle extras, final SyncResult syncResult) {
        HttpActionResponse response = HttpRequestTask.execute(context, new ContactsDownloadHttpAction(context));
        if (!HttpActionResponse.Status.OK.equals(response.getStatus())
                || response.getObj() == null) {
            syncResult.stats.numIoExceptions++;
            return;
        }

        ContactsDownloadHttpAction.Data data = (ContactsDownloadHttpAction.Data) response.getObj();
        AccountManager accountManager = AccountManager.get(context);
        String md5 = accountManager.getUserData(account, LAST_MD5_SYNC_HASH);
        // A missing stored hash forces a full sync, so the first run after account creation always
        // applies the server list.
        if (StringUtils.isNullOrEmpty(md5) || !md5.equals(data.md5)) {
            List<Group> groups = data.groups;
            Set<ContactForSync> contacts = data.contacts;

            // Contacts must be written before avatars, because syncAvatars looks raw contacts up
            // by SOURCE_ID, and those rows exist only after syncContacts has executed its batches.
            // If an IllegalArgumentException occurs, the old hash stays in place and the next sync
            // retries the whole list.
            try {
                syncContacts(context, account, groups, contacts);
                syncAvatars(context, account, contacts);
                accountManager.setUserData(account, LAST_MD5_SYNC_HASH, data.md5);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "syncContacts failed", e);
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    /**
     * Queues and executes group changes as a batch of their own before any contact operation is
     * queued. Contacts are then inserted, updated or deleted against the local SOURCE_ID map.
     */
    private void syncContacts(Context context, Account account, List<Group> groups, Set<ContactForSync> contacts) {
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        List<Group> localGroups = GroupManager.getDao().getGroups(context);
        // Starts with every local group, and each group the server still sends is removed.
        // Whatever is left is deleted. Example: local {A,B}, server {A,C} gives A updated, C
        // inserted and B deleted.
        List<Group> actualGroups = new ArrayList<>(localGroups);

        for (Group group : groups) {
            Group matchedGroup = GroupOperations.findMatchedGroup(group, localGroups);
            if (matchedGroup == null) {
                GroupOperations.insertGroup(account, group, batchOperation);
            } else {
                GroupOperations.updateGroup(matchedGroup, group, batchOperation);
                actualGroups.remove(matchedGroup);
            }
        }

        for (Group group : actualGroups) {
            GroupOperations.deleteGroup(group, batchOperation);
        }
        batchOperation.execute();

        Map<String, Long> contactsMap = getLocalContactsMap(context, account);
        // This is the map's live values view, so removing an id here also removes its entry from
        // contactsMap. After the loop it holds only raw contacts whose login the server did not
        // send.
        Collection<Long> toDelete = contactsMap.values();

        for (ContactForSync contact : contacts) {
            // The login is the match key; getLocalContactsMap keys its map by the SOURCE_ID
            // column.
            Long rawContactId = contactsMap.get(contact.getLogin());
            if (rawContactId == null) {
                insertContact(account, contact, batchOperation);
            } else {
                updateContact(context, account, contact, rawContactId, batchOperation);
                toDelete.remove(rawContactId);
            }

            // Flushes once more than 300 operations are pending, so one huge list is not applied
            // in a single transaction.
            if (batchOperation.size() > 300) {
                batchOperation.execute();
            }
        }

        // Deletions are queued last and go out with the final execute.
        for (Long rawContactId : toDelete) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            batchOperation.add(ContactOperations.newDeleteCpo(uri).build());
        }

        batchOperation.execute();
    }

    /**
     * Maps each server contact to its raw contact id via SOURCE_ID, then walks the account's
     * existing photo rows and rewrites those whose stored timestamp differs from the server's.
     * Contacts without any photo row get one added afterwards. It also mutates the caller's
     * contacts set.
     */
    private void syncAvatars(final Context context, final Account account, Set<ContactForSync> contacts) {
        Map<Long, ContactForSync> sourceIdByRawIdMap = new HashMap<>();
        Map<String, ContactForSync> loginByContactsMap = new HashMap<>();
        for (ContactForSync item : contacts) {
            loginByContactsMap.put(item.getLogin(), item);
        }

        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        // Sets the buddy raw id on every server contact that has a raw contact. The later update
        // and insert paths pass that id to ContactOperations.
        Cursor c1 = context.getContentResolver().query(uri, new String[]{ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID}, null, null, null);
        try {
            while (c1.moveToNext()) {
                long rawId = c1.getLong(0);
                ContactForSync contact = loginByContactsMap.get(c1.getString(1));
                if (contact != null) {
                    contact.setBuddyRawId(rawId);
                    sourceIdByRawIdMap.put(rawId, contact);
                }
            }
        } finally {
            c1.close();
        }

        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        HttpStreamRequestAsyncTask avatarTask = new HttpStreamRequestAsyncTask(context);
        IUserProfileEditor myProfileEditor = UserProfileProvider.getMyProfile().edit();

        Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        // Reads only photo rows of this account. SYNC2 holds the avatar timestamp stored with the
        // photo, and it is compared with the server timestamp below.
        Cursor c2 = context.getContentResolver().query(dataUri,
                new String[]{ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Data.SYNC2,
                        ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + " = " + "'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"
                , null, null);
        try {
            while (c2.moveToNext()) {
                long dataId = c2.getLong(0);
                long rawId = c2.getLong(1);
                long avatarTimeStamp = c2.getLong(2);
                int contactId = c2.getInt(3);
                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
                ContactForSync contact = sourceIdByRawIdMap.get(rawId);
                if (contact != null) {
                    // An equal timestamp means nothing to do. If the server has an avatar, it is
                    // downloaded and written. If not, the photo is cleared but the new timestamp
                    // is still stored, so the same state is not rewritten next time.
                    if (contact.isAvatarExist()) //if contact has avatarTimeStamp
                    {
                        if (contact.getAvatarTimestamp() != avatarTimeStamp) //but avatarTimeStamp not expected
                        {
                            new StringBuilder("Download avatar for update:").append(contact.getLogin()).toString();
                            HttpActionResponse httpActionResponse = avatarTask.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
                            if (HttpActionResponse.Status.OK.equals(httpActionResponse.getStatus())) {
                                byte[] data = (byte[]) httpActionResponse.getObj();
                                ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation)
                                        .updatePhoto(photoUri, data, contact.getLogin(), contact.getAvatarTimestamp(), contactId, rawId);
                                // When the contact is the account's own login, the user profile
                                // avatar and its timestamp are updated as well.
                                if (contact.getLogin().equals(account.name)) {
                                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    myProfileEditor.setAvatar(context, b).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();
                                }
                            }
                        }
                    } else // we have not avatarTimeStamp
                    {
                        if (contact.getAvatarTimestamp() != avatarTimeStamp)
                        {
                            ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation)
                                    .updatePhoto(photoUri, null, contact.getLogin(), contact.getAvatarTimestamp(), contactId, rawId);
                            if (contact.getLogin().equals(account.name)) {
                                myProfileEditor.setAvatar(context, null).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();
                            }
                        }
                    }
                }

                // Removing the contact marks it as already owning a photo row; the contacts left
                // over are handled by the add-photo loop below.
                contacts.remove(contact);
                // Photo batches are flushed after more than 10 operations, a far lower threshold
                // than the 300 used for contact data.
                if (batchOperation.size() > 10) {
                    batchOperation.execute();
                }
            }
        } finally {
            if (c2 != null)
                c2.close();
        }

        // Remaining contacts have no photo row yet, so a photo row is added with either the
        // downloaded bytes or no image, together with the server timestamp.
        for (ContactForSync contact : contacts) {
            if (contact.isAvatarExist()) {
                new StringBuilder("Download avatar for insert:").append(contact.getLogin()).toString();
                HttpActionResponse httpActionResponse = avatarTask.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
                if (HttpActionResponse.Status.OK.equals(httpActionResponse.getStatus())) {
                    byte[] data = (byte[]) httpActionResponse.getObj();
                    ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation)
                            .addPhoto(data, contact.getLogin(), contact.getAvatarTimestamp());
                    if (contact.getLogin().equals(account.name)) {
                        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                        myProfileEditor.setAvatar(context, b).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();
                    }
                }
            } else {
                // Without a server avatar, a photo row is still added with no image data but
                // carrying the timestamp.
                ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation)
                        .addPhoto(null, contact.getLogin(), contact.getAvatarTimestamp());
            }
            if (batchOperation.size() > 10) {
                batchOperation.execute();
            }
        }

        // Flushes whatever is still pending below the threshold.
        batchOperation.execute();
    }

    /**
     * Builds a SOURCE_ID to raw contact id map for the account. If two raw contacts share a
     * SOURCE_ID, the later cursor row overwrites the earlier one.
     */
    private Map<String, Long> getLocalContactsMap(Context context, Account account) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        Map<String, Long> contactsMap = new HashMap<>();

        Cursor c2 = context.getContentResolver().query(uri, new String[]{ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID}, null, null, null);

        try {
            while (c2.moveToNext()) {
                contactsMap.put(c2.getString(1), c2.getLong(0));
            }
        } finally {
            c2.close();
        }

        return contactsMap;
    }

    /**
     * Only queues operations on the shared batch; the caller decides when they execute.
     */
    private void insertContact(Account account, ContactForSync contact, BatchOperation batchOperation) {
        ContactOperations insertOp = ContactOperations.createNewContact(account, contact.getLogin(), contact.getEmail(), false, batchOperation);
        insertOp.addName(contact.getFirstName(), contact.getLastName(), contact.getLogin());
        insertOp.addEmail(contact.getEmail());
        insertOp.addFreeActions(contact.getLogin(), contact.getEmail(), contact.getEmail(), 2, "");
        insertOp.addCountry(contact.getCity(), contact.getCountry());

        // Every server phone gets a phone row; external ones additionally get pay actions.
        for (Phone phone : contact.getPhones()) {
            insertOp.addPhone(phone.getUser(), phone.getUser(), phone.getType(), phone.getLogin(), phone.isExternal());
            if (phone.isExternal()) {
                insertOp.addPayActions(phone);
            }
        }

        // One membership row is queued per server group id.
        for (Integer groupId : contact.getGroupIds()) {
            insertOp.addGroupMember(groupId);
        }
    }

    /**
     * Diffs the stored data rows of one raw contact against the server contact. Name, email and
     * postal rows are updated in place, phone and group rows that the server no longer lists are
     * deleted, and server entries with no stored row are inserted.
     */
    private void updateContact(Context context, Account account, ContactForSync contact, long rawContactId, BatchOperation batchOperation) {
        Uri uri = DataQuery.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        Cursor c = context.getContentResolver().query(uri, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[]{String.valueOf(rawContactId)}, null);

        ContactOperations updateOp = ContactOperations.updateExistingContact(context, rawContactId, batchOperation);
        // Working copies that begin with every server phone and group; each one matched to a
        // stored row is removed, and the rest are inserted. Example: stored {100,200}, server
        // {200,300} gives 100 deleted, 200 kept and 300 inserted.
        List<Phone> phonesToInsert = new ArrayList<>(contact.getPhones());
        List<Integer> groupsToInsert = new ArrayList<>(contact.getGroupIds());

        try {
            while (c.moveToNext()) {
                long dataId = c.getLong(DataQuery.COLUMN_ID);
                String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                Uri existingUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);

                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    updateOp.updateName(existingUri,
                            c.getString(DataQuery.COLUMN_GIVEN_NAME), contact.getFirstName(),
                            c.getString(DataQuery.COLUMN_FAMILY_NAME), contact.getLastName(),
                            contact.getLogin());
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    updateOp.updateEmail(existingUri, c.getString(DataQuery.COLUMN_EMAIL_ADDRESS),
                            contact.getEmail());
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    updateOp.updatePostal(existingUri, c.getString(DataQuery.COLUMN_CITY), c.getString(DataQuery.COLUMN_COUNTRY),
                            contact.getCity(), contact.getCountry());
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    boolean isFind = false;
                    String currentPhoneNumber = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                    for (Phone phone : contact.getPhones()) {
                        // Stored numbers are compared with the user part of each phone's URI.
                        if (currentPhoneNumber.equals(phone.getUri().getUser())) {
                            phonesToInsert.remove(phone);
                            isFind = true;
                            break;
                        }
                    }
                    // A stored number equal to the login is kept even when the server's phone list
                    // lacks it.
                    if (!isFind && !currentPhoneNumber.equals(contact.getLogin())) {
                        updateOp.addDeleteOp(existingUri);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
                    // GROUP_SOURCE_ID is read as an int and compared with the unboxed server group
                    // ids.
                    int sourceId = c.getInt(DataQuery.COLUMN_GROUP_ID);
                    boolean isFind = false;

                    for (Integer groupId : contact.getGroupIds()) {
                        if (sourceId == groupId) {
                            // groupId is an Integer, so this calls List.remove(Object) and removes
                            // that value, not the element at that index.
                            groupsToInsert.remove(groupId);
                            isFind = true;
                            break;
                        }
                    }

                    if (!isFind) {
                        updateOp.addDeleteOp(existingUri);
                    }
                }
            }

            for (Phone phone : phonesToInsert) {
                updateOp.addPhone(phone.getUser(), phone.getUser(), phone.getType(), phone.getLogin(), phone.isExternal());
                if (phone.isExternal()) {
                    updateOp.addPayActions(phone);
                }
            }

            for (Integer groupId : groupsToInsert) {
                updateOp.addGroupMember(groupId);
            }
        } finally {
            // The cursor is closed here, but the queued operations run only when the caller
            // executes the batch.
            c.close();
        }
    }
}
