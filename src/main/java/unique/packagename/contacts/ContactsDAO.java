/*
 * Reads contacts from the Android contacts provider and keeps them in memory under several keys:
 * contact id, lookup key, phone number or login (full and partial results kept apart), and an
 * event's search reference. A partial read builds a Contact straight from phone, email or
 * phone-lookup rows. A full read resolves contact ids and then loads the Contacts row plus its
 * phone, email, photo and video data rows through parseExtraData. Most synchronous fetchers check
 * READ_CONTACTS, clear the cache if a change timer has expired, answer from the cache, and
 * otherwise query and store the result, null included. The callback variants answer from the cache
 * or run an AsyncTask over the same readers. The content observer registered in the constructor
 * only moves a static timestamp forward; the cache is cleared by the next fetch that runs after
 * that time.
 */
package unique.packagename.contacts;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DisplayPhoto;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;

public class ContactsDAO implements IContactsDAO {
    private static final String TAG = "ContactsDAO";

    /**
     * Mime type of the data rows read as video data; it is part of the filter below and is
     * recognised in parseExtraData.
     */
    private static final String VIDEO_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.video";

    /**
     * Only data rows of these four mime types are returned to parseExtraData; it ignores any other
     * kind.
     */
    private static final String[] MIMETYPES_TO_FILTER = {
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            Photo.CONTENT_ITEM_TYPE,
            Email.CONTENT_ITEM_TYPE,
            VIDEO_CONTENT_ITEM_TYPE
    };
    /**
     * The mime types are quoted straight into the SQL, giving a selection like "mimetype in
     * ('a','b','c','d') AND contact_id =?", so the contact id is the only bound argument.
     */
    private static final String WHERE =
            RawContactsEntity.MIMETYPE + " in ('" + TextUtils.join("','", MIMETYPES_TO_FILTER) + "') AND " +
                    RawContactsEntity.CONTACT_ID + " =?";
    /**
     * Column order here is part of the contract with the *_INDEX constants below; inserting or
     * reordering a column shifts every index after it.
     */
    private static final String[] PROJECTION = new String[]{
            RawContactsEntity.DATA_ID,
            RawContactsEntity._ID,
            RawContactsEntity.MIMETYPE,
            RawContacts.ACCOUNT_TYPE,
            RawContactsEntity.DATA1,
            RawContactsEntity.DATA2,
            RawContactsEntity.DATA3,
            RawContactsEntity.DATA10,
            RawContactsEntity.DATA11,
            Photo.PHOTO_FILE_ID
    };
    /**
     * Positions in PROJECTION. DATA1..DATA3 serve as number, type and label for phone rows and as
     * address, type and label for email rows, while DATA10 and DATA11 carry the video file id and
     * timestamp.
     */
    private static final int DATA_ID_INDEX = 0;
    private static final int RAW_CONTACT_ID_INDEX = 1;
    private static final int MIMETYPE_INDEX = 2;
    private static final int ACC_TYPE_INDEX = 3;
    private static final int NUMBER_INDEX = 4;
    private static final int TYPE_INDEX = 5;
    private static final int LABEL_INDEX = 6;
    private static final int VIDEO_FILE_ID_INDEX = 7;
    private static final int VIDEO_TIMESTAMP_INDEX = 8;
    private static final int PHOTO_FILE_ID_INDEX = 9;
    /**
     * Milliseconds added to the current time whenever the observer sees a change, so the cache
     * outlives a provider change by at least ten seconds.
     */
    private static final int CONTACT_REFRESH_DELAY = 10000;
    /**
     * Only change URIs starting with this authority prefix arm the refresh timer.
     */
    private static final String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";

    private ContentResolver mResolver;
    private Context mContext;
    private ContactsContentObserver mObserver;

    /**
     * Holds every cached lookup. Each map is wrapped by synchronizedMap so that single get, put
     * and containsKey calls from worker threads and the main thread don't corrupt it. A key mapped
     * to null records a lookup that found nothing, and containsKey then answers without querying
     * again.
     */
    static class Cache {
        /**
         * Contact id to contact, filled by id lookups and by full reads.
         */
        private Map<Long, Contact> map = Collections.synchronizedMap(new HashMap<Long, Contact>());
        /**
         * Phone number or login to the result of a full read via fetchFullDataByPhone.
         */
        private Map<String, Contact> phoneToFullContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        /**
         * Phone number or login to the result of readPartialDataByPhone, which has no raw-contact
         * extras.
         */
        private Map<String, Contact> phoneToPartialContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        /**
         * Keyed by the group-chat sender or the event number; it holds full or partial results,
         * depending on which read ran first.
         */
        private Map<String, Contact> searchReferenceToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
        /**
         * Lookup key to contact, filled by lookup-key reads and by full reads.
         */
        private Map<String, Contact> lookupToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());

