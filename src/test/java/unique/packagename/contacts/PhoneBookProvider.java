/*
 * Gives the tests a working contacts store. The static helpers write through the application's
 * content resolver the way the phone book app and the contacts sync would. The provider methods
 * turn ContactsContract URIs into SQL over an in-memory SQLite database. Every insert, update and
 * delete ends in changed(), which reruns the aggregation statements, so contact names, stars,
 * phone flags and photos follow their raw contacts, and then notifies observers. Queries read from
 * views that hide deleted raw contacts, while filters and phone lookups are worked out in Java as
 * lists of row ids spliced into the SQL. install() must run before any other helper.
 */
package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's contacts provider (authority com.android.contacts), which Robolectric leaves out: raw contacts, their
 * data rows, the contacts they aggregate into, groups, aggregation exceptions and status updates, kept in SQLite and
 * read through the URIs and column names of ContactsContract. A raw contact becomes a contact of its own and joins
 * another one through a KEEP_TOGETHER aggregation exception; a contact's name is that of its first structured name,
 * else its first number or e-mail. Name filters match the start of a name's words, number filters the digits of a
 * number, and phone lookups compare numbers as PhoneNumberUtils.compare does.
 */
public class PhoneBookProvider extends ContentProvider {

    /** The account of contacts typed into the phone itself. */
    public static final String LOCAL_ACCOUNT_TYPE = "com.android.localphone";

