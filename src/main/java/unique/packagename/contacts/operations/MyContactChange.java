/*
 * Checks the contacts-write permission and the app account, compresses the photo to JPEG bytes,
 * then either updates every photo row tagged with the user's login or, when there is none, adds a
 * photo row to each of the account's raw contacts whose SYNC1 is that login. All writes go into
 * one BatchOperation, which is applied at the end.
 */
package unique.packagename.contacts.operations;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;

import java.io.ByteArrayOutputStream;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Puts the user's own new avatar (or its removal) on the phone book contact that this app keeps
 * for the user's own login, the way the sync stores avatars of other buddies.
 */
public class MyContactChange {

    public void findAndUpdateMyContact(Context context, Bitmap photo, long avatarTimestamp) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, or without an account below, the call returns silently and
            // nothing is written.
            return;
        }
        Account account = Authenticator.getAccount(context);
        if (account == null) {
            return;
        }
        String login = account.name;
        // A null bitmap stays null bytes, which clears the stored photo while still recording the
        // timestamp.
        byte[] data = null;
        if (photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 95; the bytes are written as they come out, without resizing.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            data = stream.toByteArray();
        }

        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        // Adds happen only when no photo row was found at all, so raw contacts that lack a photo
        // row get none as long as another raw contact has one.
        if (!updateExistingPhotos(context, account, login, data, avatarTimestamp, batchOperation)) {
            addPhotos(context, account, login, data, avatarTimestamp, batchOperation);
        }
        batchOperation.execute();
    }

    /**
     * Returns false when the own contact has no photo row yet.
     */
    private boolean updateExistingPhotos(Context context, Account account, String login, byte[] data,
                                         long avatarTimestamp, BatchOperation batchOperation) {
        boolean found = false;
        // Scoped to the app account by uri parameters and to photo rows whose SYNC1 is the login,
        // which is how stored avatars are tagged.
        Cursor c = context.getContentResolver().query(forAccount(Data.CONTENT_URI, account),
                new String[]{Data._ID, Data.RAW_CONTACT_ID, Data.CONTACT_ID},
                Data.MIMETYPE + "=? AND " + Data.SYNC1 + "=?",
                new String[]{Photo.CONTENT_ITEM_TYPE, login}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    found = true;
                    long rawContactId = c.getLong(1);
                    // Each row opens another query, since updateExistingContact reads the raw
                    // contact's login again; column 2 is the aggregate contact id that the image
                    // loader entry needs.
                    ContactOperations.updateExistingContact(context, rawContactId, batchOperation)
                            .updatePhoto(ContentUris.withAppendedId(Data.CONTENT_URI, c.getLong(0)), data, login,
                                    avatarTimestamp, c.getLong(2), rawContactId);
                }
            } finally {
                c.close();
            }
        }
        return found;
    }

    private void addPhotos(Context context, Account account, String login, byte[] data, long avatarTimestamp,
                           BatchOperation batchOperation) {
        // Every raw contact of the account tagged with the login gets its own photo row.
        Cursor c = context.getContentResolver().query(forAccount(RawContacts.CONTENT_URI, account),
                new String[]{RawContacts._ID}, RawContacts.SYNC1 + "=?", new String[]{login}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ContactOperations.updateExistingContact(context, c.getLong(0), batchOperation)
                            .addPhoto(data, login, avatarTimestamp);
                }
            } finally {
                c.close();
            }
        }
    }

    private static Uri forAccount(Uri uri, Account account) {
        // Account name and type passed as query parameters limit the provider's results to this
        // account's rows.
        return uri.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }
}
