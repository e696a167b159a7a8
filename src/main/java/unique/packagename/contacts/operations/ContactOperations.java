/*
 * Each instance is bound to one raw contact: either a new one, whose insert createNewContact
 * queues, or an existing one given by id. The data-row methods queue inserts that point at that
 * raw contact, by back reference to the queued insert when it is new, while updates and deletes
 * target the row uris they are given. Every uri is marked as written by a sync adapter. Nothing
 * reaches the provider until the caller applies the BatchOperation, so a new raw contact's insert
 * must sit in the same batch ahead of its data rows.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.util.VersionManager;

/**
 * Queues the contacts-provider writes for one raw contact of this app's account on a
 * BatchOperation, as the contact sync and the buddy features need them.
 *
 * Rows written:
 * - raw contact: SOURCE_ID and SYNC1 hold the login, SYNC2 the number;
 * - buddy phone: TYPE mirrors the native phone, LABEL is "WhizXpress:login[:flag]" (flag A: I
 *   blocked the contact, B: the contact blocked me, C: both), SYNC1 the login, SYNC2 the number as
 *   found in the phone book; an external (paid) phone has no label;
 * - action rows (free call, video, message; paid call and message): DATA1 the number as in the
 *   phone book, DATA2 the login (free actions only), DATA3 the normalized number, DATA4 and DATA5
 *   the phone type and label, SYNC1 the login;
 * - photo: SYNC1 the login, SYNC2 the avatar timestamp.
 */
public class ContactOperations {

    /**
     * Read from an action row that the phone book hands to the app: 0 contact id, 1 login,
     * 2 number, 3 number as in the phone book, 4 phone type, 5 phone label.
     */
    public static final String[] BUDDY_CONTACT_PROJECTION = new String[]{
            Data.CONTACT_ID,
            Data.DATA2,
            Data.DATA3,
            Data.DATA1,
            Data.DATA4,
            Data.DATA5
    };

    private static final String BUDDY_LABEL = "WhizXpress";

    private final BatchOperation mBatchOperation;
    /**
     * True only for the -1 that createNewContact passes; an existing raw contact's id is never
     * negative.
     */
    private final boolean mIsNewContact;
    private final long mRawContactId;
    private final int mBackReference;
    /**
     * Login of the raw contact. From updateExistingContact it is the SYNC1 value and may be null,
     * and addPayActions writes it into SYNC1.
     */
    private final String mLogin;

    /**
     * Must run just before the raw contact insert is added, so that batchOperation.size() is that
     * insert's index; for existing contacts mBackReference is unused.
     */
    private ContactOperations(BatchOperation batchOperation, long rawContactId, String login) {
        mBatchOperation = batchOperation;
        mIsNewContact = rawContactId < 0;
        mRawContactId = rawContactId;
        // Index of the raw contact insert in the batch, which the data rows refer back to.
        mBackReference = batchOperation.size();
        mLogin = login;
    }

