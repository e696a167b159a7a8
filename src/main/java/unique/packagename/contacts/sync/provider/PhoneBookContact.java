/*
 * Groups one device contact's phone and email data rows by normalized number and records, per
 * number, which data-row ids belong to our account, to another account or to our custom MIME
 * types. The collector calls addPhone once per data row. Rows that normalize to the same number
 * merge into one PhoneIds entry, and an id of -1 means no row of that kind has been seen.
 * isPbxContact turns true once any own-account row carries the label prefix and never resets.
 * parseDeltaContacts separately turns a JSON payload of phone and email entries into PhoneDelta
 * add or delete records.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookContact {
    private long contactId = -1;
    /**
     * Stays -1 until an own-account phone or email row is added; if several such rows arrive, the
     * last one's raw contact id wins.
     */
    private long rawContactId = -1;
    private String displayName = "";
    private boolean isPbxContact = false;
    // by phone number
    private Map<String, PhoneIds> phones = new HashMap<>();

    /**
     * Package-private, so instances come from the collector, which supplies the aggregate contact
     * id and display name of the first kept row.
     */
    PhoneBookContact(long contactId, String displayName) {
        this.contactId = contactId;
        this.displayName = displayName;
    }

    /**
     * mimeType picks which slot of the number's PhoneIds gets phoneId, and a later row of the same
     * kind for the same number overwrites the earlier id. Email addresses go through the same
     * normalization and keying as phone numbers. A MIME type not matched by any case still creates
     * an entry holding only the original number. A null mimeType makes the String switch throw
     * NullPointerException.
     */
    public void addPhone(Account account, String number, int type, String label, String mimeType, String phoneAccountType, long phoneId, long phoneContactRawId) {
        String normalizedNumber = PhoneNumberVippie.normalizeNumber(number);
        // Two spellings that normalize to the same key share one entry, and originalNumber keeps
        // whichever spelling arrived first.
        PhoneIds ids = this.phones.get(normalizedNumber);
        if (ids == null) {
            ids = new PhoneIds();
            ids.setOriginalNumber(number);
            this.phones.put(normalizedNumber, ids);
        }
        switch (mimeType) {
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone":
                ids.setOurMimeTypedAudioId(phoneId);
                break;
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out":
                ids.setOurMimeTypedAudioOutId(phoneId);
                break;
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.video":
                ids.setOurMimeTypedVideoId(phoneId);
                break;
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.message":
                ids.setOurMimeTypedMessageId(phoneId);
                break;
            case "vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out":
                ids.setOurMimeTypedMessageOutId(phoneId);
                break;
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                // Ownership is decided by account type alone, not account name: own-account rows
                // fill ourId and the contact's rawContactId, while rows from any other account
                // fill the foreign fields.
                if (account.type.equals(phoneAccountType)) {
                    this.rawContactId = phoneContactRawId;
                    ids.setOurId(phoneId);
                    // isEmpty guards the null label that a phone row without a custom label
                    // carries.
                    if (!TextUtils.isEmpty(label) && label.startsWith("WhizXpress:")) {
                        // this contact might be active pbx_contact id
                        isPbxContact = true;
                    }
                } else {
                    // The foreign row's raw contact id, type and label are kept per number, unlike
                    // the own-account raw id, which is stored on the contact.
                    ids.setForeignId(phoneId);
                    ids.setRawContactId(phoneContactRawId);
                    ids.setPhoneType(type);
                    ids.setPhoneLabel(label);
                }
                break;
        }
    }

    /**
     * Returns the map itself, so callers iterate and can modify the live entries.
     */
    public Map<String, PhoneIds> getPhonesMap() {
        return phones;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "PhoneBookContact{" +
                "contactId=" + contactId +
                ", rawContactId=" + rawContactId +
                ", isPbxContact=" + isPbxContact +
                ", displayName='" + displayName + '\'' +
                ", phones=" + phones +
                '}';
    }

    public boolean isPbxContact() {
        return isPbxContact;
    }

    /**
     * Both "phones" and "emails" are optional, and a missing array adds nothing. Each element must
     * hold an int "id" and a string "n" (phones) or "e" (emails), or JSONException is thrown. "l"
     * is optional and becomes "" through optString. Phones come before emails in the result.
     * Example: {"phones":[{"id":5,"n":"123"}]} with ADD yields one PhoneDelta(ADD, 5, "123", "").
     */
    public static List<PhoneDelta> parseDeltaContacts(PhoneDelta.Type type, JSONObject data) throws JSONException {
        List<PhoneDelta> deltaNumbers = new ArrayList<>();
        JSONArray phones = data.optJSONArray("phones");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                JSONObject obj = phones.getJSONObject(i);
                deltaNumbers.add(new PhoneDelta(type, obj.getInt("id"), obj.getString("n"), obj.optString("l")));
            }
        }
        JSONArray emails = data.optJSONArray("emails");
        if (emails != null) {
            for (int i = 0; i < emails.length(); i++) {
                JSONObject obj = emails.getJSONObject(i);
                // Email addresses go into the number field, so consumers cannot tell phone deltas
                // from email deltas by type.
                deltaNumbers.add(new PhoneDelta(type, obj.getInt("id"), obj.getString("e"), obj.optString("l")));
            }
        }
        return deltaNumbers;
    }

    /**
     * Immutable record of one added or deleted entry parsed from the JSON payload.
     */
    public static class PhoneDelta {
        public enum Type {ADD, DEL}

        private final Type type;
        /**
         * Holds the JSON "id" value as an int, unlike the long device ids used elsewhere in this
         * class.
         */
        private final int contactId;
        private final String number;
        private final String login;

        public PhoneDelta(Type type, int contactId, String number, String login) {
            this.type = type;
            this.contactId = contactId;
            this.number = number;
            this.login = login;
        }

        public Type getType() {
            return type;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public String toString() {
            return "PhoneDelta{" +
                    "type=" + type +
                    ", contactId=" + contactId +
                    ", number='" + number + '\'' +
                    ", login='" + login + '\'' +
                    '}';
        }
    }

    /**
     * Per-number record of the data-row ids found for one contact. phoneType stays 0 and
     * phoneLabel stays null unless a foreign-account row was seen.
     */
    static class PhoneIds {
        private long foreignId = -1;
        /**
         * Raw contact id of the foreign-account row only; the own-account raw id lives on
         * PhoneBookContact.
         */
        private long rawContactId = -1;
        /**
         * Data-row id of the own-account phone or email row for this number; the collector's
         * getters compare it and foreignId against -1.
         */
        private long ourId = -1;
        private String originalNumber;
        private long ourMimeTypedAudioId = -1;
        private long ourMimeTypedAudioOutId = -1;
        private long ourMimeTypedVideoId = -1;
        private long ourMimeTypedMessageId = -1;
        private long ourMimeTypedMessageOutId = -1;
        private int phoneType;
        private String phoneLabel;

        public int getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(int phoneType) {
            this.phoneType = phoneType;
        }

        public String getPhoneLabel() {
            return phoneLabel;
        }

        public void setPhoneLabel(String phoneLabel) {
            this.phoneLabel = phoneLabel;
        }

        public String getOriginalNumber() {
            return originalNumber;
        }

        public long getForeignId() {
            return foreignId;
        }

        public void setForeignId(long foreignId) {
            this.foreignId = foreignId;
        }

        public long getOurId() {
            return ourId;
        }

        public void setOurId(long ourId) {
            this.ourId = ourId;
        }

        public long getOurMimeTypedAudioId() {
            return ourMimeTypedAudioId;
        }

        public void setOurMimeTypedAudioId(long ourMimeTypedAudioId) {
            this.ourMimeTypedAudioId = ourMimeTypedAudioId;
        }

        public long getOurMimeTypedVideoId() {
            return ourMimeTypedVideoId;
        }

        public void setOurMimeTypedVideoId(long ourMimeTypedVideoId) {
            this.ourMimeTypedVideoId = ourMimeTypedVideoId;
        }

        public long getOurMimeTypedMessageId() {
            return ourMimeTypedMessageId;
        }

        public void setOurMimeTypedMessageId(long ourMimeTypedMessageId) {
            this.ourMimeTypedMessageId = ourMimeTypedMessageId;
        }

        public void setOriginalNumber(String number) {
            this.originalNumber = number;
        }

        public void setRawContactId(long rawContactId) {
            this.rawContactId = rawContactId;
        }

        public long getRawContactId() {
            return rawContactId;
        }

        @Override
        public String toString() {
            return "PhoneIds{" +
                    "foreignId=" + foreignId +
                    ", ourId=" + ourId +
                    ", ourMimeTypedAudioId=" + ourMimeTypedAudioId +
                    ", ourMimeTypedAudioOutId=" + ourMimeTypedAudioOutId +
                    ", ourMimeTypedVideoId=" + ourMimeTypedVideoId +
                    ", ourMimeTypedMessageId=" + ourMimeTypedMessageId +
                    ", ourMimeTypedMessageOutId=" + ourMimeTypedMessageOutId +
                    ", phoneType=" + phoneType +
                    ", phoneLabel='" + phoneLabel + '\'' +
                    '}';
        }

        public void setOurMimeTypedAudioOutId(long ourMimeTypedAudioOutId) {
            this.ourMimeTypedAudioOutId = ourMimeTypedAudioOutId;
        }

        public long getOurMimeTypedAudioOutId() {
            return ourMimeTypedAudioOutId;
        }

        public void setOurMimeTypedMessageOutId(long ourMimeTypedMessageOutId) {
            this.ourMimeTypedMessageOutId = ourMimeTypedMessageOutId;
        }

        public long getOurMimeTypedMessageOutId() {
            return ourMimeTypedMessageOutId;
        }
    }
}
