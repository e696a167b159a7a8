/*
 * A content provider for the "sms" authority, backed by one in-memory SQLite table that tests fill
 * with receive and that the app reads through the resolver. install must run before the code under
 * test queries, because Robolectric's setupContentProvider calls onCreate, which is what creates
 * mDb. query passes the app's projection, selection and order straight to SQLite, while inserts,
 * updates and deletes made through the resolver do nothing.
 */
package unique.packagename.registration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's SMS store (content://sms), which Robolectric lacks: messages received into the
 * inbox, queried with the app's own selection and order.
 */
public class SmsInbox extends ContentProvider {

    /**
     * Exists only after onCreate; every method that touches it needs the provider installed first.
     */
    private SQLiteDatabase mDb;

    /** Registers the store under the "sms" authority and returns it. */
    public static SmsInbox install() {
        return Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    /** An SMS from the given sender arrives now. */
    public void receive(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        // The current time lets a query ordered by date put the newest message first.
        values.put("date", System.currentTimeMillis());
        // Type 1 is the platform's value for an inbox message, so a query that selects received
        // messages finds the row.
        values.put("type", 1);
        mDb.insert("inbox", null, values);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each installed provider starts with an empty
        // inbox.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored: any uri under the authority reads the same table.
        return mDb.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