    /**
     * Queues a new raw contact. An aggregated contact joins the phone book contact of the same
     * person (see addAgregationRule); one that is not aggregated stays a contact of its own.
     */
    public static ContactOperations createNewContact(Account account, String login, String number,
                                                     boolean aggregate, BatchOperation batchOperation) {
        ContactOperations operations = new ContactOperations(batchOperation, -1, login);
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.SOURCE_ID, login);
        values.put(RawContacts.SYNC1, login);
        values.put(RawContacts.SYNC2, number);
        // With aggregation disabled the provider never merges this raw contact with another on its
        // own, though addAgregationRule can still join it explicitly.
        values.put(RawContacts.AGGREGATION_MODE, aggregate ? RawContacts.AGGREGATION_MODE_DEFAULT
                : RawContacts.AGGREGATION_MODE_DISABLED);
        // Allowing a yield here lets the provider split a long batch into separate transactions at
        // raw contact boundaries.
        batchOperation.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                .withValues(values).withYieldAllowed(true).build());
        return operations;
    }

    /**
     * Queues changes of an existing raw contact of this app; its login is read from the provider.
     */
    public static ContactOperations updateExistingContact(Context context, long rawContactId,
                                                          BatchOperation batchOperation) {
        // Stays null when the cursor is null or the raw contact row does not exist.
        String login = null;
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[]{RawContacts.SYNC1}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    login = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        // The id is not checked against the query result; a missing row only leaves the login
        // null.
        return new ContactOperations(batchOperation, rawContactId, login);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(asSyncAdapter(uri)).withYieldAllowed(true);
    }

    public void addName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, displayName);
        addInsertOp(values);
    }

    /**
     * Without a first or last name the login is the contact's name.
     */
    public void addName(String firstName, String lastName, String login) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        putName(values, firstName, lastName, login);
        addInsertOp(values);
    }

    public void updateName(Uri uri, String oldFirstName, String firstName, String oldLastName,
                           String lastName, String login) {
        // Nothing is queued when neither name part changed, even if the login, which may become
        // the display name, is different.
        if (TextUtils.equals(oldFirstName, firstName) && TextUtils.equals(oldLastName, lastName)) {
            return;
        }
        ContentValues values = new ContentValues();
        putName(values, firstName, lastName, login);
        addUpdateOp(uri, values);
    }

    private void putName(ContentValues values, String firstName, String lastName, String login) {
        // Example: first name empty and last name null clear both name parts and make the login
        // the display name; with any part present the display name is not set here.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            values.putNull(StructuredName.GIVEN_NAME);
            values.putNull(StructuredName.FAMILY_NAME);
            values.put(StructuredName.DISPLAY_NAME, login);
        } else {
            values.put(StructuredName.GIVEN_NAME, firstName);
            values.put(StructuredName.FAMILY_NAME, lastName);
        }
    }

    public void addEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, email);
        values.put(Email.TYPE, Email.TYPE_WORK);
        addInsertOp(values);
    }

    public void updateEmail(Uri uri, String oldEmail, String email) {
        if (TextUtils.equals(oldEmail, email)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Email.ADDRESS, email);
        addUpdateOp(uri, values);
    }

    public void addCountry(String city, String country) {
        // One of city or country is enough to add the row; the other is stored as null.
        if (TextUtils.isEmpty(city) && TextUtils.isEmpty(country)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        values.put(StructuredPostal.CITY, city);
        values.put(StructuredPostal.COUNTRY, country);
        values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
        addInsertOp(values);
    }

    public void updatePostal(Uri uri, String oldCity, String oldCountry, String city, String country) {
        if (TextUtils.equals(oldCity, city) && TextUtils.equals(oldCountry, country)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(StructuredPostal.CITY, city);
        values.put(StructuredPostal.COUNTRY, country);
        addUpdateOp(uri, values);
    }

    /**
     * A buddy phone carries the login in its label; an external phone is a plain number that is
     * called as a paid call.
     */
    public void addPhone(String number, String originalNumber, int type, String login, boolean external) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        if (!external) {
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, buildBuddyLabel(login, false, false));
        }
        // SYNC1 and SYNC2 are written for external phones too, so every phone row keeps its login
        // and its number as found in the phone book.
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, originalNumber);
        addInsertOp(values);
    }

    /**
     * Free call, video call and message actions shown by the phone book for a buddy number.
     */
    public void addFreeActions(String login, String originalNumber, String number, int type, String label) {
        // Free actions put the buddy login in both DATA2 and SYNC1.
        addActionRow(VersionManager.APP_PHONE_URI_ITEM_TYPE, login, login, originalNumber, number, type, label);
        addActionRow(VersionManager.APP_VIDEO_URI_ITEM_TYPE, login, login, originalNumber, number, type, label);
        addActionRow(VersionManager.APP_MESSAGE_URI_ITEM_TYPE, login, login, originalNumber, number, type, label);
    }

    /**
     * Paid call and message actions shown by the phone book for any number.
     */
    public void addPayActions(String originalNumber, String number, int type, String label) {
        // Paid actions leave DATA2 null and put the raw contact's own login in SYNC1, which may be
        // null for an existing contact without SYNC1.
        addActionRow(VersionManager.APP_PHONE_OUT_URI_ITEM_TYPE, null, mLogin, originalNumber, number, type, label);
        addActionRow(VersionManager.APP_MESSAGE_OUT_URI_ITEM_TYPE, null, mLogin, originalNumber, number, type, label);
    }

    public void addPayActions(Phone phone) {
        // The phone's type name becomes the action rows' label in DATA5.
        addPayActions(phone.getNumber(), phone.getNormalizedNumber(), phone.getType(), phone.getTypeName());
    }

    private void addActionRow(String mimeType, String login, String syncLogin, String originalNumber,
                              String number, int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, originalNumber);
        values.put(Data.DATA2, login);
        values.put(Data.DATA3, number);
        values.put(Data.DATA4, type);
        values.put(Data.DATA5, label);
        values.put(Data.SYNC1, syncLogin);
        addInsertOp(values);
    }

    public void addGroupMember(int groupSourceId) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        // Stored as a string, the same form GroupOperations writes into Groups.SOURCE_ID, so
        // membership points at the synced group.
        values.put(GroupMembership.GROUP_SOURCE_ID, String.valueOf(groupSourceId));
        addInsertOp(values);
    }

    /**
     * A null photo still stores the login and timestamp, so the next sync can compare against it.
     */
    public void addPhoto(byte[] photo, String login, long avatarTimestamp) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        putPhoto(values, photo, login, avatarTimestamp);
        addInsertOp(values);
    }

    public void updatePhoto(Uri uri, byte[] photo, String login, long avatarTimestamp, long contactId,
                            long rawContactId) {
        ContentValues values = new ContentValues();
        putPhoto(values, photo, login, avatarTimestamp);
        addUpdateOp(uri, values);
        // The cached images of the contact are dropped once the batch is applied.
        mBatchOperation.addUpdateImageLoaderOp(uri.toString(), contactId, rawContactId);
    }

    private void putPhoto(ContentValues values, byte[] photo, String login, long avatarTimestamp) {
        if (photo == null) {
            // The photo bytes are cleared, while the login and timestamp below are still written.
            values.putNull(Photo.PHOTO);
        } else {
            values.put(Photo.PHOTO, photo);
        }
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, avatarTimestamp);
    }

    /**
     * Asks the provider to show this raw contact and the given phone book raw contact as one
     * contact.
     */
    public void addAgregationRule(long rawContactId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
        // A new raw contact's id is only known once the batch runs, so RAW_CONTACT_ID1 refers back
        // to its queued insert.
        if (mIsNewContact) {
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, mBackReference);
        } else {
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, mRawContactId);
        }
        mBatchOperation.add(builder.build());
    }

    public void addDeleteOp(Uri uri) {
        mBatchOperation.add(newDeleteCpo(uri).build());
    }

    /**
     * Stores that I blocked (or unblocked) the contact; the flag the contact set is kept.
     */
    public void updateBlockPhone(Phone phone, boolean isBlocked, Contact contact) {
        updateBlockState(phone, isBlocked, phone.isContactBlockedYou(), contact);
    }

    /**
     * Stores that the contact blocked (or unblocked) me; my own flag is kept.
     */
    public void updateContactBlockYourPhone(Phone phone, boolean contactBlockedYou, Contact contact) {
        updateBlockState(phone, phone.isBlocked(), contactBlockedYou, contact);
    }

    /**
     * Blocking is per login, so every buddy phone of the contact with that login is relabelled,
     * and the phones held in memory follow.
     */
    private void updateBlockState(Phone phone, boolean isBlocked, boolean contactBlockedYou, Contact contact) {
        for (Phone buddyPhone : contact.getPhones()) {
            // Skips external phones, phones with a negative id that have no stored row to update,
            // and phones of any other login.
            if (buddyPhone.isExternal() || buddyPhone.getId() < 0
                    || !TextUtils.equals(buddyPhone.getLogin(), phone.getLogin())) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                    buildBuddyLabel(phone.getLogin(), isBlocked, contactBlockedYou));
            addUpdateOp(ContentUris.withAppendedId(Data.CONTENT_URI, buddyPhone.getId()), values);
            // The in-memory flags change at once, before the queued label updates are applied.
            buddyPhone.setIsBlocked(isBlocked);
            buddyPhone.setContactBlockedYou(contactBlockedYou);
        }
    }

    /**
     * Example: login "user1" with only the contact's block set gives BUDDY_LABEL + ":user1:B";
     * with no flags the label is just BUDDY_LABEL + ":user1".
     */
    private static String buildBuddyLabel(String login, boolean isBlocked, boolean contactBlockedYou) {
        String label = BUDDY_LABEL + ":" + login;
        if (isBlocked && contactBlockedYou) {
            return label + ":C";
        } else if (isBlocked) {
            return label + ":A";
        } else if (contactBlockedYou) {
            return label + ":B";
        }
        return label;
    }

    private void addInsertOp(ContentValues values) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI));
        if (mIsNewContact) {
            // The back reference is replaced by the raw contact insert's result id when the batch
            // is applied.
            builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBatchOperation.add(builder.withValues(values).build());
    }

    private void addUpdateOp(Uri uri, ContentValues values) {
        // Updates carry no raw contact id; the uri alone selects the row.
        mBatchOperation.add(ContentProviderOperation.newUpdate(asSyncAdapter(uri)).withValues(values).build());
    }

    private static Uri asSyncAdapter(Uri uri) {
        // Marking the caller as a sync adapter means the provider does not flag these changes as
        // dirty for syncing back.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
