/*
 * Handles text commands that add or remove phone numbers on synced contacts and change their
 * blocked state. processCommand acts only when the app account exists and carries a non-empty
 * user-data flag. process then splits the text into a command and a JSON payload and dispatches
 * it. The add and delete paths turn the payload into PhoneDelta entries, find each matching
 * contact, and queue raw-contact and data-row operations in one BatchOperation executed after all
 * entries; block changes run in their own batch per contact.
 */
package unique.packagename.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact;

public class SiplinkCommand implements ICommand {

    private static final String TAG = "SiplinkCommand";

    private static final String COMMAND_ADD_CONTACT = "contacts add";
    private static final String COMMAND_DEL_CONTACT = "contacts del";

    public static final String SIPLINK_COMMAND_PREFIX = "SIPLINK_COMMAND";

    @Override
    public boolean matchTo(String type) {
        if (type.startsWith(SIPLINK_COMMAND_PREFIX)) {
            return true;
        }
        return false;
    }

    @Override
    public void processCommand(Context context, String subType, String data) {

        // Without an account nothing runs. With one, the command is dropped, not queued, unless
        // the user-data flag is non-empty.
        Account account = Authenticator.getAccount(context);
        boolean isSynced = false;
        if (account != null) {
            String isSyncedStr = AccountManager.get(context).getUserData(account, "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC");
            if (!TextUtils.isEmpty(isSyncedStr)) {
                isSynced = true;
            }
        } else {
            return;
        }

        if (isSynced) {
            process(context, account, data);
        }
    }

    private void process(Context context, Account account, String data) {

        String command = null;
        String commandData = null;

        // Two formats are accepted: 'PREFIX:command:payload' and 'command:payload'. Only the first
        // one or two colons split the text, so the JSON payload may contain colons. For example,
        // 'SIPLINK_COMMAND: Contacts Add :{"phones":[]}' gives command 'contacts add' and payload
        // '{"phones":[]}'.
        if (data.startsWith(SIPLINK_COMMAND_PREFIX)) {

            int firstColumn = data.indexOf(":");
            int secondColumn = data.indexOf(":", firstColumn + 1);

            // With the prefix present, the first colon sits at index 15 or later, so this check
            // fails only when a colon is missing.
            if (firstColumn > 0 && secondColumn > 0) {
                command = data.substring(firstColumn + 1, secondColumn).trim().toLowerCase();

                commandData = data.substring(secondColumn + 1);
            }
        } else {

            int firstColumn = data.indexOf(":");
            if (firstColumn > 0) {
                command = data.substring(0, firstColumn).trim().toLowerCase();

                commandData = data.substring(firstColumn + 1);
            }
        }

        // A missing separator or an empty side ends processing here, which also keeps the string
        // switch below from receiving null.
        if (TextUtils.isEmpty(command) || TextUtils.isEmpty(commandData)) {
            return;
        }

        // Commands are compared after trimming and lower-casing; any other command is ignored.
        switch (command) {
            case COMMAND_ADD_CONTACT:
                processAddContact(context, account, commandData);
                break;
            case COMMAND_DEL_CONTACT:
                processDelContact(context, account, commandData);
                break;
        }
    }

    private void processAddContact(Context context, Account account, String data) {
        try {
            // jb serves the key checks below, while the delta parser gets a second parse of the
            // same text.
            JSONObject jb = new JSONObject(data);

            List<PhoneBookContact.PhoneDelta> deltaContacts = PhoneBookContact.parseDeltaContacts
                    (PhoneBookContact.PhoneDelta.Type.ADD, new JSONObject(data));

            // Number changes run only when deltas were parsed and the payload has a 'phones' key,
            // and they are executed before any block change.
            if (!deltaContacts.isEmpty()) {
                if (jb.has("phones")) {
                    updateContactsNumbers(context, account, deltaContacts);
                }
            }

            // 'blocked' and 'unblocked' each hold one phone number. Both may appear in one payload
            // and are handled in that order.
            if (jb.has("blocked")) {
                processBlockUnblockContact(context, jb.getString("blocked"), true);
            }

            if (jb.has("unblocked")) {
                processBlockUnblockContact(context, jb.getString("unblocked"), false);
            }

        } catch (JSONException e) {
            // A JSON error stops the rest of this payload; steps already executed stay applied.
            Log.e(TAG, "", e);
        }
    }

