/*
 * Reads every phone row plus both action mimetypes in one query, sorted by contact id, and folds
 * them into one NativeContact per map key. Native phone rows are keyed by CONTACT_ID and action
 * rows by their SYNC1 value, so both kinds meet on one NativeContact only when SYNC1 holds that
 * contact id. insertOrUpdatePayPhones then diffs each contact and queues inserts, deletes and
 * aggregation rules on a single batch, which contactSync executes once at the end.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

/*
 * Compares the phone numbers of phonebook contacts (SIM contacts excluded) with the
 * phone.out / message.out action rows of this app. Action rows whose number is no longer
 * among the contact's native phones are deleted; for contacts without an own raw contact
 * a new one is created and aggregated with the contact's native raw contacts.
 */
public class PayCallToAllPhoneBookContactSyncProvider implements IContactSyncProvider {
    private static final String TAG = "PayCallToAllPhoneBookC";

    @Override
    public void contactSync(final Context context, final Account account, final Bundle extras, final SyncResult syncResult) {
        // Column positions used below: 0 _ID, 1 CONTACT_ID, 2 RAW_CONTACT_ID, 3 number (DATA1, the
        // same column for action rows), 4 account type, 5 display name, 6 mimetype, 7 DATA3, 8
        // SYNC1.
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new
                        String[]{ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA3, ContactsContract.Data.SYNC1},
                // mimetype
                ContactsContract.Data.MIMETYPE + " IN (?,?, ?)",
                // filter
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out", "vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out"},
                // Sort
                ContactsContract.Data.CONTACT_ID);

