/*
 * Reads and writes the device contacts provider for the ContactsRepositoryImpl base class. It
 * resolves lookup keys and ids, fetches names and phone numbers, searches by number or name
 * prefix, builds the in-memory Cache, deletes contacts and updates the starred flag. Photos come
 * from two ImageRepository instances built in the constructor, one keyed by Contact and one keyed
 * by Phone; onContactsChanged empties the Contact one. Queries use the inherited resolver field,
 * except fetchPhoneNumbers and the image loaders, which use the application's static content
 * resolver.
 */
package unique.packagename.contacts;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.util.IImageRepository;
import unique.packagename.util.ImageRepository;

/**
 * Contacts-provider implementation of the repository, marked deprecated; it is built only through
 * its package-private constructor.
 */
@Deprecated
class NewContactsRepository extends ContactsRepositoryImpl {
    private final ImageRepository<Contact> mImageRepository;
    private final ImageRepository<Phone> mPhonesImageRepository;

    /**
     * Contact photos use the single ImageLoader, while phone photos use two loaders, with
     * SinglePhoneAvatarManagerImageLoader listed ahead of SinglePhoneImageLoader.
     */
    NewContactsRepository() {
        Log.d("NewContactsRepository instance");
        ImageLoader[] imageLoaders = {new ImageLoader()};
        mImageRepository = new ImageRepository<>(imageLoaders);
        // Java cannot create a generic array directly, so a raw IImageLoader array is created and
        // assigned to the parameterized type as an unchecked conversion.
        ImageRepository.IImageLoader<Phone>[] phonesImageLoaders = (new ImageRepository.IImageLoader[]{new SinglePhoneAvatarManagerImageLoader(), new SinglePhoneImageLoader()});
        mPhonesImageRepository = new ImageRepository<>(phonesImageLoaders);
    }

