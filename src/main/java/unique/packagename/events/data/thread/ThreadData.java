/*
 * ThreadData holds one conversation thread row: its number, its type, its name, its archive and
 * sync flags, a sync-finished flag, a last-modify date string, and a map of extra columns whose
 * keys are column names. Instances come from a cursor row, a JSON object, an EventData call with
 * optional contact details, or a Parcel. save() finds the stored row by id, or else by number and
 * type, and then deletes it, updates it, or inserts a new row and keeps the id it gets back. The
 * Parcel constructor and writeToParcel must read and write fields in the same order.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;

public class ThreadData implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor's read
     * order.
     */
    public static final Parcelable.Creator<ThreadData> CREATOR = new Parcelable.Creator<ThreadData>() {
        @Override
        public ThreadData createFromParcel(Parcel in) {
            return new ThreadData(in);
        }

        @Override
        public ThreadData[] newArray(int size) {
            return new ThreadData[size];
        }
    };
    /**
     * Used by save() to find an existing row when no id is known; the arguments are bound as
     * number, then type.
     */
    private static final String SELECTION_THREADS = "th_number=? AND th_type=?";
    /**
     * The three keys below are the only JSON fields the JSON constructor reads.
     */
    private static final String KEY_THREAD_LOGIN = "thl";
    private static final String KEY_THREAD_GC = "thg";
    private static final String KEY_ARCHIVED = "fa";
    /**
     * The value -1 means no stored row yet: getInsertOrUpdateOperation tests for exactly -1, while
     * save() treats any id of 0 or more as known.
     */
    private long id = -1;
    private String number;
    private int type;
    private String name;
    /**
     * Each key is written directly as a ContentValues column, so keys must be real thread columns;
     * parse() fills th_data1 to th_data6.
     */
    private Map<String, String> data = new HashMap<String, String>();
    /**
     * Exposed only through its getter and setter; it is not parcelled and not part of equals.
     */
    private Operation allowedOperation = Operation.INSERT_OR_UPDATE;
    private boolean isArchived = false;
    private boolean isSync = false;
    private boolean isSyncFinished = false;
    private String lastModifyDate = "";

    /**
     * When false, the update path in save() leaves the stored th_sync_finished and
     * th_last_modify_date alone; the insert path writes them anyway.
     */
    public boolean savePastSynchronizationParameters = true;

    ThreadData() {
        // do nothing
    }

    /**
     * Must mirror writeToParcel field by field. isSync and allowedOperation are not in the parcel,
     * so after unparcelling they hold their defaults (false and INSERT_OR_UPDATE).
     */
    protected ThreadData(Parcel in) {
        id = in.readLong();
        number = in.readString();
        type = in.readInt();
        isArchived = in.readInt() == 1;
        name = in.readString();
        // The map is stored as a count followed by that many key and value pairs.
        int dataLength = in.readInt();
        for (int i = 0; i < dataLength; i++) {
            data.put(in.readString(), in.readString());
        }
        isSyncFinished = in.readInt() == 1;
        lastModifyDate = in.readString();
    }

    public ThreadData(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Expects the thread columns starting at offset: offset+0 is id, +1 number, +2 type, +3 name,
     * +4 archive, +5 sync, +6 sync finished, +7 last modify date, and +8 to +13 the data columns
     * read by parse(). With offset 0, columns 0 to 13 are read. The archive and sync flags are
     * true only when the value is 1, but sync finished is true for any value above 0.
     */
    public ThreadData(Cursor cursor, int offset) {
        setId(cursor.getLong(offset + 0))
                .setNumber(cursor.getString(offset + 1))
                .setType(cursor.getInt(offset + 2))
                .setName(cursor.getString(offset + 3))
                .setArchived(cursor.getInt(offset + 4))
                .setSync(cursor.getInt(offset + 5))
                .setSyncFinished((cursor.getInt(offset + 6)) > 0)
                .setLastModifyDate(cursor.getString(offset + 7));
        parse(cursor, offset);
    }

    public ThreadData(String name, String number, int type) {
        this.number = number;
        this.type = type;
        this.name = name;
    }

    /**
     * A null lookupKey or rid adds no map entry, so the matching column is left out of the
     * ContentValues.
     */
    private ThreadData(EventData call, String name, String lookupKey, String rid) { // adress book thread constructor
        this.number = call.getNumber();
        this.type = call.getType();
        this.name = name;

        if (lookupKey != null) {
            data.put("th_data1", lookupKey);
        }
        if (rid != null) {
            data.put("th_data2", rid);
        }
    }

    /**
     * lastSync must not be null. A non-empty "sdt" value is used as the last-modify date;
     * otherwise the call timestamp is formatted in the default time zone.
     */
    private ThreadData(EventData call, String name, String lookupKey, String rid, JSONObject lastSync) { // adress book thread constructor
        this.number = call.getNumber();
        this.type = call.getType();
        this.name = name;

        if (lookupKey != null) {
            data.put("th_data1", lookupKey);
        }
        if (rid != null) {
            data.put("th_data2", rid);
        }

        this.isSyncFinished = false;
        String lastmodfiyDateTemp = lastSync.optString("sdt");
        if (!TextUtils.isEmpty(lastmodfiyDateTemp)) {
            this.lastModifyDate = lastmodfiyDateTemp;
        } else {
            Calendar calendar = Calendar.getInstance();
            // The timestamp goes through its string form and back, so a value that does not parse
            // as a long throws NumberFormatException.
            calendar.setTimeInMillis(Long.parseLong(String.valueOf(call.getTimestamp())));
            this.lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
        }
    }

    /**
     * When both keys are present the "thg" value wins, because it is checked second, and the type
     * becomes 4. With neither key, number stays null and type stays 0. A missing archive key reads
     * as 0, which means not archived.
     */
    public ThreadData(JSONObject data) {
        if (data.has(KEY_THREAD_LOGIN)) {
            this.number = data.optString(KEY_THREAD_LOGIN);
            this.type = 3;
        }
        if (data.has(KEY_THREAD_GC)) {
            this.number = data.optString(KEY_THREAD_GC);
            this.type = 4;
        }
        this.isArchived = data.optInt(KEY_ARCHIVED) == 1;
    }

    public ThreadData(EventData call, String name) {
        this.number = call.getNumber();
        this.type = call.getType();
        this.name = name;
    }

    /**
     * Turning savePastSynchronizationParameters off means that saving over an existing row keeps
     * the stored sync-finished flag and date. Only a fresh insert writes the timestamp-based date
     * set here.
     */
    public static ThreadData newInstanceFromContact(EventData call, Contact contact) {
        ThreadData instance = new ThreadData(call, contact.getDisplayName(), contact.getLookupKey(), null);
        instance.setSyncFinished(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(String.valueOf(call.getTimestamp())));
        instance.lastModifyDate = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
        instance.savePastSynchronizationParameters = false;
        return instance;
    }

    /**
     * Passes a null rid, so th_data2 is never set; unlike newInstanceFromContact,
     * savePastSynchronizationParameters stays true.
     */
    public static ThreadData newInstanceFromContactwithJson(EventData call, Contact contact, JSONObject lastSync) {
        return new ThreadData(call, contact.getDisplayName(), contact.getLookupKey(), null, lastSync);
    }

    public ThreadData setId(long id) {
        this.id = id;
        return this;
    }

    public long getId() {
        return id;
    }

    public ThreadData setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getNumber() {
        return this.number;
    }

    public ThreadData setType(int type) {
        this.type = type;
        return this;
    }

    public boolean isSyncFinished() {
        return isSyncFinished;
    }

    public ThreadData setSyncFinished(boolean synch) {
        this.isSyncFinished = synch;
        return this;
    }

    public String getLastModifyDate() {
        return lastModifyDate;
    }

    public ThreadData setLastModifyDate(String lastmodifyDate) {
        this.lastModifyDate = lastmodifyDate;
        return this;
    }

    public int getType() {
        return type;
    }

    public ThreadData setName(String name) {
        this.name = name;
        return this;
    }

    public String getData(String key) {
        return data.get(key);
    }

    /**
     * These typed getters return 0 or false for a missing key. A stored value that does not parse
     * throws NumberFormatException.
     */
    public int getDataInt(String key) {
        if (data.get(key) != null) {
            return Integer.parseInt(data.get(key));
        } else {
            return 0;
        }
    }

    public long getDataLong(String key) {
        if (data.get(key) != null) {
            return Long.parseLong(data.get(key));
        } else {
            return 0;
        }
    }

    public double getDataDouble(String key) {
        if (data.get(key) != null) {
            return Double.parseDouble(data.get(key));
        } else {
            return 0;
        }
    }

    public float getDataFloat(String key) {
        if (data.get(key) != null) {
            return Float.parseFloat(data.get(key));
        } else {
            return 0;
        }
    }

    /**
     * Only the text "true", in any letter case, gives true; any other stored value gives false.
     */
    public boolean getDataBoolean(String key) {
        if (data.get(key) != null) {
            return Boolean.parseBoolean(data.get(key));
        } else {
            return false;
        }
    }

    /**
     * Each overload stores the value's string form. The key becomes a column name when the values
     * are built.
     */
    public ThreadData setData(String key, String value) {
        data.put(key, value);
        return this;
    }

    public ThreadData setData(String key, int value) {
        data.put(key, Integer.toString(value));
        return this;
    }

    public ThreadData setData(String key, long value) {
        data.put(key, Long.toString(value));
        return this;
    }

    public ThreadData setData(String key, boolean value) {
        data.put(key, Boolean.toString(value));
        return this;
    }

    /**
     * Returns the live map, so changes to it change this object and what gets saved.
     */
    public Map<String, String> getAllData() {
        return data;
    }

    public String getName() {
        return this.name;
    }

    public Operation getAllowedOperation() {
        return this.allowedOperation;
    }

    public void setAllowedOperation(Operation allowedOperation) {
        this.allowedOperation = allowedOperation;
    }

    protected Uri getContentUri() {
        return ThreadsContract.DataColumns.CONTENT_URI;
    }

    /**
     * Used only by the cursor constructor; a stored 1 means true.
     */
    private ThreadData setArchived(int arch) {
        this.isArchived = arch == 1;
        return this;
    }

    private ThreadData setSync(int arch) {
        this.isSync = arch == 1;
        return this;
    }

    private ThreadData setSync(boolean arch) {
        this.isSync = arch;
        return this;
    }

    /**
     * Marking the archive state also sets isSync to true, so the change is flagged in the th_sync
     * column. updateTo does not do this.
     */
    public ThreadData setArchived(boolean arch) {
        this.isArchived = arch;
        setSync(true);
        return this;
    }

    public boolean isArchived() {
        return this.isArchived;
    }

    public boolean isSync() {
        return this.isSync;
    }

    /**
     * Always includes the sync-finished flag and the date. save() uses it when updating by a known
     * id, and every ContentProviderOperation builder uses it.
     */
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("th_number", getNumber());
        cv.put("th_type", getType());
        cv.put("th_name", getName());
        cv.put("th_archive", isArchived());
        cv.put("th_sync", isSync());
        // Map entries are added after the fixed columns, so a map key equal to one of those column
        // names replaces that value.
        for (Map.Entry<String, String> entry : getAllData().entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }
        cv.put("th_sync_finished", isSyncFinished());
        cv.put("th_last_modify_date", getLastModifyDate());
        return cv;
    }

    /**
     * Takes number and type from the arguments rather than the fields. The sync-finished flag and
     * date are included only when savePastSynchronizationParameters is set.
     */
    private ContentValues createContentValues(String threadNumber, int threadType) {
        ContentValues cv = new ContentValues();
        cv.put("th_number", threadNumber);
        cv.put("th_type", threadType);
        cv.put("th_name", getName());
        cv.put("th_archive", isArchived());
        cv.put("th_sync", isSync());
        for (Map.Entry<String, String> entry : getAllData().entrySet()) {
            cv.put(entry.getKey(), entry.getValue());
        }
        if (savePastSynchronizationParameters) {
            cv.put("th_sync_finished", isSyncFinished());
            cv.put("th_last_modify_date", getLastModifyDate());
        }
        return cv;
    }

    /**
     * With a known id, this deletes or updates that row directly. Otherwise it looks up the first
     * row with the given number and type, then deletes it, or takes over its id and updates it.
     * When no row matches, it inserts a new one, or does nothing if delete is set. If the query
     * returns a null cursor, nothing happens.
     */
    public void save(Context context, String threadNumber, int threadType, boolean delete) {
        if (getId() >= 0) {
            if (delete) {
                context.getContentResolver().delete(
                        Uri.withAppendedPath(getContentUri(), Long.toString(getId())), null, null);
            } else {
                context.getContentResolver().update(
                        Uri.withAppendedPath(getContentUri(), Long.toString(getId())),
                        createContentValues(), null, null);
            }
        } else {
            Cursor cursor = context.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                    ThreadsContract.DataColumns.PROJECTION,
                    SELECTION_THREADS,
                    new String[]{threadNumber, Integer.toString(threadType)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Assumes the query's projection follows the column layout that the cursor
                    // constructor reads from offset 0.
                    ThreadData td = new ThreadData(cursor, 0);
                    if (delete) {
                        context.getContentResolver().delete(
                                Uri.withAppendedPath(getContentUri(), Long.toString(td.getId())), null, null);
                    } else {
                        setId(td.getId());
                        // equals ignores id, the sync flags and the date, so a difference only in
                        // those fields triggers no update.
                        if (!td.equals(this)) {
                            context.getContentResolver().update(
                                    Uri.withAppendedPath(getContentUri(), Long.toString(td.getId())),
                                    createContentValues(threadNumber, threadType), null, null);
                        }
                    }
                } else {
                    ContentValues cv = createContentValues(threadNumber, threadType);
                    // A new row always gets the sync-finished flag and date, even when
                    // savePastSynchronizationParameters is false.
                    cv.put("th_sync_finished", isSyncFinished());
                    cv.put("th_last_modify_date", getLastModifyDate());
                    // The new id is taken from the last path segment of the returned Uri.
                    setId(Long.parseLong(context.getContentResolver().insert(getContentUri(),
                            cv).getLastPathSegment()));
                }
                cursor.close();
            }
        }
    }

    /**
     * Uses this object's own number and type as the lookup key.
     */
    public void save(Context context, boolean delete) {
        save(context, getNumber(), getType(), delete);
    }

    /**
     * Deletes by id when one is known; otherwise it deletes the first row that matches number and
     * type.
     */
    public void delete(Context context) {
        save(context, getNumber(), getType(), true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.number);
        dest.writeInt(this.type);
        dest.writeInt(this.isArchived ? 1 : 0);
        dest.writeString(this.name);
        dest.writeInt(this.data.size());
        for (Map.Entry<String, String> entry : this.data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeInt(this.isSyncFinished ? 1 : 0);
        dest.writeString(this.lastModifyDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThreadData that = (ThreadData) o;

        if (type != that.type) return false;
        if (isArchived != that.isArchived) return false;
        if (number != null ? !number.equals(that.number) : that.number != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(data != null ? !data.equals(that.data) : that.data != null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so objects that are equal always have equal hashes.
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (isArchived ? 1 : 0);
        return result;
    }

    /**
     * Always inserts, whatever the id, and writes the full values including the sync-finished flag
     * and date.
     */
    public ContentProviderOperation getInsertOperation() {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newInsert(getContentUri());
        builder.withValues(createContentValues());
        return builder.build();
    }

    /**
     * Targets the row by id, so the id should be a stored one; -1 would build a path ending in -1.
     */
    public ContentProviderOperation getUpdateOperation() {
        ContentProviderOperation.Builder builder;
        builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
        builder.withValues(createContentValues());
        return builder.build();
    }

    /**
     * Only an id of exactly -1 gives an insert; any other value, including other negative ones,
     * gives an update by id.
     */
    public ContentProviderOperation getInsertOrUpdateOperation() {
        ContentProviderOperation.Builder builder;
        if (getId() == -1) {
            builder = ContentProviderOperation.newInsert(getContentUri());
            builder.withValues(createContentValues());
        } else {
            builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
            builder.withValues(createContentValues());
        }
        return builder.build();
    }

    /**
     * Copies only the archive flag and does not mark isSync, unlike the public setArchived.
     */
    public void updateTo(ThreadData data) {
        this.isArchived = data.isArchived();
    }

    /**
     * Columns baseIndex+8 to baseIndex+13 map to th_data1 to th_data6 in order. Null or empty
     * columns add no entry.
     */
    protected void parse(Cursor cursor, int baseIndex) {
        setDataNoEmpty("th_data1", cursor.getString(baseIndex + 8))
                .setDataNoEmpty("th_data2", cursor.getString(baseIndex + 9))
                .setDataNoEmpty("th_data3", cursor.getString(baseIndex + 10))
                .setDataNoEmpty("th_data4", cursor.getString(baseIndex + 11))
                .setDataNoEmpty("th_data5", cursor.getString(baseIndex + 12))
                .setDataNoEmpty("th_data6", cursor.getString(baseIndex + 13));
    }

    /**
     * Skipping empty values keeps any entry already in the map, and keeps empty columns out of
     * later ContentValues.
     */
    private ThreadData setDataNoEmpty(String key, String data) {
        if (!TextUtils.isEmpty(data)) {
            this.data.put(key, data);
        }
        return this;
    }

    @Override
    public String toString() {
        return "ThreadData{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", data=" + data +
                ", allowedOperation=" + allowedOperation +
                ", isArchived=" + isArchived +
                ", isSync=" + isSync +
                ", isSyncFinished=" + isSyncFinished +
                ", lastModifyDate=" + lastModifyDate +
                '}';
    }

    /**
     * The value held in allowedOperation; INSERT_OR_UPDATE is the default.
     */
    public enum Operation {
        ONLY_INSERT,
        INSERT_OR_UPDATE
    }
}