        HashMap<Long, NativeContact> contactsHashMap = new HashMap<>();

        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String accountType = c.getString(4);
                    // Rows belonging to the SIM account type are skipped entirely.
                    if ("vnd.sec.contact.sim".equals(accountType)) {
                        continue;
                    }
                    String mimetype = c.getString(6);
                    if ("vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out".equals(mimetype)) {
                        // For action rows, the row's own raw contact id is passed, so the
                        // NativeContact learns which raw contact belongs to this app.
                        NativeContact contact = getPhonebookContact(c.getLong(8), c.getLong(2), c.getString(5), contactsHashMap);
                        // Both action rows for the same number share one OurPhoneUriId, created by
                        // whichever of the two is read first.
                        OurPhoneUriId pair = contact.ourPhones.get(c.getString(3));
                        if (pair == null) {
                            pair = new OurPhoneUriId();
                            contact.ourPhones.put(c.getString(3), pair);
                        }
                        pair.phoneId = c.getLong(0);
                    } else if ("vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out".equals(mimetype)) {
                        NativeContact contact = getPhonebookContact(c.getLong(8), c.getLong(2), c.getString(5), contactsHashMap);
                        OurPhoneUriId pair = contact.ourPhones.get(c.getString(3));
                        if (pair == null) {
                            pair = new OurPhoneUriId();
                            contact.ourPhones.put(c.getString(3), pair);
                        }
                        pair.messageId = c.getLong(0);
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                        //ignore phone records written by this app
                        if (!"WhizXpress".equals(c.getString(7))) {
                            // A native phone passes -1 as raw id, so it never claims a raw
                            // contact; only action rows set rawContactId. DATA3 is the phone LABEL
                            // column, and rows carrying this app's label are excluded.
                            NativeContact contact = getPhonebookContact(c.getLong(1), -1L, c.getString(5), contactsHashMap);
                            contact.nativePhones.add(c.getString(3));
                            contact.nativeRawIds.add(c.getLong(2));
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        insertOrUpdatePayPhones(context, account, contactsHashMap, batchOperation);
        batchOperation.execute();
    }

    /**
     * Get-or-create by key. A -1 raw id is replaced by the first real one supplied. Example: a
     * native phone row creates the entry with -1, and a later action row with raw id 55 sets it to
     * 55.
     */
    private NativeContact getPhonebookContact(long id, long rawContactId, String name, Map<Long, NativeContact> contactsHashMap) {
        NativeContact contact = contactsHashMap.get(id);
        if (contact == null) {
            contact = new NativeContact(id, rawContactId, name);
            contactsHashMap.put(id, contact);
        } else if (contact.rawContactId == -1) {
            contact.rawContactId = rawContactId;
        }
        return contact;
    }

    /**
     * For each collected contact, it cancels out numbers present on both sides and queues deletes
     * for stale action rows. Contacts without an app raw contact get a new one linked by
     * aggregation rules. It flushes the batch when it grows past 400 operations.
     */
    private void insertOrUpdatePayPhones(Context context, Account account, Map<Long, NativeContact> contactHashMap, BatchOperation batchOperation) {
        for (Map.Entry<Long, NativeContact> entry : contactHashMap.entrySet()) {
            NativeContact contact = entry.getValue();
            // The loop iterates over a copy, so removing keys from contact.ourPhones inside it
            // cannot throw ConcurrentModificationException.
            Map<String, OurPhoneUriId> ourPhones = new HashMap<>();
            ourPhones.putAll(contact.ourPhones);
            for (String ourPhoneKey : ourPhones.keySet()) {
                // Afterwards, nativePhones holds numbers with no action rows and ourPhones holds
                // action rows whose number is gone. Example: native {111,222}, ours {222,333}
                // leaves native {111} and ours {333}.
                if (contact.nativePhones.contains(ourPhoneKey)) //phone number already in contact
                {
                    contact.nativePhones.remove(ourPhoneKey); //remove as insert phone
                    contact.ourPhones.remove(ourPhoneKey); // remove from expired phones
                }
            }

            if (!contact.nativePhones.isEmpty() || !contact.ourPhones.isEmpty())
            {
                ContactOperations contactOperations;
                // -1 means no raw contact of this app was seen, so a new one is created under the
                // contact's display name.
                if (contact.rawContactId == -1) {
                    contactOperations = ContactOperations.createNewContact(account, null, null, true, batchOperation);
                    contactOperations.addName(contact.displayName);
                } else {
                    contactOperations = ContactOperations.updateExistingContact(context, contact.rawContactId, batchOperation);
                }
                for (String phoneKey : contact.nativePhones) {
                }
                for (String str : contact.ourPhones.keySet()) {
                    OurPhoneUriId pair = contact.ourPhones.get(str);
                    // Zero is the field default, meaning no row of that action type was read for
                    // this number.
                    if (pair.phoneId != 0) {
                        contactOperations.addDeleteOp(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, pair.phoneId));
                    }
                    if (pair.messageId != 0) {
                        contactOperations.addDeleteOp(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, pair.messageId));
                    }
                }
                // A newly created raw contact gets an aggregation rule with each native raw
                // contact, so it joins the same aggregated contact.
                if (contact.rawContactId == -1) {
                    for (long rawId : contact.nativeRawIds) {
                        contactOperations.addAgregationRule(rawId);
                    }
                }
            }

            if (batchOperation.size() > 400) {
                batchOperation.execute();
            }
        }
    }

    /**
     * Data row ids of the phone.out and message.out rows for one number; each stays 0 if that row
     * was not found.
     */
    class OurPhoneUriId {
        private OurPhoneUriId() {
        }

        long phoneId;
        long messageId;
    }

    /**
     * Accumulator for one map key, filled while the cursor is read and consumed by
     * insertOrUpdatePayPhones.
     */
    static class NativeContact {
        NativeContact(long id, long rawId, String name) {
            contactId = id;
            rawContactId = rawId;
            displayName = name;
        }

        long contactId = -1;
        /**
         * Stays -1 until an action row supplies a raw contact id; insertOrUpdatePayPhones uses -1
         * to decide between creating and updating.
         */
        long rawContactId = -1;
        String displayName = "";
        Set<String> nativePhones = new HashSet<>();
        Set<Long> nativeRawIds = new HashSet<>();
        String mimetype;
        Map<String, OurPhoneUriId> ourPhones = new HashMap<>();
    }
}