    @Override
    public Uri getAndroidContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /**
     * Turns a lookup key into a contact _ID by appending the key to CONTENT_LOOKUP_URI and reading
     * the first row. It returns -1 when the query gives no cursor or no row, and that -1 is the
     * value getContactPhoto treats as having no photo.
     */
    @Override
    protected long getAndroidIdForKey(String key) {
        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
        Cursor cursor = resolver.query(lookupUri, new String[]{Contacts._ID}, null, null, null);
        long uid = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uid = cursor.getLong(0);
            }
            cursor.close();
        }
        return uid;
    }

    /**
     * Reverse of getAndroidIdForKey: it queries the contact's own URI for LOOKUP_KEY and returns
     * null when no row exists.
     */
    @Override
    protected String getAndroidKeyForId(long contactId) {
        Uri lookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        Cursor cursor = resolver.query(lookupUri, new String[]{Contacts.LOOKUP_KEY}, null, null, null);
        String key=null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(0);
        }
        cursor.close();
        return key;
    }


    /**
     * Fills the display name from the contact row and, only when HAS_PHONE_NUMBER is non-zero,
     * adds its numbers through fetchPhoneNumbers. A new Contact is created only when the caller
     * passes null and the row exists. If no row is found, the argument is returned unchanged, so
     * the result can be null.
     */
    @Override
    protected Contact andoridFetch(long uid, Contact contact) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, uid);
        String[] projection = new String[]{Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            if (contact == null) {
                contact = new Contact();
                contact.setId(uid);
            }
            contact.setDisplayName(cursor.getString(0));
            if (cursor.getInt(1) != 0) {
                fetchPhoneNumbers(uid,contact);
            }
        }
        cursor.close();
        return contact;
    }

    @Override
    public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> repositoryCallback) {
        if (contact == null) {
            return null;
        }

        // An id of -1 is the sentinel that getAndroidIdForKey returns for an unknown key, so no
        // photo request is made for it.
        if(contact.getId()==-1) {
            return null;
        }

        return mImageRepository.requestImage(contact, repositoryCallback);
    }

    @Override
    public Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> repositoryCallback) {
        if (phone == null) {
            return null;
        }

        return mPhonesImageRepository.requestImage(phone, repositoryCallback);
    }

    /**
     * Prefix match on the phone data column, with and without a leading plus sign; for example
     * "4812" matches both "48123..." and "+48123...". There is one entry per matching phone row,
     * ordered by contact id, so a contact with two matching numbers appears twice.
     */
    @Override
    public long[] fetchByNumber(String phone) {
        String selection = "data1 LIKE ? OR data1 LIKE ?";
        String[] selectionArgs = {phone + "%", "+" + phone + "%"};
        Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{CommonDataKinds.Phone.CONTACT_ID},
                selection, selectionArgs, CommonDataKinds.Phone.CONTACT_ID);

        // The array is sized from the row count before the loop, so every row gets exactly one
        // slot.
        long[] res = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            res[i] = c.getLong(0);
        }
        c.close();
        return res;
    }

    /**
     * A null or empty name leaves the selection null, so every contact id is returned. Otherwise a
     * name matches when it starts with the text or has a word after a space that starts with it;
     * for example "ann" matches both "Anna Lee" and "Mary Ann". Results are ordered by display
     * name.
     */
    @Override
    public long[] fetchByName(String name) {
        String selection = null;
        String[] selectionArgs = null;
        if (!isEmptyOrNull(name)) {
            selection = Contacts.DISPLAY_NAME + " LIKE ? OR " + Contacts.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[]{name + "%", "% " + name + "%"};
        }
        Cursor c = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID},
                selection, selectionArgs, Contacts.DISPLAY_NAME);
        long[] res = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            res[i] = c.getLong(0);
        }
        c.close();
        return res;
    }
    /**
     * Appends each of the contact's phone rows in TYPE order. The id is concatenated into the
     * selection as a long, so only digits and a sign can reach the SQL.
     */
    protected void fetchPhoneNumbers(long uid, Contact contact){
        Cursor cursor = VippieApplication.getContentResolverStatic().query(
                CommonDataKinds.Phone.CONTENT_URI,
                new String[]{CommonDataKinds.Phone.DATA1, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL},
                CommonDataKinds.Phone.CONTACT_ID + " = " + uid,
                null,
                CommonDataKinds.Phone.TYPE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contact.addPhone(Phone.newNativePhone(
                        cursor.getString(0),
                        cursor.getInt(1)));
            }
            cursor.close();
        }
    }

    /**
     * Builds the cache in two passes. The first pass loads every contact, sorted by upper-cased
     * name with localized collation, into the array, the id map and the lookup-key map. The second
     * pass attaches phone numbers from a single query over all phone rows.
     */
    @Override
    protected void androidCache(Cache cache) {
        Cursor cursor = resolver.query(Contacts.CONTENT_URI, new String[]{Contacts._ID,
                Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY, Contacts.STARRED}, null, null,
            "UPPER(" + Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
        // The maps get twice the row count as initial capacity, so filling them with getCount
        // entries stays under the default load factor and never rehashes.
        cache.map = new HashMap<>(cursor.getCount() * 2);
        cache.lookupMap = new HashMap<>(cursor.getCount() * 2);
        cache.contacts = new Contact[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            Contact contact = new Contact();
            contact.setId(cursor.getLong(0));
            contact.setDisplayName(cursor.getString(1));
            contact.setFavorite(cursor.getInt(3) > 0);
            String lookupKey = cursor.getString(2);
            cache.contacts[i] = contact;
            cache.lookupMap.put(lookupKey, contact);
            cache.map.put(contact.getId(), contact);
            i++;
        }
        cursor.close();

        Cursor phoneCursor = resolver.query(
            CommonDataKinds.Phone.CONTENT_URI,
            new String[]{CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.DATA1, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL},
            null,
            null,
            CommonDataKinds.Phone.CONTACT_ID + ", " + CommonDataKinds.Phone.TYPE);
        // Phone rows are sorted by contact id, so rows of one contact are adjacent; the map is
        // consulted only when the id changes. For example, ids 5, 5, 7 cause two lookups.
        Contact previousContact = null;
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                long uid = phoneCursor.getLong(0);
                if (previousContact == null || previousContact.getId() != uid) {
                    previousContact = cache.map.get(uid);
                }
                // Rows whose contact was not returned by the first query, and rows with an empty
                // number, are skipped.
                if (previousContact != null && !TextUtils.isEmpty(phoneCursor.getString(1))) {
                    previousContact.addPhone(Phone.newNativePhone(
                        phoneCursor.getString(1),
                        phoneCursor.getInt(2)));
                }
            }
            phoneCursor.close();
        }

        // The number-to-contact map starts empty on each rebuild.
        cache.numberContact = new HashMap<>();
    }
    /**
     * For IM data rows whose DATA6 matches the pattern, maps the IM handle in DATA1 to the row's
     * lookup key. Only rows whose contact id is already in cache.map are kept, so cache.map must
     * be filled before this runs. Any exception is logged and leaves the map as far as it was
     * filled.
     */
    private void fetchVippieImNumbers(final Cache cache){
        Contact previousContact=null;
        String selection=Data.MIMETYPE + " = ? AND " + Im.DATA6+" LIKE ?";
        String[] selectionArgs={CommonDataKinds.Im.CONTENT_ITEM_TYPE,"%WhizXpress%"};
        Cursor cursor=null;
        try {
            cursor = resolver.query(
                    Data.CONTENT_URI,
                    new String[]{Data.CONTACT_ID,CommonDataKinds.Im.DATA1, Data.LOOKUP_KEY},
                    selection,
                    selectionArgs,
                    Data.CONTACT_ID);
            // lookupMapVippie is replaced before the loop, so entries from an earlier cache do not
            // survive.
            cache.lookupMapVippie=new HashMap<>(cursor.getCount());

            while(cursor.moveToNext()){
                long uid=cursor.getLong(0);
                if(previousContact==null || previousContact.getId()!=uid){
                    previousContact = cache.map.get(uid);
                }
                if(previousContact!=null){
                    String data1=cursor.getString(1);
                    Log.e("NewContacts "+data1);
                    String lookUpKey=cursor.getString(2);
                    cache.lookupMapVippie.put(data1, lookUpKey);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }finally{
            if(cursor!=null) {
                cursor.close();
            }
        }
    }
    private void fetchImNumbers(Cache cache) {
        Contact previousContact = null;
        String specificIm = Im.PROTOCOL + " = ?";
        Cursor cursor = null;
        try {
            String imNa = Data.MIMETYPE + " = ? AND " + specificIm;
            cursor = resolver.query(
                    Data.CONTENT_URI,
                    new String[]{Data.CONTACT_ID, Im.DATA1, Im.PROTOCOL},
                    imNa,
                    new String[]{CommonDataKinds.Im.CONTENT_ITEM_TYPE, "" + CommonDataKinds.Im.PROTOCOL_JABBER},
                    Data.CONTACT_ID + ", " + Im.PROTOCOL);
            while (cursor.moveToNext()) {
                long uid = cursor.getLong(0);
                if (previousContact == null || previousContact.getId() != uid) {
                    previousContact = cache.map.get(uid);
                }
                if (previousContact != null) {
                    cursor.getString(1);
                    cursor.getInt(2);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    @Override
    public long getLastId() {
        Cursor cursor = resolver.query(getAndroidContactsUri(), new String[]{Contacts._ID}, null, null, null);
        cursor.moveToLast();
        return cursor.getLong(0);
    }

    @Override
    public boolean delete(Contact contact) {
        // Deleting every raw contact with this CONTACT_ID removes the aggregated contact. The
        // single operation goes through applyBatch under the contacts authority.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String args[] = new String[]{String.valueOf(contact.getId())};
        ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(RawContacts.CONTACT_ID + "=?", args).build());
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (RemoteException e) {
            Log.w("Error while deleting", e);
            return false;
        } catch (OperationApplicationException e) {
            Log.w("Error while deleting", e);
            return false;
        }
    }

    /**
     * Translates fixed key strings into ContactsContract insert-intent extra names. Any other
     * value, including null, throws IllegalArgumentException.
     */
    @SuppressLint("InlinedApi")
    @Override
    public String getIntentInsertIdentifier(String value) {
        if ("intent_insert_name".equals(value)) {
            return Insert.NAME;
        } else if ("intent_insert_email".equals(value)) {
            return Insert.EMAIL;
        } else if ("intent_insert_phone".equals(value)) {
            return Insert.PHONE;
        } else if ("intent_insert_im_protocol".equals(value)) {
            return Insert.IM_PROTOCOL;
        } else if ("intent_insert_im_handle".equals(value)) {
            return Insert.IM_HANDLE;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Only "im_protocol_jabber" is recognised, returning the Jabber protocol constant; anything
     * else throws.
     */
    @SuppressLint("InlinedApi")
    @Override
    public int getCommonDataKindsValues(String value) {
        if ("im_protocol_jabber".equals(value)) {
            return CommonDataKinds.Im.PROTOCOL_JABBER;
        }
        throw new IllegalArgumentException();
    }

    @Override
    protected void onContactsChanged() {
        // Cached contact photos are dropped before the base class handles the change, so photos
        // are loaded again on the next request.
        mImageRepository.clear();
        super.onContactsChanged();
    }

    /**
     * Update Contact favorite flag in Android DB
     */
    @Override
    public int saveFavoriteToAndroidDB(Contact contact, boolean favorite) {
        // Writes STARRED as 1 or 0 on the row whose _ID matches and returns the number of rows
        // updated, which is 0 when the id no longer exists.
        ContentValues values = new ContentValues();
        values.put(Contacts.STARRED, favorite? 1:0);
        final String selection = Contacts._ID + "=?";
        final String pref = "";
        // Concatenating with the empty prefix turns the long id into the String that selection
        // arguments require.
        String[] args = new String[]{pref+contact.getId()};
        return resolver.update(Contacts.CONTENT_URI, values, selection, args);
    }

    static class SinglePhoneAvatarManagerImageLoader implements ImageRepository.IImageLoader<Phone> {
        private SinglePhoneAvatarManagerImageLoader() {
        }

        @Override
        public Bitmap load(Phone key) {
            return null;
        }

        @Override
        public boolean cachingAllowed() {
            return false;
        }
    }

    /**
     * Loads a phone's photo by taking the user part of its URI as a number, resolving that number
     * to a contact through the DAO provider, and reading the contact's photo.
     */
    static class SinglePhoneImageLoader implements ImageRepository.IImageLoader<Phone> {
        private SinglePhoneImageLoader() {
        }

        @Override
        public Bitmap load(Phone key) {
            String phone = key.getUri().getUser();
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phone, false);
            // No matching contact means no photo. openContactPhotoInputStream also gives null when
            // the contact has no photo, which leads to the null return below.
            if (contact == null) {
                return null;
            }

            long contactId = contact.getId();
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            InputStream is = Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), uri);
            if (is != null) {
                return BitmapFactory.decodeStream(is);
            }
            return null;
        }

        @Override
        public boolean cachingAllowed() {
            return true;
        }
    }

    /**
     * Loads the photo stored on the contact row for the key's id and decodes it into a Bitmap. It
     * returns null when the contact has no photo, and its results may be cached.
     */
    static class ImageLoader implements ImageRepository.IImageLoader<Contact> {
        private ImageLoader() {
        }

        @Override
        public Bitmap load(Contact key) {
            long contactId = key.getId();
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            InputStream is = Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), uri);
            if (is != null) {
                return BitmapFactory.decodeStream(is);
            }
            return null;
        }

        @Override
        public boolean cachingAllowed() {
            return true;
        }
    }
}