    private void processBlockUnblockContact(Context context, String number, boolean block) {
        // The contact is looked up by number; without a contact or a first buddy phone nothing
        // changes.
        Contact contact = ((ContactsDAO) ContactsDAOProvider.getProvider()).readPartialDataByPhone(number, "", true);
        if (contact != null) {
            Phone phone = contact.getFirstBuddyPhone();
            if (phone != null) {
                // A write happens only when the requested state differs from the phone's current
                // blocked flag, so repeating a command does nothing.
                if (phone.isContactBlockedYou() && !block) {
                    updateContactBlockState(context, contact, false);
                }
                if (!phone.isContactBlockedYou() && block) {
                    updateContactBlockState(context, contact, true);
                }
            }
        }
    }

    private void updateContactBlockState(Context context, Contact contact, boolean isBlocked) {
        // Each block change gets its own batch on the contact's buddy raw contact, executed at
        // once.
        BatchOperation operation = new BatchOperation(context, context.getContentResolver());
        ContactOperations ops = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), operation);
        ops.updateContactBlockYourPhone(contact.getFirstBuddyPhone(), isBlocked, contact);
        operation.execute();
    }

    private void processDelContact(Context context, Account account, String data) {
        try {
            JSONObject jb = new JSONObject(data);

            List<PhoneBookContact.PhoneDelta> deltaContacts = PhoneBookContact.parseDeltaContacts
                    (PhoneBookContact.PhoneDelta.Type.DEL, jb);

            // Unlike the add path, deletion needs no 'phones' key, only a non-empty delta list.
            if (!deltaContacts.isEmpty()) {
                updateContactsNumbers(context, account, deltaContacts);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void updateContactsNumbers(Context context, Account account, List<PhoneBookContact.PhoneDelta> deltaContacts) {
        // One batch collects the operations for all deltas and is executed once after the loop, so
        // nothing is written until every delta is processed.
        BatchOperation syncOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact.PhoneDelta deltaContact : deltaContacts) {

            // Lookup is by phone number first, then by the delta's contact id. A delta matched by
            // neither adds no operation.
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(deltaContact.getNumber(), true);
            if (contact == null) {
                contact = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(deltaContact.getContactId()));
            }

            if (contact != null) {
                switch (deltaContact.getType()) {
                    case ADD:
                        addContactPhones(context, account, syncOperation, deltaContact, contact);
                        break;
                    case DEL:
                        delContactPhones(context, account, syncOperation, deltaContact, contact);
                        break;
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Cannot found matched contact to:").append(deltaContact);
            }
        }
        syncOperation.execute();
    }

    private void addContactPhones(Context context, Account account, BatchOperation syncOperation,
                                  PhoneBookContact.PhoneDelta deltaContact, Contact contact) {

        // Only the first external phone that matches produces operations. Matching non-external
        // phones are skipped, and the loop continues past them.
        for (Phone phone : contact.getPhones()) {

            // A local number with a leading zero may match the delta's number without it
            boolean foundByMathedCode = false;
            if (phone.getNormalizedNumber().startsWith("0") && !phone.getNormalizedNumber().startsWith("00")) {

                // Example: local '0612345678' becomes '612345678', which is contained in a delta
                // number '33612345678', so the two match. Numbers starting with '00' are left out
                // of this rule.
                String numberWithoutZero = phone.getNormalizedNumber().replaceFirst("0", "");
                foundByMathedCode = deltaContact.getNumber().contains(numberWithoutZero);
            }

            // Four rules count as a match: equal numbers, the delta number containing the
            // space-free local number, the leading-zero rule, or the space-free local number
            // containing the delta number.
            if (phone.getNormalizedNumber().equals(deltaContact.getNumber())
                    || deltaContact.getNumber().contains(phone.getNormalizedNumber().replaceAll(" ", ""))
                    || foundByMathedCode
                    || phone.getNormalizedNumber().replaceAll(" ", "").contains(deltaContact.getNumber())) {

                if (phone.isExternal()) {

                    ContactOperations ops = null;
                    // A positive buddy raw id means a buddy raw contact already exists and is
                    // updated. Otherwise a new one is created for the account with the delta's
                    // login and number.
                    if (contact.getBuddyRawId() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("add buddy phone to contact (buddy exist):").append(contact).append(" number:").append(deltaContact);
                        ops = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), syncOperation);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("add buddy phone to contact (new buddy):").append(contact).append(" number:").append(deltaContact);
                        ops = ContactOperations.createNewContact(account, deltaContact.getLogin(), deltaContact.getNumber(), true, syncOperation);
                    }
                    ops.addName(contact.getDisplayName());
                    // The delta number is written with a '+' in front, next to the local number
                    // and its type, in the phone, free-action and pay-action rows.
                    ops.addPhone("+" + deltaContact.getNumber(), phone.getNumber(), phone.getType(), deltaContact.getLogin(), false);
                    ops.addFreeActions(deltaContact.getLogin(), phone.getNumber(), "+" + deltaContact.getNumber(), phone.getType(), phone.getTypeName());
                    ops.addPayActions(phone.getNumber(), "+" + deltaContact.getNumber(), phone.getType(), phone.getTypeName());

                    // One aggregation rule is added for each foreign raw id of the contact.
                    for (Long rawId : contact.getForeignRawIds()) {
                        ops.addAgregationRule(rawId);
                    }
                    break;
                }
            }
        }
    }

    private void delContactPhones(Context context, Account account, BatchOperation syncOperation,
                                  PhoneBookContact.PhoneDelta deltaContact, Contact contact) {

        // Counts the non-external phones; this count decides below whether one number or the whole
        // buddy raw contact is removed.
        int foundBuddyPhones = 0;
        for (Phone phone : contact.getPhones()) {
            if (!phone.isExternal()) {
                ++foundBuddyPhones;
            }
        }
        for (Phone phone : contact.getPhones()) {

            boolean foundByMathedCode = false;
            if (phone.getNormalizedNumber().startsWith("0") && !phone.getNormalizedNumber().startsWith("00")) {

                String numberWithoutZero = phone.getNormalizedNumber().replaceFirst("0", "");
                foundByMathedCode = deltaContact.getNumber().contains(numberWithoutZero);
            }

            if (phone.getNormalizedNumber().equals(deltaContact.getNumber())
                    || deltaContact.getNumber().contains(phone.getNormalizedNumber().replaceAll(" ", ""))
                    || foundByMathedCode
                    || phone.getNormalizedNumber().replaceAll(" ", "").contains(deltaContact.getNumber())) {

                // The first matching phone, external or not, decides the outcome and ends the
                // loop. Two or more non-external phones remove only the login's data rows. Exactly
                // one removes the raw contact at getBuddyRawId. None removes nothing.
                if (foundBuddyPhones > 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("del buddy phone for contact:").append(contact).append(" number:").append(deltaContact);

                    buildDelOperationsForPhone(context, account, syncOperation, deltaContact, contact);
                } else if (foundBuddyPhones == 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("del buddy contact with phones:").append(contact).append(" number:").append(deltaContact);
                    Uri rowUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.getBuddyRawId());
                    syncOperation.add(ContactOperations.newDeleteCpo(rowUri).build());
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Cannot found matched phone to:").append(deltaContact).append(" on contact:").append(contact);
                }
                break;
            }
        }
    }

    private void buildDelOperationsForPhone(Context context, Account account, BatchOperation syncOperation,
                                            PhoneBookContact.PhoneDelta deltaContact, Contact contact) {

        Uri batchContentUri = Data.CONTENT_URI;
        batchContentUri = batchContentUri.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        // Selects data rows whose SYNC1 equals the delta's login and whose contact id is this
        // contact. The rows are limited to the standard phone mimetype and the listed custom
        // phone, video and message mimetypes.
        final Cursor c = context.getContentResolver().query(batchContentUri, new String[]{Data._ID},
                Data.SYNC1 + "=? AND " + Data.CONTACT_ID + "=?" +
                        " AND " + Data.MIMETYPE + " IN ('vnd.android.cursor.item/phone_v2',"
                        + "'vnd.android.cursor.item/vnd.com.voip.whizxpress.phone',"
                        + "'vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out',"
                        + "'vnd.android.cursor.item/vnd.com.voip.whizxpress.video',"
                        + "'vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out',"
                        + "'vnd.android.cursor.item/vnd.com.voip.whizxpress.message')",
                new String[]{deltaContact.getLogin(), Long.toString(contact.getId())}, null);

        if (c != null) {
            while (c.moveToNext()) {

                // Each row id becomes a delete on the plain Data URI, queued in the shared batch
                // that updateContactsNumbers executes. A null cursor queues nothing.
                int rowId = c.getInt(0);

                Uri rowUri = ContentUris.withAppendedId(Data.CONTENT_URI, rowId);
                syncOperation.add(ContactOperations.newDeleteCpo(rowUri).build());
            }
            c.close();
        }
    }
}