        private Cache() {
        }
    }

    /**
     * One cache per DAO instance; the refresh timestamp below, by contrast, is static.
     */
    private Cache sCache = new Cache();
    /**
     * Only clearCache takes this lock, so concurrent clears can't interleave their five map
     * clears.
     */
    private Object mLock = new Object();

    /**
     * Shared by every instance and written by the observer; 0 means no change is pending,
     * otherwise it is the epoch millisecond after which the next fetch clears the cache.
     */
    private static long nextAllowedContactRefreshTimestamp = 0;

    /**
     * Registers the observer only when READ_CONTACTS is already granted; if permission is granted
     * later, this instance never arms the refresh timer.
     */
    public ContactsDAO(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();

        // With a null handler, onChange is called directly on the thread delivering the
        // notification instead of being posted to a looper.
        mObserver = new ContactsContentObserver(null);
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // notifyForDescendants is true, so changes to any URI below the Contacts URI reach
                // the observer.
                mResolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
            }
        } catch (SecurityException se) {
            Log.e(TAG, "", se);
        }
        clearCache();
    }


    private Uri getAndroidContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /*This function reads Contact by number, or by the Login or displayName when searchForLogin is set*/
    private Contact fetchFullDataByPhone(String number, String displayNameOrNumber, boolean searchForLogin) {
        // Each row with a positive contact id is loaded through fetchByContactId, which also
        // caches it, and the last such row decides the result; no rows, or a null cursor, gives
        // null.
        Cursor cursor;
        if (searchForLogin) {
            final Uri uri;
            Account account = Authenticator.getAccount(mContext);

            // The account name and type query parameters limit the match to data rows of the app's
            // own account.
            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                    .build();

            // SYNC2 is compared with the display name or login when one is given, otherwise with
            // the number; SYNC1 is always compared with the number. For example ("bob", "123")
            // queries SYNC2='bob' OR SYNC1='123', and ("", "123") queries both columns for '123'.
            String[] params = TextUtils.isEmpty(displayNameOrNumber) ? new String[]{number, number} : new String[]{displayNameOrNumber, number};
            cursor = mResolver.query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY},
                    ContactsContract.Data.SYNC2 + "=? OR " + ContactsContract.Data.SYNC1 + "=?",
                    params,
                    null);
        } else {
            // PhoneLookup matches by phone number, not by exact text; encoding keeps characters
            // such as '+' or '#' intact in the path segment.
            cursor = mResolver.query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
                    , new String[]{
                            PhoneLookup._ID, PhoneLookup.LOOKUP_KEY
                    }
                    , null, null, null);
        }
        Contact contact = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(0) > 0) {
                    contact = fetchByContactId(cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Returns a Contact built from the matching rows without loading raw-contact photo, video or
     * foreign ids; an empty number returns null before any query. In login mode, phone rows of the
     * app's account are read first and email rows are then merged into the same object.
     */
    public Contact readPartialDataByPhone(String number, String displayNameOrNumber, boolean searchForLogin) {
        if (TextUtils.isEmpty(number)) return null;
        Contact contact;
        if (searchForLogin) {
            final Uri uri;
            Account account = Authenticator.getAccount(mContext);

            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                    .build();


            String[] params = TextUtils.isEmpty(displayNameOrNumber) ? new String[]{number, number} : new String[]{displayNameOrNumber, number};
            // createContact reads columns 0 to 8 by position, so this order must stay aligned with
            // the one in the email query and in the PhoneLookup branch; the data _ID and
            // RAW_CONTACT_ID are found by name.
            Cursor mobileCursor = mResolver.query(uri,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.STARRED,
                            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Data.PHOTO_URI,
                            ContactsContract.Data._ID,
                            ContactsContract.Data.RAW_CONTACT_ID,
                    },
                    ContactsContract.Data.SYNC2 + "=? OR " + ContactsContract.Data.SYNC1 + "=?",
                    params,
                    null);
            contact = createContact(number, mobileCursor, null);

            // also trying to find the contact among email data
            Uri emailUri = Email.CONTENT_URI.buildUpon().build();
            // This query has no account restriction, and DATA1 is matched as a substring, so
            // number "12" also matches an address containing "a12b"; any '%' or '_' in the number
            // act as wildcards.
            Cursor emailCursor = mResolver.query(emailUri,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.LOOKUP_KEY,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.STARRED,
                            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Data.PHOTO_URI,
                            ContactsContract.Data._ID,
                            ContactsContract.Data.RAW_CONTACT_ID,
                    },
                    ContactsContract.Data.DATA1 + " LIKE ?",
                    new String[]{"%" + number + "%"},
                    null);

            // Passing the contact from the phone query lets email rows add phones to it instead of
            // starting a new one.
            contact = createContact(number, emailCursor, contact);
        } else {
            // This projection has no RAW_CONTACT_ID, and its "_id" (the contact id) sits at index
            // 0, so createContact leaves the buddy raw id unset here and gives buddy phones an id
            // of -1.
            Cursor cursor = mResolver.query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
                    , new String[]{
                            PhoneLookup._ID,
                            PhoneLookup.LOOKUP_KEY,
                            PhoneLookup.DISPLAY_NAME,
                            PhoneLookup.STARRED,
                            PhoneLookup.PHOTO_THUMBNAIL_URI,
                            PhoneLookup.LABEL,
                            PhoneLookup.TYPE,
                            PhoneLookup.NUMBER,
                            ContactsContract.Data.PHOTO_URI
                    }
                    , null, null, null);

            contact = createContact(number, cursor, null);
        }
        return contact;
    }

    /**
     * Walks every row, always into a single Contact. Header fields are rewritten when the contact
     * is new, when the row's contact id differs, or when the row's number equals matchNumber. Rows
     * of contacts 5 then 9 therefore end with contact 9's header but phones from both. A null
     * cursor returns the passed contact unchanged, which may be null.
     */
    @Nullable
    private Contact createContact(String matchNumber, Cursor cursor, Contact contact) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                if (contact == null || contact.getId() != contactId ||
                        matchNumber.equals(cursor.getString(7))) {
                    if (contact == null) {
                        contact = new Contact();
                    }
                    contact.setId(contactId);
                    contact.setLookupKey(cursor.getString(1));
                    contact.setDisplayName(cursor.getString(2));
                    contact.setFavorite(cursor.getInt(3) == 1);
                    contact.setThumbnailUri(cursor.getString(4));
                    contact.setPhotoUri(cursor.getString(8));
                }
                // Every row adds one phone, and every phone uses matchNumber as its default number
                // rather than the row's own number column.
                int type = cursor.getInt(6);
                String label = cursor.getString(5);
                // Labels with this prefix mark numbers of the app's own account; newBuddyPhone
                // decodes number and block flags from the label.
                if (!TextUtils.isEmpty(label) && label.startsWith("WhizXpress")) {
                    // number belonging to the app's own account
                    int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
                    // The test is > 0, not >= 0: column 0 is the contact id in these projections,
                    // so a match there is treated the same as an absent column (-1).
                    if (index > 0) {
                        contact.setBuddyRawId(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                    // In the login and email projections "_id" is column 9, the data row id; in
                    // the PhoneLookup projection it is column 0, so the id becomes -1.
                    long id = index > 0 ? cursor.getLong(index) : -1;
                    contact.addPhone(this.newBuddyPhone(matchNumber, label, type, id));
                } else {
                    // The native phone keeps the row's label but takes matchNumber as its number.
                    contact.addPhone(Phone.newNativePhone(matchNumber, type, cursor.getString(5)));
                }
            }
            cursor.close();
        }

        return contact;
    }

    /**
     * Splits a prefixed label at ':'; a third part of "A" or "C" sets isBlocked, and "B" or "C"
     * sets contactBlockedYou. For example "<prefix>:123:C" gives number 123 with both flags true,
     * while a label with no ':' keeps the whole label as number and both flags false. A null or
     * unprefixed label becomes the number unchanged.
     */
    private Phone newBuddyPhone(String defaultNumber, String label, int type, long rawId) {
        boolean isBlocked = false;
        boolean contactBlockedYou = false;
        String number = label;
        String displayName = null;

        if (number != null && number.startsWith("WhizXpress")) {
            String[] split = label.split(":");
            isBlocked = split.length == 3 && (split[2].equals("A") || split[2].equals("C"));
            contactBlockedYou = split.length == 3 && (split[2].equals("B") || split[2].equals("C"));
            number = split.length < 2 ? label : split[1];
            // A display name is given only to TYPE_CUSTOM entries; any other type leaves it null.
            displayName = type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? "WhizXpress" : null;
        }
        Phone phone = new Phone(defaultNumber, number, type, displayName, false);
        // Callers pass the data row id (or -1) here, not a raw contact id.
        phone.setId(rawId);
        phone.setIsBlocked(isBlocked);
        phone.setContactBlockedYou(contactBlockedYou);

        return phone;
    }

    /**
     * With an empty lookup key the Contacts row is selected by id, otherwise through the lookup
     * URI, in which case the contactId argument is ignored. Only the first row is used, and no row
     * gives null without touching the data rows.
     */
    public Contact readByContactIdOrLookupKey(long contactId, String lookupKey) {
        Cursor cursor;
        if (TextUtils.isEmpty(lookupKey)) {
            cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.PHOTO_URI
                    }
                    , ContactsContract.Contacts._ID + " = " + contactId
                    , null, null);
        } else {
            cursor = mResolver.query(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
                    , new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                            ContactsContract.Contacts.PHOTO_URI
                    }
                    , null, null, null);
        }
        Contact contact = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                contact = new Contact();
                // Reassigning the parameter matters for lookup-key reads, which pass -1:
                // parseExtraData must receive the real id of the row found.
                contactId = cursor.getLong(0);
                contact.setId(contactId);
                contact.setLookupKey(cursor.getString(1));
                contact.setDisplayName(cursor.getString(2));
                contact.setFavorite(cursor.getInt(3) == 1);
                contact.setThumbnailUri(cursor.getString(4));
                contact.setPhotoUri(cursor.getString(5));
            }
            cursor.close();
        }
        if (contact == null) {
            return null;
        }
        parseExtraData(contactId, contact);
        return contact;
    }

    private void parseExtraData(final long contactId, Contact contact) {
        // The app account is fetched once and compared against each row's account type in the
        // parse helpers.
        Account account = Authenticator.getAccount(mContext);
        Cursor cursor = mResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI,
                PROJECTION,
                WHERE,
                new String[]{Long.toString(contactId)}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String mime = cursor.getString(MIMETYPE_INDEX);
                // Email rows go through the number parser as well, so each email address becomes a
                // phone entry on the contact.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime) || Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    parseNumberData(contact, account, cursor);
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                    parsePhotoData(contact, account, cursor);
                } else if (VIDEO_CONTENT_ITEM_TYPE.equals(mime)) {
                    parseVideoData(contact, account, cursor);
                }
            }
            cursor.close();
        }
    }

    /**
     * Rows from the app account set the buddy raw id, so with several such rows the last one wins;
     * other raw ids are passed to addForeignRawId once per data row.
     */
    private void parseNumberData(Contact contact, Account account, Cursor cursor) {
        String number = cursor.getString(NUMBER_INDEX);
        int type = cursor.getInt(TYPE_INDEX);
        String label = cursor.getString(LABEL_INDEX);

        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            contact.setBuddyRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
        } else {
            contact.addForeignRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
        }

        // A prefixed label marks a buddy entry even when the row comes from another account, since
        // this test ignores the account type.
        if (TextUtils.isEmpty(label) || !label.startsWith("WhizXpress")) {
            contact.addPhone(Phone.newNativePhone(number, type, label));
        } else {
            contact.addPhone(newBuddyPhone(number, label, type, cursor.getLong(DATA_ID_INDEX)));
        }
    }

    /**
     * Video data is taken only from raw contacts of the app account.
     */
    private void parseVideoData(Contact contact, Account account, Cursor cursor) {
        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            contact.setVideoFileId(cursor.getString(VIDEO_FILE_ID_INDEX));
            contact.setVideoTimestamp(cursor.getLong(VIDEO_TIMESTAMP_INDEX));
        }
    }

    /**
     * A photo row from the app account replaces the thumbnail and photo URIs set from the Contacts
     * row. With raw id 42 and photo file id 7, these become raw_contacts/42 and display_photo/7
     * under the contacts authority.
     */
    private void parsePhotoData(Contact contact, Account account, Cursor cursor) {
        if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
            contact.setThumbnailUri(ContentUris.withAppendedId(RawContacts.CONTENT_URI, cursor.getLong(RAW_CONTACT_ID_INDEX)).toString());
            contact.setPhotoUri(ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, cursor.getLong(PHOTO_FILE_ID_INDEX)).toString());
        }
    }

    /**
     * Clears only when a change was seen and its delay has passed, then disarms the timer. Each
     * new change pushes the deadline back, so a change at time t makes a fetch at t+5 s use the
     * cache and a fetch at t+11 s clear it.
     */
    private void performClearIfNeeded() {
        if (nextAllowedContactRefreshTimestamp != 0 && new Date().getTime() > nextAllowedContactRefreshTimestamp) {
            clearCache();
            nextAllowedContactRefreshTimestamp = 0;
        }
    }

    /**
     * The lock makes the five clears one step for any other holder of mLock.
     */
    private void clearCache() {
        synchronized (mLock) {
            sCache.map.clear();
            sCache.phoneToFullContactMap.clear();
            sCache.phoneToPartialContactMap.clear();
            sCache.searchReferenceToContactMap.clear();
            sCache.lookupToContactMap.clear();
        }
    }

    /**
     * Only the phone-keyed entries are dropped; the same contact stays cached under its id, lookup
     * key and search reference.
     */
    public void removeContactFromCache(String number) {
        if (!TextUtils.isEmpty(number)) {
            sCache.phoneToPartialContactMap.remove(number);
            sCache.phoneToFullContactMap.remove(number);
        }
    }

    /**
     * With the permission denied, this returns null without caching it. A null read is cached
     * under the id, so a missing contact stays missing until the next clear.
     */
    @Override
    public Contact fetchByContactId(Long aLong) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            if (sCache.map.containsKey(aLong)) {
                return sCache.map.get(aLong);
            }
            Contact result = readByContactIdOrLookupKey(aLong, null);
            sCache.map.put(aLong, result);
            return result;
        }
        return null;
    }

    /**
     * The result goes into the lookup-key map only, not the id map, and a null result is cached as
     * a miss.
     */
    @Override
    public Contact fetchByLookupKey(String lookupKey) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            if (sCache.lookupToContactMap.containsKey(lookupKey)) {
                return sCache.lookupToContactMap.get(lookupKey);
            }
            Contact contact = readByContactIdOrLookupKey(-1, lookupKey);
            sCache.lookupToContactMap.put(lookupKey, contact);
            return contact;
        }
        return null;
    }

    /**
     * Not cached. External URIs use PhoneLookup on the user part; the others search the app
     * account by login, with the URI's display name compared against SYNC2.
     */
    @Override
    public Contact fetchBySipUri(SipFormattedUri uri) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return readPartialDataByPhone(uri.getUser(), uri.getDisplayName(), !uri.isExternal());
        }
        return null;
    }

    /**
     * The cache key is the group-chat sender for group chats and the event number otherwise. The
     * async flag picks a full read over a partial one; it does not switch threads here. A
     * "th_data1" value on the event's thread is used as a lookup key instead of the number, and
     * isPay turns the login search off. Both read depths share the search-reference map, so
     * whichever ran first is served to both.
     */
    @Override
    public Contact fetchByEvent(EventData callContext, boolean async) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            Contact contact = null;
            if (callContext.isGroupChatType()) {
                if (sCache.searchReferenceToContactMap.containsKey(callContext.getGcFrom())) {
                    return sCache.searchReferenceToContactMap.get(callContext.getGcFrom());
                }
            } else {
                if (sCache.searchReferenceToContactMap.containsKey(callContext.getNumber())) {
                    return sCache.searchReferenceToContactMap.get(callContext.getNumber());
                }
            }
            if (async) {
                if (callContext.isGroupChatType()) {
                    // A group chat with an empty sender returns null and caches nothing.
                    if (!TextUtils.isEmpty(callContext.getGcFrom())) {
                        contact = fetchFullDataByPhone(callContext.getGcFrom(), null, true);
                        sCache.searchReferenceToContactMap.put(callContext.getGcFrom(), contact);
                    }
                } else {
                    String lookupFromThread = null;
                    if (callContext.getThread() != null) {
                        lookupFromThread = callContext.getThread().getData("th_data1");
                    }
                    if (TextUtils.isEmpty(lookupFromThread)) {
                        contact = fetchFullDataByPhone(callContext.getNumber(), callContext.getDisplayName(), !callContext.isPay());
                    } else {
                        contact = fetchByLookupKey(lookupFromThread);
                    }

                    // The entry is stored under the event number even when the contact was found
                    // by lookup key.
                    sCache.searchReferenceToContactMap.put(callContext.getNumber(), contact);
                }
            } else {
                if (callContext.isGroupChatType()) {
                    if (!TextUtils.isEmpty(callContext.getGcFrom())) {
                        contact = readPartialDataByPhone(callContext.getGcFrom(), null, true);
                        sCache.searchReferenceToContactMap.put(callContext.getGcFrom(), contact);
                    }
                } else {
                    String lookupFromThread = null;
                    if (callContext.getThread() != null) {
                        lookupFromThread = callContext.getThread().getData("th_data1");
                    }
                    if (TextUtils.isEmpty(lookupFromThread)) {
                        contact = readPartialDataByPhone(callContext.getNumber(), callContext.getDisplayName(), !callContext.isPay());
                    } else {
                        contact = fetchByLookupKey(lookupFromThread);
                    }
                    sCache.searchReferenceToContactMap.put(callContext.getNumber(), contact);
                }
            }

            return contact;
        }
        return null;
    }

    /**
     * Number search only, never login; async selects between the full and the partial caches,
     * which are kept separately.
     */
    @Override
    public Contact fetchByPhoneNumber(String number, boolean async) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            if (TextUtils.isEmpty(number)) {
                return null;
            }
            return async ? fetchFullByPhoneNumber(number, null, false) : fetchPartialByPhoneNumber(number, null, false);
        }
        return null;
    }

    /**
     * A full result is also registered under its lookup key and id so the other fetchers can reuse
     * it; a null result is cached only under the number.
     */
    private Contact fetchFullByPhoneNumber(String number, String displayNameOrNumber, boolean searchForLogin) {
        if (sCache.phoneToFullContactMap.containsKey(number)) {
            return sCache.phoneToFullContactMap.get(number);
        }
        Contact contact = fetchFullDataByPhone(number, displayNameOrNumber, searchForLogin);
        sCache.phoneToFullContactMap.put(number, contact);
        if (contact != null) {
            sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
            sCache.map.put(contact.getId(), contact);
        }

        return contact;
    }

    /**
     * Partial results are cached only by number, because they lack the data that id and lookup-key
     * reads are expected to carry.
     */
    private Contact fetchPartialByPhoneNumber(String number, String displayNameOrLogin, boolean searchForLogin) {
        if (sCache.phoneToPartialContactMap.containsKey(number)) {
            return sCache.phoneToPartialContactMap.get(number);
        }
        Contact contact = readPartialDataByPhone(number, displayNameOrLogin, searchForLogin);
        sCache.phoneToPartialContactMap.put(number, contact);

        return contact;
    }

    /**
     * Unlike fetchByPhoneNumber, this calls no performClearIfNeeded before reading the cache.
     */
    @Override
    public Contact fetchByLoginOrPhoneNumber(String loginOrPhone, String displayName, boolean async) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (TextUtils.isEmpty(loginOrPhone)) {
                return null;
            }
            return async ? fetchFullByPhoneNumber(loginOrPhone, displayName, true) : fetchPartialByPhoneNumber(loginOrPhone, displayName, true);
        }
        return null;
    }

    /**
     * Skips the cache read but still overwrites the cache with the new result. In the async
     * branch, async is passed as searchForLogin, and there it is always true.
     */
    @Override
    public Contact fetchByLoginOrPhoneNumberWithoutCache(String loginOrPhone, String displayName, boolean async) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (TextUtils.isEmpty(loginOrPhone)) {
                return null;
            }
            if (async) {
                Contact contact = fetchFullDataByPhone(loginOrPhone, displayName, async);
                sCache.phoneToFullContactMap.put(loginOrPhone, contact);
                if (contact != null) {
                    sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
                    sCache.map.put(contact.getId(), contact);
                }
                return contact;
            } else {
                Contact contact = readPartialDataByPhone(loginOrPhone, displayName, true);
                sCache.phoneToPartialContactMap.put(loginOrPhone, contact);
                return contact;
            }
        }
        return null;
    }

    /**
     * doInBackground calls fetchByEvent off the main thread, so permission and cache are checked
     * again there; onPostExecute delivers the result on the main thread.
     */
    class ReadContactByEventWorkerTask extends AsyncTask<EventData, Void, Contact> {

        private final IContactLoaderCallback callbackReference;
        private final boolean async;

        ReadContactByEventWorkerTask(boolean async, IContactLoaderCallback callback) {
            this.async = async;
            this.callbackReference = callback;
        }

        @Override
        protected Contact doInBackground(EventData... datas) {
            return fetchByEvent(datas[0], async);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            callbackReference.onContactLoaded(contact);
        }
    }

    /**
     * Always queries, then writes the same cache entries as the synchronous full and partial
     * paths; callers have already checked the full map.
     */
    class ReadContactByPhoneWorkerTask extends AsyncTask<String, Void, Contact> {

        private final boolean async;
        private final IContactLoaderCallback callbackReference;
        private boolean findByLoginOrPhone;

        public ReadContactByPhoneWorkerTask(boolean async, IContactLoaderCallback callback, boolean findByLoginOrPhone) {
            this.async = async;
            this.callbackReference = callback;
            this.findByLoginOrPhone = findByLoginOrPhone;
        }

        @Override
        protected Contact doInBackground(String... params) {
            String number = params[0];
            if (async) {
                Contact contact = fetchFullDataByPhone(number, null, findByLoginOrPhone);
                sCache.phoneToFullContactMap.put(number, contact);
                if (contact != null) {
                    sCache.map.put(contact.getId(), contact);
                    sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
                }
                return contact;
            }
            Contact contact1 = readPartialDataByPhone(number, null, findByLoginOrPhone);
            sCache.phoneToPartialContactMap.put(number, contact1);
            return contact1;
        }

        @Override
        protected void onPostExecute(Contact aLong) {
            callbackReference.onContactLoaded(aLong);
        }
    }

    /**
     * fetchByContactId already caches its result, and this stores it again, including the null it
     * returns when permission is missing.
     */
    class ReadContactByIdWorkerTask extends AsyncTask<Long, Void, Contact> {

        private final IContactLoaderCallback callbackReference;

        public ReadContactByIdWorkerTask(IContactLoaderCallback callback) {
            this.callbackReference = callback;
        }

        @Override
        protected Contact doInBackground(Long... longs) {
            Long id = longs[0];
            Contact result = fetchByContactId(id);
            sCache.map.put(id, result);
            return result;
        }

        @Override
        protected void onPostExecute(Contact aLong) {
            callbackReference.onContactLoaded(aLong);
        }
    }

    /**
     * Reads the provider directly, so no permission check and no clear happen on this path; only
     * non-null results are cached, unlike the synchronous fetchByLookupKey.
     */
    class ReadContactByLookupKeyWorkerTask extends AsyncTask<String, Void, Contact> {

        private final IContactLoaderCallback callbackReference;

        public ReadContactByLookupKeyWorkerTask(IContactLoaderCallback callback) {
            this.callbackReference = callback;
        }

        @Override
        protected Contact doInBackground(String... strings) {
            String lookupKey = strings[0];
            Contact result = readByContactIdOrLookupKey(-1, lookupKey);
            if (result != null) {
                sCache.map.put(result.getId(), result);
                sCache.lookupToContactMap.put(result.getLookupKey(), result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Contact aLong) {
            callbackReference.onContactLoaded(aLong);
        }
    }

    /**
     * The callback runs synchronously on a cache hit, on an empty group-chat sender or when
     * permission is missing; otherwise it runs later from the worker task on the main thread.
     */
    @Override
    public void fetchByEvent(EventData callContext, boolean async, IContactLoaderCallback callback) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            if (callContext.isGroupChatType()) {
                if (TextUtils.isEmpty(callContext.getGcFrom())) {
                    callback.onContactLoaded(null);
                    return;
                }
            }

            performClearIfNeeded();
            if (callContext.isGroupChatType()) {
                if (sCache.searchReferenceToContactMap.containsKey(callContext.getGcFrom())) {
                    callback.onContactLoaded(sCache.searchReferenceToContactMap.get(callContext.getGcFrom()));
                    return;
                }
            } else {
                if (sCache.searchReferenceToContactMap.containsKey(callContext.getNumber())) {
                    callback.onContactLoaded(sCache.searchReferenceToContactMap.get(callContext.getNumber()));
                    return;
                }
            }
            new ReadContactByEventWorkerTask(async, callback).execute(callContext);
            return;
        }
        callback.onContactLoaded(null);
    }

    /**
     * Only the full map is checked even when async is false, in which case the task then does a
     * partial read. Without permission the callback is never called.
     */
    @Override
    public void fetchByPhoneNumber(String number, boolean async, IContactLoaderCallback callback) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();

            if (sCache.phoneToFullContactMap.containsKey(number)) {
                callback.onContactLoaded(sCache.phoneToFullContactMap.get(number));
                return;
            }
            new ReadContactByPhoneWorkerTask(async, callback, false).execute(number);
        }
    }

    /**
     * Same flow as fetchByPhoneNumber with login search on; again no callback is made without
     * permission.
     */
    @Override
    public void fetchByLoginOrPhoneNumber(String loginOrPhone, boolean async, IContactLoaderCallback callback) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            if (sCache.phoneToFullContactMap.containsKey(loginOrPhone)) {
                callback.onContactLoaded(sCache.phoneToFullContactMap.get(loginOrPhone));
                return;
            }
            new ReadContactByPhoneWorkerTask(async, callback, true).execute(loginOrPhone);
        }
    }

    /**
     * Misses go to a task that caches only found contacts; without permission the callback is
     * never called.
     */
    @Override
    public void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            performClearIfNeeded();
            if (sCache.lookupToContactMap.containsKey(lookupKey)) {
                callback.onContactLoaded(sCache.lookupToContactMap.get(lookupKey));
                return;
            }
            new ReadContactByLookupKeyWorkerTask(callback).execute(lookupKey);
        }
    }

    /**
     * No permission check here; the task's fetchByContactId does it and yields null when access is
     * denied.
     */
    @Override
    public void fetchByContactId(Long aLong, IContactLoaderCallback callback) {
        performClearIfNeeded();
        if (sCache.map.containsKey(aLong)) {
            callback.onContactLoaded(sCache.map.get(aLong));
            return;
        }

        new ReadContactByIdWorkerTask(callback).execute(aLong);
    }

    /**
     * Ids of 0 or below are ignored. The update goes through the passed context's resolver, and
     * cached Contact objects are not changed here.
     */
    @Override
    public void setContactFavorite(Context context, long id, boolean isFavorite) {
        if (id > 0) {
            Uri singleUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
            ContentValues updateValues = new ContentValues();
            updateValues.put(ContactsContract.Data.STARRED, (isFavorite ? "1" : "0"));
            context.getContentResolver().update(singleUri, updateValues, null, null);
        }
    }

    @Override
    public Pair<Long, String> fetchContactIdFromUri(Uri uri) {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = mResolver.query(uri, projection, null, null, null);
        Pair<Long, String> result = null;
        if (cursor.moveToFirst()) {
            Long contactId = getContactIdFromRawId(cursor.getLong(0));
            result = new Pair<>(contactId, cursor.getString(1));
        }
        cursor.close();
        return result;
    }

    /**
     * Queries RawContacts/<rawId> for its aggregate contact id, returning -1 when no row comes
     * back.
     */
    private long getContactIdFromRawId(long rawId) {
        String[] projection = new String[]{
                ContactsContract.RawContacts.CONTACT_ID
        };
        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(rawId)).build();
        Cursor cursor = mResolver.query(uri, projection, null, null, null);
        long result = -1;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Static, so it holds no reference to the DAO; it only arms the shared refresh timer and never
     * clears a cache itself.
     */
    static class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A change at 1,000,000 ms sets the next allowed refresh to 1,010,000 ms; a later
            // change before then moves it further out.
            if (uri.toString().startsWith(CONTENT_CONTACTS_URI_PREFIX)) {
                nextAllowedContactRefreshTimestamp = new Date().getTime() + CONTACT_REFRESH_DELAY;
            }
        }
    }
}
