/*
 * Builds an in-memory snapshot of device contacts by reading phone, email and custom-MIME data
 * rows in contact-id order. A second cursor over raw contacts is walked alongside, so contacts
 * whose raw contact has aggregation_mode 3 are skipped. Each kept contact is stored both in a
 * list, in query order, and in a map by id. newInstanceWithAllContact fills them once, and the
 * getters then filter the list by PBX flag and by which per-number ids are set.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhoneBookContactsCollector {
    /**
     * Package-visible and holding the same objects as contactsByIdMap; both are filled only
     * through newContact.
     */
    List<PhoneBookContact> contactsArray = new ArrayList<>();
    Map<Integer, PhoneBookContact> contactsByIdMap = new HashMap<>();

    public static PhoneBookContactsCollector newInstanceWithAllContact(Context ctx, Account ourAccount) {
        PhoneBookContactsCollector collector = new PhoneBookContactsCollector();
        collector.fetchAllNativePhones(ctx, ourAccount);
        return collector;
    }

    /**
     * Keeps the list and map in step. If the same id were added twice, the map would keep the
     * latest object while the list kept both.
     */
    private PhoneBookContact newContact(Integer contactId, String displayName) {
        PhoneBookContact phoneBookContact = new PhoneBookContact(contactId, displayName);
        contactsArray.add(phoneBookContact);
        contactsByIdMap.put(contactId, phoneBookContact);
        return phoneBookContact;
    }

    private void fetchAllNativePhones(Context ctx, Account ourAccount) {
        // Column indexes used below: 0 contact id, 1 raw contact id, 2 number, 3 type, 4 label, 5
        // display name, 6 account type, 7 MIME type, 8 data-row id. Phone.NUMBER is the shared
        // data1 column, so for email rows index 2 holds the address. Sorting by contact id keeps
        // each contact's rows consecutive, which the walk below relies on. The seven placeholders
        // must match the seven MIME arguments and the cases in addPhone.
        final Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.PhoneLookup._ID
                },
                ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?,?)",
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone",
                        "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out",
                        "vnd.android.cursor.item/vnd.com.voip.whizxpress.video",
                        "vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out",
                        "vnd.android.cursor.item/vnd.com.voip.whizxpress.message"
                },
                ContactsContract.Data.CONTACT_ID
        );

        // Raw contacts are also ordered by contact_id, so this cursor can be advanced in step with
        // the data cursor rather than looked up per row.
        final Cursor cursor = ctx.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        "contact_id",
                        "aggregation_mode"
                },
                null,
                null,
                "contact_id"
        );

        // If either query returns null, nothing is collected and the lists stay empty.
        if (cursor != null) {
            cursor.moveToFirst();
            if (c != null) {
                int lastContactId = -1;
                boolean addNative = false;
                PhoneBookContact lastPhoneBookContact = null;
                try {
                    //get all the data value in the cursor
                    while (c.moveToNext()) {
                        //filter native contact with aggregation_mode = 3
                        if (lastContactId == -1) {
                            // addNative starts true only when the raw cursor already sits on this
                            // contact with a mode other than 3. The loop then advances the raw
                            // cursor while its contact id is lower and takes the mode of each row
                            // it lands on. Example: the data row has contact 7, and the raw cursor
                            // is on contact 5 with mode 0, so addNative is false; it moves to
                            // contact 7 with mode 0, addNative becomes true, and the loop stops
                            // since 7 is not below 7.
                            lastContactId = c.getInt(0);
                            addNative = cursor.getInt(0) == lastContactId && cursor.getInt(1) != 3;
                            while (cursor.getInt(0) < lastContactId) {
                                if (cursor.moveToNext()) {
                                    if (cursor.getInt(1) == 3) {
                                        addNative = false;
                                    } else {
                                        addNative = true;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } else if (lastContactId < c.getInt(0)) {
                            lastContactId = c.getInt(0);
                            addNative = cursor.getInt(0) == lastContactId && cursor.getInt(1) != 3;
                            while (cursor.getInt(0) < lastContactId) {
                                if (cursor.moveToNext()) {
                                    if (cursor.getInt(1) == 3) {
                                        addNative = false;
                                    } else {
                                        addNative = true;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                        if (addNative) {
                            //no need to add the value from sim account
                            if (!"vnd.sec.contact.sim".equals(c.getString(6))) {
                                String mimeType = c.getString(7);
                                long contactId = c.getInt(0);
                                if (lastContactId != contactId) {
                                    lastContactId = c.getInt(0);
                                    lastPhoneBookContact = newContact(lastContactId, c.getString(5));
                                } else {
                                    // Creates the contact on its first kept row. Later rows with
                                    // the same id reuse it, so with sorted input each id gets one
                                    // object.
                                    if (lastPhoneBookContact == null) {
                                        lastPhoneBookContact = newContact(lastContactId, c.getString(5));
                                    } else if (lastPhoneBookContact.getContactId() != lastContactId) {
                                        lastPhoneBookContact = newContact(lastContactId, c.getString(5));
                                    }
                                }
                                // Index 8 is passed as the data-row id and index 1 as the raw
                                // contact id, and addPhone compares index 6 with ourAccount.type.
                                lastPhoneBookContact.addPhone(ourAccount, c.getString(2), c.getInt(3), c.getString(4), mimeType, c.getString(6), c.getLong(8), c.getInt(1));
                            }
                        } else {
                            // Keeps tracking the current id so the next contact's rows trigger a
                            // fresh check.
                            lastContactId = c.getInt(0);
                        }
                    }
                } finally {
                    // Both cursors are closed in finally, so an exception from addPhone still
                    // releases them.
                    c.close();
                    cursor.close();
                }
            }
        }
    }

    @NonNull
    public List<PhoneBookContact> getAllContacts() {
        return contactsArray;
    }

    @NonNull
    public List<PhoneBookContact> getAllNativeContacts() {
        // Builds a new list of contacts whose isPbxContact flag is false, leaving the stored list
        // unchanged.
        List<PhoneBookContact> nativeContacts = new ArrayList<>();
        for (PhoneBookContact contact : contactsArray) {
            if (!contact.isPbxContact()) {
                nativeContacts.add(contact);
            }
        }
        return nativeContacts;
    }

    @NonNull
    public List<PhoneBookContact> getNoMatchedNativeNumbers() {
        // Collects contacts with at least one number that has a foreign-account row but no
        // own-account row. PBX contacts are included, and the break adds each contact at most
        // once.
        List<PhoneBookContact> unMatchContacts = new ArrayList<>();
        for (PhoneBookContact contact : contactsArray) {
            for (Map.Entry<String, PhoneBookContact.PhoneIds> phoneEntry : contact.getPhonesMap().entrySet()) {
                if (phoneEntry.getValue().getForeignId() > -1) {
                    if (phoneEntry.getValue().getOurId() == -1) {
                        unMatchContacts.add(contact);
                        break;
                    }
                }
            }
        }

        return unMatchContacts;
    }

    @NonNull
    public List<PhoneBookContact> getNoPairedNativeNumbers() {
        // Collects non-PBX contacts with any number lacking a foreign-account row, for example a
        // number present only as an own-account or custom-MIME row.
        List<PhoneBookContact> unMatchContacts = new ArrayList<>();
        for (PhoneBookContact contact : contactsArray) {
            if (!contact.isPbxContact()) {
                for (Map.Entry<String, PhoneBookContact.PhoneIds> phoneEntry : contact.getPhonesMap().entrySet()) {
                    if (phoneEntry.getValue().getForeignId() == -1) {
                        unMatchContacts.add(contact);
                        break;
                    }
                }
            }
        }

        return unMatchContacts;
    }

    public boolean isEmpty() {
        return contactsArray.isEmpty();
    }

    public PhoneBookContact getContactById(Integer contactId) {
        // Returns null for ids never collected, including contacts skipped by the aggregation-mode
        // filter.
        return contactsByIdMap.get(contactId);
    }
}
