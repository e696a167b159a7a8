/*
 * Uploads the phone book to the server and writes the server's answer back into the device
 * contacts. When the account's upload-enable flag is "true", it first deletes app rows for
 * unpaired contacts, then posts every native contact with the "full" method and receives a token.
 * It polls the check endpoint with that token until a delta list of additions and deletions
 * arrives, then applies those deltas as batched contact-provider operations. When upload is off,
 * it posts an empty full list once, tracking this in an account user-data flag. All waiting is
 * done with Thread.sleep on the calling sync thread.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class BuddyContactSyncProvider implements IContactSyncProvider {
    private static final String TAG = "BuddyContactSyncProv";
    /**
     * Account user-data key with three states: empty or unset; "false" after a full upload
     * succeeds; "true" after an empty list has been uploaded.
     */
    private static final String IS_UPLOADED_EMPTY_CONTACTS_LIST = "is_uploaded_empty_contact_list";
    private static final int TOKEN_EXPIRED = 453;
    /**
     * Status code the check endpoint returns while the result is not ready. Only this code makes
     * polling continue.
     */
    private static final int TOKEN_PENDING = 454;
    private static final long WAIT_INITIAL = 500;
    private static final long WAIT_PENDING = 5000;
    /**
     * With WAIT_PENDING at 5000 ms, 100 polls wait at most 500 s, on top of the 500 ms initial
     * wait.
     */
    private static final int SINGLE_TOKEN_RETRY_COUNT = 100;

    private static final String METHOD_FULL_UPLOAD = "full";
    private static final String METHOD_PARTIAL_UPLOAD = "update";
    private static final String METHOD_REMOVE = "remove";

    public static final String BUDDY_CONTACTS_UPLOAD_ENABLE = "contacts_sync_upload_contact_enable";

    @Override
    public void contactSync(Context context, Account account, Bundle extras, SyncResult syncResult) {
        AccountManager accountManager = AccountManager.get(context);
        String contactUploadEnable = accountManager.getUserData(account, BUDDY_CONTACTS_UPLOAD_ENABLE);
        // Boolean.valueOf is true only for "true" (ignoring case), so any other stored text counts
        // as disabled.
        if (!TextUtils.isEmpty(contactUploadEnable) && Boolean.valueOf(contactUploadEnable)) {
            if (uploadFullContactList(context, account)) {
                accountManager.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, Boolean.toString(false));
            }
        } else {
            // Cycle while upload is off: "false" triggers one empty upload, which sets "true"; the
            // next run sees "true" and resets the flag to empty; empty does nothing. If the empty
            // upload fails, the flag stays "false" and the upload is retried on the next sync.
            String isUploadedEmptyContact = accountManager.getUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST);
            if (!TextUtils.isEmpty(isUploadedEmptyContact)) {
                if (Boolean.valueOf(isUploadedEmptyContact)) {
                    accountManager.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "");
                } else if (uploadEmptyContactList(context)) {
                    accountManager.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "true");
                }
            }
        }
    }

    private boolean uploadFullContactList(Context context, Account account) {
        // A null collector means nothing is uploaded and false is returned.
        PhoneBookContactsCollector contactsCollector = PhoneBookContactsCollector.newInstanceWithAllContact(context, account);
        if (contactsCollector != null) {
            // cleanup no paired contacts
            resolveNoPairedContact(context, contactsCollector);
            List<PhoneBookContact> upload = contactsCollector.getAllNativeContacts();
            // An empty phone book returns false without contacting the server, so the empty-list
            // flag keeps its previous value.
            if (!upload.isEmpty()) {
                HttpActionResponse response = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, upload));
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    waitTime(WAIT_INITIAL);
                    // The object in the OK upload response is used as the token string for
                    // polling.
                    List<PhoneBookContact.PhoneDelta> deltaList = downloadContactResponseIfAvailable(context, (String) response.getObj());
                    if (deltaList != null) {
                        markIfHasNewContacts(context, account, deltaList);
                        createAndJoinToNativeContact(context, account, contactsCollector, deltaList);
                    }
                    // Returns true after any OK upload, even when polling gave no delta list, so
                    // the flag still becomes "false".
                    return true;
                }
            }
        }

        return false;
    }

    private boolean uploadEmptyContactList(Context context) {
        // Posts the full method with an empty list. Only the OK status is used; the returned token
        // is not polled.
        HttpActionResponse response = HttpRequestTask.execute(context, new ContactUploadHttpAction(METHOD_FULL_UPLOAD, new ArrayList<PhoneBookContact>()));
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            waitTime(WAIT_INITIAL);
            return true;
        }
        return false;
    }

    private void markIfHasNewContacts(Context context, Account account, List<PhoneBookContact.PhoneDelta> deltaList) {
        boolean hasNewContacts = false;
        for (PhoneBookContact.PhoneDelta delta : deltaList) {
            if (delta.getType() == PhoneBookContact.PhoneDelta.Type.ADD) {
                hasNewContacts = true;
                break;
            }
        }

        // Stored as "true" or "false" under the "has_new_contacts" key. A single ADD delta is
        // enough to make it true.
        AccountManager.get(context).setUserData(account, "has_new_contacts", Boolean.toString(hasNewContacts));
    }

    private void createAndJoinToNativeContact(Context context, Account account,
                                              PhoneBookContactsCollector contactsCollector,
                                              List<PhoneBookContact.PhoneDelta> deltaList) {
        for (PhoneBookContact.PhoneDelta delta : deltaList) {
            new StringBuilder("add contact to buddies:").append(delta);
        }

        // The batch is flushed after any delta that leaves more than 100 operations queued, so one
        // batch can exceed 100 by one delta's operations (for example 98 + 6 = 104). The final
        // execute sends the remainder, or does nothing if the batch is empty.
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact.PhoneDelta delta : deltaList) {
            // Deltas of any other type queue no operations.
            switch (delta.getType()) {
                case ADD:
                    addContactOperations(context, account, contactsCollector, batchOperation, delta);
                    break;
                case DEL:
                    addDelContactOperations(contactsCollector, batchOperation, delta);
                    break;
            }
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    private void addContactOperations(Context context, Account account,
                                      PhoneBookContactsCollector contactsCollector,
                                      BatchOperation batchOperation, PhoneBookContact.PhoneDelta delta) {
        // Precondition: the collector holds a contact for every contact id in the server's deltas.
        // The result is used without a null check.
        PhoneBookContact contact = contactsCollector.getContactById(delta.getContactId());
        ContactOperations contactOperations;
        // A raw contact id above -1 means an app raw contact already exists and is updated.
        // Otherwise a new one is created from the delta's login and number.
        if (contact.getRawContactId() > -1) {
            contactOperations = ContactOperations.updateExistingContact(context, contact.getRawContactId(), batchOperation);
        } else {
            contactOperations = ContactOperations.createNewContact(account, delta.getLogin(),
                    delta.getNumber(), true, batchOperation);
        }
        // The map is keyed by the delta number as sent; a "+" is prepended only when the phone
        // values are written.
        PhoneBookContact.PhoneIds phoneIds = contact.getPhonesMap().get(delta.getNumber());
        // When the number is not in the map, nothing is added beyond what the ContactOperations
        // factory call queued.
        if (phoneIds != null) {
            contactOperations.addName(contact.getDisplayName());
            contactOperations.addPhone("+" + delta.getNumber(), phoneIds.getOriginalNumber(), phoneIds.getPhoneType(), delta.getLogin(), false);
            contactOperations.addFreeActions(delta.getLogin(), phoneIds.getOriginalNumber(), "+" + delta.getNumber(), phoneIds.getPhoneType(), phoneIds.getPhoneLabel());
            contactOperations.addPayActions(phoneIds.getOriginalNumber(), "+" + delta.getNumber(), phoneIds.getPhoneType(), phoneIds.getPhoneLabel());
            // Links the app raw contact to the raw contact id recorded for the native phone entry.
            contactOperations.addAgregationRule(phoneIds.getRawContactId());
        }
    }

    private void addDelContactOperations(PhoneBookContactsCollector contactsCollector,
                                         BatchOperation batchOperation,
                                         PhoneBookContact.PhoneDelta delta) {
        PhoneBookContact contact = contactsCollector.getContactById(delta.getContactId());
        // count is the number of phones on the contact with an app data row (ourId above -1). With
        // two or more, only this delta's phone rows are deleted; with exactly one, the whole app
        // raw contact is deleted; with none, nothing is queued.
        if (contact.getRawContactId() > -1) {
            int count = 0;
            for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()) {
                if (entry.getValue().getOurId() > -1) {
                    count++;
                }
            }
            if (count > 1) {
                PhoneBookContact.PhoneIds phoneIds = contact.getPhonesMap().get(delta.getNumber());
                if (phoneIds != null) {
                    addDelPhoneOperations(batchOperation, phoneIds);
                }
            } else if (count == 1){
                batchOperation.add(ContactOperations.newDeleteCpo(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.getRawContactId())).build());
            } else {
                new StringBuilder("Cannot found matched phone to:").append(delta).append(" on contact:").append(contact);
            }
        }
    }

    /**
     * Deletes the phone's app data row, then each extra row (audio in and out, video, message in
     * and out) whose id is not -1. The first delete is queued without checking its id.
     */
    private void addDelPhoneOperations(BatchOperation batchOperation, PhoneBookContact.PhoneIds phoneIds) {
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurId())).build());
        if (phoneIds.getOurMimeTypedAudioId() != -1) {
            batchOperation.add(ContactOperations.newDeleteCpo(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedAudioId())).build());
        }
        if (phoneIds.getOurMimeTypedAudioOutId() != -1) {
            batchOperation.add(ContactOperations.newDeleteCpo(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedAudioOutId())).build());
        }
        if (phoneIds.getOurMimeTypedVideoId() != -1) {
            batchOperation.add(ContactOperations.newDeleteCpo(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedVideoId())).build());
        }
        if (phoneIds.getOurMimeTypedMessageId() != -1) {
            batchOperation.add(ContactOperations.newDeleteCpo(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedMessageId())).build());
        }
        if (phoneIds.getOurMimeTypedMessageOutId() != -1) {
            batchOperation.add(ContactOperations.newDeleteCpo(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneIds.getOurMimeTypedMessageOutId())).build());
        }
    }

    @SuppressWarnings("unchecked")
    private List<PhoneBookContact.PhoneDelta> downloadContactResponseIfAvailable(Context context, String code) {
        long totalWaitTime = 0;
        for (int i = 0; i < SINGLE_TOKEN_RETRY_COUNT; i++) {
            HttpActionResponse checkResponse = HttpRequestTask.execute(context, new ContactCheckHttpAction(code));
            if (HttpActionResponse.Status.OK.equals(checkResponse.getStatus())) {
                // The unchecked cast relies on the check action putting a PhoneDelta list into
                // every OK response.
                return (List<PhoneBookContact.PhoneDelta>) checkResponse.getObj();
            } else {
                if (checkResponse.getStatusCode() == TOKEN_PENDING) {
                    waitTime(WAIT_PENDING);
                    totalWaitTime += WAIT_PENDING;
                } else {
                    break;
                }
            }
        }
        new StringBuilder("got data after ").append(totalWaitTime / 1000).append(" s");

        return null;
    }

    /**
     * An interrupt ends the wait early. It is logged, and the caller carries on as if the full
     * time had passed.
     */
    private void waitTime(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            Log.e(TAG, "sleep interrupted", e);
        }
    }

    /**
     * Handles each contact the collector reports as unpaired. A contact with one phone loses its
     * whole raw contact. With several phones, the whole raw contact is deleted unless some phone
     * has both a foreign id and an own id; in that case only phones without a foreign id lose
     * their rows. Each contact's batch is applied immediately.
     */
    private void resolveNoPairedContact(Context context, PhoneBookContactsCollector contactsCollector) {
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact contact : contactsCollector.getNoPairedNativeNumbers()) {
            new StringBuilder("Cleanup no paired contact:").append(contact);
            // Example: phone A (foreign 3, own 7) and phone B (foreign -1, own 8). A keeps the
            // contact, so only B's rows are deleted.
            if (contact.getPhonesMap().size() > 1) {
                boolean removeWholeContact = true;
                for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()) {
                    PhoneBookContact.PhoneIds phoneIds = entry.getValue();
                    if (phoneIds.getForeignId() > -1 && phoneIds.getOurId() > -1) {
                        removeWholeContact = false;
                    }
                }
                if (removeWholeContact) {
                    batchOperation.add(ContactOperations.newDeleteCpo(
                            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.getRawContactId())).build());
                } else {
                    for (Map.Entry<String, PhoneBookContact.PhoneIds> entry : contact.getPhonesMap().entrySet()) {
                        PhoneBookContact.PhoneIds phoneIds = entry.getValue();
                        if (phoneIds.getForeignId() == -1) {
                            addDelPhoneOperations(batchOperation, phoneIds);
                        }
                    }
                }
            } else {
                batchOperation.add(ContactOperations.newDeleteCpo(
                        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.getRawContactId())).build());
            }
            try {
                batchOperation.execute();
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "", e);
            }
        }
    }
}