    /**
     * Match codes for the URIs registered below. Each provider operation switches on them to pick
     * a table or view, and any code it does not list throws IllegalArgumentException.
     */
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACTS_FILTER = 3, CONTACTS_LOOKUP = 4,
            CONTACTS_LOOKUP_ID = 5, RAW_CONTACTS = 6, RAW_CONTACT_ID = 7, RAW_ENTITIES = 8, DATA = 9, DATA_ID = 10,
            PHONES = 11, PHONE_ID = 12, PHONES_FILTER = 13, EMAILS = 14, PHONE_LOOKUP = 15, GROUPS = 16,
            GROUP_ID = 17, AGGREGATION_EXCEPTIONS = 18, STATUS_UPDATES = 19, CONTACTS_FILTER_ALL = 20,
            PHONES_FILTER_ALL = 21, CONTACT_PHOTO = 22;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER_ALL);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "raw_contact_entities", RAW_ENTITIES);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
        MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER_ALL);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        // The number is the last path segment, and lookupPhones compares it with every stored
        // number.
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP_ID);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        MATCHER.addURI(a, "status_updates", STATUS_UPDATES);
    }

    /**
     * Columns of the data table. data15 is the only BLOB; photo rows keep their bytes in it and
     * openFile reads it.
     */
    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, "
            + "data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, "
            + "data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT";
    /**
     * Data columns that each view exposes under their own names, so cursors over view_data or
     * view_entities carry the ContactsContract column names.
     */
    private static final String DATA_SELECT = "d.data1, d.data2, d.data3, d.data4, d.data5, d.data6, d.data7, "
            + "d.data8, d.data9, d.data10, d.data11, d.data12, d.data13, d.data14, d.data15, d.data_sync1, "
            + "d.data_sync2, d.data_sync3, d.data_sync4, d.mimetype, d.is_primary, d.is_super_primary, d.data_version";
    /**
     * Contact columns added to contact, data and phone-lookup rows. The alternative name and sort
     * key repeat the display name and sort key, and every contact counts as in a visible group.
     * Presence is the highest mode among the status updates whose im_handle equals the sync1 of
     * one of the contact's live raw contacts; status and its time come from that same highest-mode
     * update.
     */
    private static final String CONTACT_SELECT = "c.lookup, c.display_name, c.display_name AS display_name_alt, "
            + "c.sort_key, c.sort_key AS sort_key_alt, c.starred, c.photo_id, c.photo_file_id, c.photo_uri, "
            + "c.photo_thumb_uri, c.has_phone_number, 1 AS in_visible_group, c.custom_ringtone, c.send_to_voicemail, "
            + "c.times_contacted, c.last_time_contacted, "
            + "(SELECT MAX(s.mode) FROM status_updates s JOIN raw_contacts sr ON s.im_handle = sr.sync1 "
            + "WHERE sr.contact_id = c._id AND sr.deleted = 0) AS contact_presence, "
            + "(SELECT s.status FROM status_updates s JOIN raw_contacts sr ON s.im_handle = sr.sync1 "
            + "WHERE sr.contact_id = c._id AND sr.deleted = 0 ORDER BY s.mode DESC LIMIT 1) AS contact_status, "
            + "(SELECT s.status_ts FROM status_updates s JOIN raw_contacts sr ON s.im_handle = sr.sync1 "
            + "WHERE sr.contact_id = c._id AND sr.deleted = 0 ORDER BY s.mode DESC LIMIT 1) AS contact_status_ts";
    private static final String RAW_SELECT = "r.account_name, r.account_type, r.sourceid, r.deleted, r.dirty, "
            + "r.version, r.aggregation_mode, r.sync1, r.sync2, r.sync3, r.sync4";

    /**
     * Created once per provider in onCreate. The views add contact_id to data rows by joining raw
     * contacts, and they drop deleted raw contacts everywhere. The phone-lookup view names data1
     * to data4 as number, type, label and normalized number, and uses the contact id as _id.
     * view_groups counts as members the group-membership rows whose data1 is the group id.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, "
                    + "sort_key TEXT, starred INTEGER DEFAULT 0, photo_id INTEGER, photo_file_id INTEGER, "
                    + "photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 0, custom_ringtone TEXT, "
                    + "send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
                    + "last_time_contacted INTEGER DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, "
                    + "account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
                    + "version INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, "
                    + "display_name TEXT, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, "
                    + "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, "
                    + "is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, "
                    + DATA_COLUMNS + ")",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER DEFAULT 0, "
                    + "deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, "
                    + "version INTEGER DEFAULT 1, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
            "CREATE TABLE status_updates (im_handle TEXT PRIMARY KEY, protocol INTEGER, custom_protocol TEXT, "
                    + "im_account TEXT, mode INTEGER, status TEXT, status_ts INTEGER)",
            "CREATE VIEW view_contacts AS SELECT c._id AS _id, " + CONTACT_SELECT + " FROM contacts c",
            "CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r.contact_id AS contact_id, " + RAW_SELECT
                    + ", r.starred, r.display_name, r.display_name AS display_name_alt, r.custom_ringtone, "
                    + "r.send_to_voicemail FROM raw_contacts r WHERE r.deleted = 0",
            "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
                    + "r.contact_id AS contact_id, " + DATA_SELECT + ", " + RAW_SELECT + ", " + CONTACT_SELECT
                    + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                    + "JOIN contacts c ON r.contact_id = c._id WHERE r.deleted = 0",
            "CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id, d._id AS data_id, "
                    + DATA_SELECT + ", " + RAW_SELECT + ", r.starred FROM raw_contacts r "
                    + "LEFT JOIN data d ON d.raw_contact_id = r._id WHERE r.deleted = 0",
            "CREATE VIEW view_phone_lookup AS SELECT r.contact_id AS _id, r.contact_id AS contact_id, d._id AS data_id, d.data1 AS number, "
                    + "d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number, " + CONTACT_SELECT
                    + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                    + "JOIN contacts c ON r.contact_id = c._id WHERE r.deleted = 0 AND d.mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE + "'",
            "CREATE VIEW view_groups AS SELECT g.*, (SELECT COUNT(*) FROM data d WHERE d.mimetype = '"
                    + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    + "' AND d.data1 = g._id) AS summ_count FROM groups g WHERE g.deleted = 0",
    };

    /** Recomputes what a contact shows from its raw contacts; run after each change. */
    private static final String[] AGGREGATE = {
            "DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted = 0)",
            "UPDATE raw_contacts SET display_name = COALESCE("
                    + nameOf("raw_contacts._id = d.raw_contact_id", StructuredName.CONTENT_ITEM_TYPE) + ", "
                    + nameOf("raw_contacts._id = d.raw_contact_id", Phone.CONTENT_ITEM_TYPE) + ", "
                    + nameOf("raw_contacts._id = d.raw_contact_id", Email.CONTENT_ITEM_TYPE) + ")",
            "UPDATE contacts SET display_name = (SELECT r.display_name FROM raw_contacts r WHERE r.contact_id = "
                    + "contacts._id AND r.deleted = 0 AND r.display_name IS NOT NULL ORDER BY r._id LIMIT 1), "
                    + "starred = (SELECT MAX(r.starred) FROM raw_contacts r WHERE r.contact_id = contacts._id "
                    + "AND r.deleted = 0), "
                    + "has_phone_number = EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                    + "WHERE r.contact_id = contacts._id AND r.deleted = 0 AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
                    + "'), photo_id = (SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                    + "WHERE r.contact_id = contacts._id AND r.deleted = 0 AND d.mimetype = '"
                    + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL "
                    + "ORDER BY d._id LIMIT 1)",
            "UPDATE contacts SET sort_key = display_name, photo_file_id = photo_id, "
                    + "photo_thumb_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE '" + ContactsContract.Contacts.CONTENT_URI
                    + "/' || _id || '/photo' END, photo_uri = CASE WHEN photo_id IS NULL THEN NULL ELSE '"
                    + ContactsContract.Contacts.CONTENT_URI + "/' || _id || '/photo' END",
    };

    /**
     * Builds a subquery for the first non-empty data1 of the given mime type, in row-id order. In
     * AGGREGATE it names a raw contact from its structured name, else its first number, else its
     * first e-mail. For example, a raw contact with only a phone row "+44 7700 900457" is named by
     * that number.
     */
    private static String nameOf(String join, String mimeType) {
        return "(SELECT d.data1 FROM data d WHERE " + join + " AND d.mimetype = '" + mimeType
                + "' AND d.data1 IS NOT NULL AND d.data1 <> '' ORDER BY d._id LIMIT 1)";
    }

    /**
     * Belongs to this provider instance only. install() builds a new instance each time, so every
     * test starts with an empty store.
     */
    private SQLiteDatabase mDb;

    /** Registers the provider for this test, grants the contacts permissions and returns it. */
    public static PhoneBookProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // The app code under test finds both contacts permissions granted when it checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        // Creating the provider with this ProviderInfo registers it under the contacts authority,
        // so resolver calls from the app and from the helpers below reach it.
        return Robolectric.buildContentProvider(PhoneBookProvider.class).create(info).get();
    }

    /**
     * Adds a contact as the phone book app saves one: a raw contact of the phone's own account with a structured
     * name and mobile numbers. Returns its contact id.
     */
    public static long addContact(String name, String... numbers) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact is operation 0. The data inserts get its id through a back reference to
        // that result.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, LOCAL_ACCOUNT_TYPE)
                .withValue(RawContacts.ACCOUNT_NAME, "Phone").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        try {
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            // Result 0 is the raw contact's URI. Its contact_id already exists, because insert
            // gives every new raw contact a contact of its own.
            Uri raw = resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
            Cursor c = resolver.query(raw, new String[]{RawContacts.CONTACT_ID}, null, null, null);
            try {
                c.moveToFirst();
                return c.getLong(0);
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the contact a photo, as the phone book app saves one on its first raw contact. */
    public static void addPhoto(long contactId, byte[] jpeg) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Rows are ordered by id, so the photo goes on the contact's first raw contact, the one
        // addContact created, even after a buddy has joined the contact.
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, RawContacts._ID);
        raw.moveToFirst();
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, raw.getLong(0));
        raw.close();
        photo.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, jpeg);
        // The insert runs changed(), whose aggregation then sets photo_id and both photo URIs,
        // because data15 is not null.
        resolver.insert(Data.CONTENT_URI, photo);
    }

    /**
     * Joins an app user to a phone-book contact the way the contacts sync does when the web API finds the number:
     * a raw contact of the app's account with the buddy number and the free and paid action rows, kept together
     * with the contact's own raw contact. The number is given as the phone book holds it.
     */
    public static void addBuddy(long contactId, String login, String number) {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The first raw contact supplies the name copied to the buddy and the raw id the buddy is
        // kept together with.
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY},
                RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, RawContacts._ID);
        raw.moveToFirst();
        long nativeRawId = raw.getLong(0);
        String name = raw.getString(1);
        raw.close();
        // For example, "+44 7700 900457" gives 447700900457. The buddy uses these digits as its id
        // and, with a leading plus, as the number "+447700900457" that the tests read back; the
        // number as typed is kept alongside.
        String digits = number.replaceAll("[^0-9]", "");
        BatchOperation batch = new BatchOperation(context, resolver);
        ContactOperations ops = ContactOperations.createNewContact(Authenticator.getAccount(context), login, digits,
                true, batch);
        ops.addName(name);
        ops.addPhone("+" + digits, number, Phone.TYPE_MOBILE, login, false);
        ops.addFreeActions(login, number, "+" + digits, Phone.TYPE_MOBILE, null);
        ops.addPayActions(number, "+" + digits, Phone.TYPE_MOBILE, null);
        // Keeps the new raw contact with the phone book's own, so the tests find the buddy rows
        // under the original contact id.
        ops.addAgregationRule(nativeRawId);
        // Nothing queued above is written until this call.
        batch.execute();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which lives as long as the provider.
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each case picks a view and any fixed conditions. accountColumnsOf is set only for the
        // views that have account columns, so the account filter below can test those columns
        // directly.
        int match = MATCHER.match(uri);
        String view;
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String accountColumnsOf = "";
        switch (match) {
            case CONTACTS:
            case CONTACTS_FILTER_ALL:
                view = "view_contacts";
                break;
            case CONTACT_ID:
                view = "view_contacts";
                where.add("_id = " + ContentUris.parseId(uri));
                break;
            case CONTACTS_FILTER:
                view = "view_contacts";
                where.add("_id IN (" + TextUtils.join(",", filterContacts(uri.getLastPathSegment(), true)) + ")");
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                view = "view_contacts";
                where.add("lookup = ?");
                // The path segments are contacts, lookup and the key, so index 2 is the lookup
                // key.
                args.add(uri.getPathSegments().get(2));
                break;
            case RAW_CONTACTS:
                view = "view_raw_contacts";
                accountColumnsOf = "r";
                break;
            case RAW_CONTACT_ID:
                view = "view_raw_contacts";
                where.add("_id = " + ContentUris.parseId(uri));
                break;
            case RAW_ENTITIES:
                view = "view_entities";
                accountColumnsOf = "r";
                break;
            case DATA:
            case PHONES_FILTER_ALL:
                view = "view_data";
                accountColumnsOf = "r";
                // The bare phone filter lists every phone row, with no text to match.
                if (match == PHONES_FILTER_ALL) {
                    where.add("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                }
                break;
            case DATA_ID:
            case PHONE_ID:
                view = "view_data";
                where.add("_id = " + ContentUris.parseId(uri));
                break;
            case PHONES:
            case EMAILS:
                view = "view_data";
                accountColumnsOf = "r";
                where.add("mimetype = '" + (match == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE) + "'");
                break;
            case PHONES_FILTER:
                view = "view_data";
                accountColumnsOf = "r";
                where.add("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
                where.add("_id IN (" + TextUtils.join(",", filterPhones(uri.getLastPathSegment())) + ")");
                break;
            case PHONE_LOOKUP:
                view = "view_phone_lookup";
                where.add("data_id IN (" + TextUtils.join(",", lookupPhones(uri.getLastPathSegment())) + ")");
                break;
            case GROUPS:
                view = "view_groups";
                accountColumnsOf = "g";
                break;
            case GROUP_ID:
                view = "view_groups";
                where.add("_id = " + ContentUris.parseId(uri));
                break;
            case STATUS_UPDATES:
                view = "status_updates";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        // Account filtering needs both query parameters. Contacts have no account of their own, so
        // a contact matches when one of its live raw contacts belongs to that account.
        if (accountName != null && accountType != null) {
            if (match == CONTACTS || match == CONTACTS_FILTER) {
                where.add("_id IN (SELECT contact_id FROM raw_contacts WHERE deleted = 0 AND account_name = ? "
                        + "AND account_type = ?)");
            } else if (!accountColumnsOf.isEmpty()) {
                where.add("account_name = ? AND account_type = ?");
            }
            args.add(accountName);
            args.add(accountType);
        }
        // The caller's selection is put in parentheses, so an OR inside it cannot escape the
        // conditions above. Its arguments follow the account arguments, in the same order as their
        // placeholders.
        if (!TextUtils.isEmpty(selection)) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        // A null projection selects every column of the view.
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + view
                + (where.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", where))
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = mDb.rawQuery(sql, args.toArray(new String[0]));
        // changed() notifies the authority URI, so every write in this provider reaches the
        // observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** Ids of the contacts one of whose name words starts with the text, or whose number holds its digits. */
    private List<Long> filterContacts(String text, boolean numbers) {
        // A set, because one contact can match both by name and by several numbers.
        Set<Long> ids = new HashSet<>();
        Cursor c = mDb.rawQuery("SELECT _id, display_name FROM contacts", null);
        while (c.moveToNext()) {
            if (nameMatches(c.getString(1), text)) {
                ids.add(c.getLong(0));
            }
        }
        c.close();
        if (numbers) {
            // Phone rows found by number are mapped to their contacts. The -1 entry from
            // filterPhones finds no data row and adds nothing.
            for (long dataId : filterPhones(text)) {
                Cursor p = mDb.rawQuery("SELECT contact_id FROM view_data WHERE _id = " + dataId, null);
                if (p.moveToFirst()) {
                    ids.add(p.getLong(0));
                }
                p.close();
            }
        }
        // -1 keeps the IN list non-empty, and no contact has that id.
        ids.add(-1L);
        return new ArrayList<>(ids);
    }

    private static boolean nameMatches(String name, String text) {
        // Empty or blank-only text matches no name, so name matching never lists everything.
        if (name == null || TextUtils.isEmpty(text)) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String needle = text.toLowerCase(Locale.ROOT).trim();
        // The whole name is tried first, so text with a space such as "ab c" can match "Ab Cd",
        // which no single word would.
        if (lower.startsWith(needle)) {
            return true;
        }
        // Words are split on anything but letters and digits, so "X-Ray Lab" matches "ray".
        for (String word : lower.split("[^\\p{L}\\p{N}]+")) {
            if (word.startsWith(needle)) {
                return true;
            }
        }
        return false;
    }

    /** Ids of the phone rows whose number holds the digits of the text, or whose contact's name matches it. */
    private List<Long> filterPhones(String text) {
        List<Long> ids = new ArrayList<>();
        // Text counts as a number only when it holds nothing but digits, plus signs, brackets,
        // dashes, dots and spaces. Its digits must then appear inside the row's digits: "7700 900"
        // gives 7700900, which "+44 7700 900457" contains. Text with letters falls through to the
        // name test.
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        boolean dialable = text != null && text.matches("[0-9+()\\-\\s.]+");
        Cursor c = mDb.rawQuery("SELECT _id, data1, display_name FROM view_data WHERE mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE});
        while (c.moveToNext()) {
            String number = c.getString(1) == null ? "" : c.getString(1).replaceAll("[^0-9]", "");
            // A phone row also matches when its contact's name does, so a contact found by name
            // brings all of its numbers.
            if ((dialable && !digits.isEmpty() && number.contains(digits)) || nameMatches(c.getString(2), text)) {
                ids.add(c.getLong(0));
            }
        }
        c.close();
        ids.add(-1L);
        return ids;
    }

    /** Ids of the phone rows whose number is the same number as the one given. */
    private List<Long> lookupPhones(String number) {
        List<Long> ids = new ArrayList<>();
        // Reads the data table directly, so rows of deleted raw contacts are compared too. The
        // phone-lookup view then leaves them out.
        Cursor c = mDb.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE});
        while (c.moveToNext()) {
            // PhoneNumberUtils.compare ignores formatting, so "+44 7700 900457" and
            // "+447700900457" count as the same number.
            if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
                ids.add(c.getLong(0));
            }
        }
        c.close();
        ids.add(-1L);
        return ids;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so the keys added or removed below never touch the caller's
        // ContentValues.
        values = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // Each raw contact first gets a contact of its own, with lookup key "lookup-" and
                // its id. An aggregation exception can later move it to another contact.
                ContentValues contact = new ContentValues();
                contact.put("starred", values.getAsInteger("starred") == null ? 0 : values.getAsInteger("starred"));
                long contactId = mDb.insertOrThrow("contacts", null, contact);
                contact.clear();
                contact.put("lookup", "lookup-" + contactId);
                mDb.update("contacts", contact, "_id = " + contactId, null);
                values.put(RawContacts.CONTACT_ID, contactId);
                id = mDb.insertOrThrow("raw_contacts", null, values);
                break;
            }
            case DATA:
            case PHONES:
            case EMAILS:
                // group_sourceid is not a column. It is replaced by the id of the group with that
                // source id in the raw contact's account, or by null when none matches.
                if (values.containsKey("group_sourceid")) {
                    values.put("data1", groupOfSource(values.getAsLong(Data.RAW_CONTACT_ID),
                            values.getAsString("group_sourceid")));
                    values.remove("group_sourceid");
                }
                completeName(values);
                id = mDb.insertOrThrow("data", null, values);
                break;
            case GROUPS:
                id = mDb.insertOrThrow("groups", null, values);
                break;
            case STATUS_UPDATES:
                // These status keys have no columns and are dropped. Replace-on-conflict keeps one
                // status per im_handle, which is the primary key.
                values.remove("status_res_package");
                values.remove("status_label");
                values.remove("status_icon");
                id = mDb.insertWithOnConflict("status_updates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Aggregation and notification run after every write, so a query right after an insert
        // sees updated contact names and flags.
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    private Long groupOfSource(long rawContactId, String sourceId) {
        Cursor c = mDb.rawQuery("SELECT g._id FROM groups g JOIN raw_contacts r ON r.account_name = g.account_name "
                + "AND r.account_type = g.account_type WHERE r._id = ? AND g.sourceid = ?",
                new String[]{String.valueOf(rawContactId), sourceId});
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    /** A structured name gets its display name from its parts, or its parts from its display name. */
    private static void completeName(ContentValues values) {
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
            return;
        }
        String given = values.getAsString(StructuredName.GIVEN_NAME);
        String family = values.getAsString(StructuredName.FAMILY_NAME);
        String display = values.getAsString(StructuredName.DISPLAY_NAME);
        // Given "Ab" and no family name, the display name is "Ab". Given "Ab" and family "Cd", the
        // two are joined with one space into "Ab Cd".
        if (TextUtils.isEmpty(display) && !(TextUtils.isEmpty(given) && TextUtils.isEmpty(family))) {
            values.put(StructuredName.DISPLAY_NAME, (TextUtils.isEmpty(given) ? "" : given)
                    + (TextUtils.isEmpty(given) || TextUtils.isEmpty(family) ? "" : " ")
                    + (TextUtils.isEmpty(family) ? "" : family));
        } else if (!TextUtils.isEmpty(display) && TextUtils.isEmpty(given) && TextUtils.isEmpty(family)) {
            // The split is at the first space of the trimmed name, so "A B C" gives given "A" and
            // family "B C". A single word fills only the given name.
            int space = display.trim().indexOf(' ');
            values.put(StructuredName.GIVEN_NAME, space < 0 ? display.trim() : display.trim().substring(0, space));
            if (space > 0) {
                values.put(StructuredName.FAMILY_NAME, display.trim().substring(space + 1));
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The values are copied, so the caller's ContentValues stay unchanged.
        values = new ContentValues(values);
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT_ID: {
                // The id from the URI and the caller's selection are joined, so each narrows the
                // other.
                String where = and(MATCHER.match(uri) == CONTACT_ID ? "_id = " + ContentUris.parseId(uri) : null,
                        selection);
                // The star is written onto the raw contacts too, because aggregation sets a
                // contact's starred to the highest value among its raw contacts and would undo a
                // write made to the contact alone. The bound star value comes first, then the
                // selection's arguments.
                if (values.containsKey("starred")) {
                    mDb.execSQL("UPDATE raw_contacts SET starred = ? WHERE contact_id IN (SELECT _id FROM contacts"
                                    + (where == null ? "" : " WHERE " + where) + ")",
                            concat(new Object[]{values.getAsInteger("starred")}, selectionArgs));
                }
                count = mDb.update("contacts", values, where, selectionArgs);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                count = mDb.update("raw_contacts", values, and(idOf(uri, RAW_CONTACT_ID), selection), selectionArgs);
                break;
            case DATA:
            case DATA_ID:
            case PHONE_ID:
            {
                String where = and(idOf(uri, DATA_ID, PHONE_ID), selection);
                List<Long> ids = new ArrayList<>();
                // The ids are collected before the update, because the update may change the very
                // columns the selection tests.
                Cursor rows = mDb.query("data", new String[]{"_id"}, where, selectionArgs, null, null, null);
                while (rows.moveToNext()) {
                    ids.add(rows.getLong(0));
                }
                rows.close();
                count = mDb.update("data", values, where, selectionArgs);
                // When only name parts change, each updated structured name has its display name
                // rebuilt from its stored parts. Rows of other mime types pass through
                // completeName unchanged.
                if (!values.containsKey(StructuredName.DISPLAY_NAME) && (values.containsKey(StructuredName.GIVEN_NAME)
                        || values.containsKey(StructuredName.FAMILY_NAME))) {
                    for (long id : ids) {
                        Cursor name = mDb.rawQuery("SELECT mimetype, data2, data3 FROM data WHERE _id = " + id, null);
                        if (name.moveToFirst()) {
                            ContentValues parts = new ContentValues();
                            parts.put(Data.MIMETYPE, name.getString(0));
                            parts.put(StructuredName.GIVEN_NAME, name.getString(1));
                            parts.put(StructuredName.FAMILY_NAME, name.getString(2));
                            completeName(parts);
                            // completeName adds a display name only when at least one part is
                            // present, so a name emptied of both parts keeps its old data1.
                            if (parts.containsKey(StructuredName.DISPLAY_NAME)) {
                                mDb.execSQL("UPDATE data SET data1 = ? WHERE _id = " + id,
                                        new Object[]{parts.getAsString(StructuredName.DISPLAY_NAME)});
                            }
                        }
                        name.close();
                    }
                }
                break;
            }
            case GROUPS:
            case GROUP_ID:
                count = mDb.update("groups", values, and(idOf(uri, GROUP_ID), selection), selectionArgs);
                break;
            case AGGREGATION_EXCEPTIONS:
                // The type and both raw ids must be present. A missing one is null and throws when
                // it is unboxed.
                aggregate(values.getAsInteger(ContactsContract.AggregationExceptions.TYPE),
                        values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2));
                // One row is reported whatever the exception moved.
                count = 1;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    /** KEEP_TOGETHER joins the two raw contacts' contacts; KEEP_SEPARATE gives the second a contact of its own. */
    private void aggregate(int type, long raw1, long raw2) {
        if (type == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
            // Every raw contact in either contact moves to the lower of the two contact ids. With
            // raw 1 in contact 1 and raw 2 in contact 2, all of contact 2's raw contacts join
            // contact 1. The next aggregation deletes the emptied contact 2.
            mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT MIN(contact_id) FROM raw_contacts WHERE _id IN "
                    + "(?, ?)) WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE _id IN (?, ?))",
                    new Object[]{raw1, raw2, raw1, raw2});
        } else if (type == ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE) {
            // A new contact with a lookup key built from its id, as insert makes them, takes only
            // the second raw contact.
            ContentValues contact = new ContentValues();
            contact.put("starred", 0);
            long contactId = mDb.insertOrThrow("contacts", null, contact);
            mDb.execSQL("UPDATE contacts SET lookup = 'lookup-' || _id WHERE _id = " + contactId);
            mDb.execSQL("UPDATE raw_contacts SET contact_id = " + contactId + " WHERE _id = " + raw2);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                // Deleting a contact removes its raw contacts and their data rows.
                count = deleteRaw(and("contact_id = " + ContentUris.parseId(uri), selection), selectionArgs);
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                // Deleting by lookup key ignores the caller's selection.
                count = deleteRaw("contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)",
                        new String[]{uri.getPathSegments().get(2)});
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                count = deleteRaw(and(idOf(uri, RAW_CONTACT_ID), selection), selectionArgs);
                break;
            case DATA:
            case DATA_ID:
            case PHONE_ID:
                count = mDb.delete("data", and(idOf(uri, DATA_ID, PHONE_ID), selection), selectionArgs);
                break;
            case GROUPS:
            case GROUP_ID:
                count = mDb.delete("groups", and(idOf(uri, GROUP_ID), selection), selectionArgs);
                break;
            case STATUS_UPDATES:
                count = mDb.delete("status_updates", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    private int deleteRaw(String where, String[] args) {
        // Data rows go first, while the selection can still find their raw contacts. The raw
        // contacts are then removed outright instead of being marked deleted.
        mDb.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                + (where == null ? "" : " WHERE " + where) + ")", args == null ? new Object[0] : args);
        return mDb.delete("raw_contacts", where, args);
    }

    /**
     * Gives an _id condition only when the URI matched one of the given by-id codes. Otherwise it
     * returns null, which and() drops.
     */
    private static String idOf(Uri uri, int... byId) {
        int match = MATCHER.match(uri);
        for (int code : byId) {
            if (code == match) {
                return "_id = " + ContentUris.parseId(uri);
            }
        }
        return null;
    }

    /**
     * Null or empty parts are dropped and the second part is put in parentheses. For example,
     * and("_id = 5", "a OR b") gives "_id = 5 AND (a OR b)".
     */
    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        return TextUtils.isEmpty(b) ? a : a + " AND (" + b + ")";
    }

    /**
     * Bind arguments for execSQL: the fixed values first, then the selection's arguments, matching
     * the placeholder order.
     */
    private static Object[] concat(Object[] a, String[] b) {
        List<Object> all = new ArrayList<>(Arrays.asList(a));
        if (b != null) {
            all.addAll(Arrays.asList(b));
        }
        return all.toArray();
    }

    /** Brings the contacts up to date with their raw contacts and tells observers of the change. */
    private void changed() {
        // Order matters. Contacts left with no live raw contact are removed first, then raw
        // contact names are set, then contact fields are taken from them, and sort key and photo
        // URIs come last because they read fields just set.
        for (String sql : AGGREGATE) {
            mDb.execSQL(sql);
        }
        Context context = getContext();
        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            // Each URI is notified with no sync request, so the app's open cursors and observers
            // refresh.
            resolver.notifyChange(ContactsContract.AUTHORITY_URI, null, false);
            resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
            resolver.notifyChange(RawContacts.CONTENT_URI, null, false);
            resolver.notifyChange(Data.CONTENT_URI, null, false);
        }
    }

    /** A contact's photo (contacts/<id>/photo): the bytes of its photo row, read from a file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any URI other than contacts/<id>/photo looks up contact -1, finds nothing and throws
        // FileNotFoundException, as does a contact without a photo.
        Cursor c = mDb.rawQuery("SELECT d.data15 FROM data d JOIN contacts c ON d._id = c.photo_id WHERE c._id = ?",
                new String[]{MATCHER.match(uri) == CONTACT_PHOTO ? uri.getPathSegments().get(1) : "-1"});
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The bytes are copied to a temporary file in the cache directory, so that a read-only
            // descriptor can be opened on them.
            File file = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
            Files.write(file.toPath(), c.getBlob(0));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            c.close();
        }
    }

    /** The number of rows of the view behind the URI that match; handy for what a test expects. */
    public static int count(Uri uri, String selection, String... args) {
        // The query goes through the resolver, so the URI matching, views and selection rules of
        // query all apply. For example, Data.CONTENT_URI with "data3 = ?" counts live data rows
        // with that label.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
