/*
 * Exercises the events content provider through the application's ContentResolver: rows go in
 * through typed URIs and come back through typed URIs, aggregate URIs, update, delete, bulk insert
 * and a content observer. Each test builds its own rows with values and insert, which fill every
 * column the later selections test. The at helper pins timestamps to whole hours relative to
 * today, so grouping by day gives known counts and known day starts. The count and rows helpers
 * close every cursor they open.
 */
package unique.packagename.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's events provider as the calls log, the conversations list and the conversation read it. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * Every insert, query, update and delete in the tests and helpers goes through this one
     * resolver.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void listsGroupCallsAndMessagesByContactAndCallsLogByDay() {
        // Yesterday at 9:00 puts the first call on a different day from the 8:00 call today, so
        // the calls log must give 48111 two rows.
        long yesterday = at(9, -1);
        insert(EventsContract.Call.CONTENT_URI, 1, "48111", yesterday, "12");
        insert(EventsContract.Call.CONTENT_URI, 1, "48111", at(8, 0), "30");
        insert(EventsContract.Message.CONTENT_URI, 3, "48111", at(10, 0), "latest");
        insert(EventsContract.Message.CONTENT_URI, 3, "48222", at(11, 0), "other");
        insert(EventsContract.GroupChat.CONTENT_URI, 4, "g1", at(12, 0), "group");

        // conversations: one row per number, the newest event standing for it
        Map<String, String[]> byName = rows(EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, "type in (1,3,4)");
        // Three numbers: 48111 (two calls and one message), 48222 and g1.
        assertEquals(3, byName.size());
        // "latest" is the 10:00 message, the newest of 48111's three events, and the count of 3
        // takes in both calls as well as the message.
        assertEquals("latest", byName.get("48111")[0]);
        assertEquals("3", byName.get("48111")[1]);
        assertEquals("other", byName.get("48222")[0]);
        assertEquals("1", byName.get("g1")[1]);

        // calls log: one row per type, number and day
        Cursor c = mResolver.query(EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI,
                EventsContract.DataColumns.AGGREGATE_PROJECTION, "type=1", null, "timestamp DESC");
        // The two calls of 48111 fall on two days and give two rows; type=1 leaves the messages
        // out.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The date column holds the start of the day, so today's 8:00 call reads as at(0, 0),
        // midnight today; DESC order puts today first.
        assertEquals(Long.valueOf(at(0, 0)), Long.valueOf(c.getLong(c.getColumnIndex("date"))));
        c.moveToLast();
        // Yesterday's 9:00 call is reported as yesterday's midnight.
        assertEquals(Long.valueOf(at(0, -1)), Long.valueOf(c.getLong(c.getColumnIndex("date"))));
        c.close();
    }

    @Test
    public void typedUrisDeletedRowsLimitsAndUnknownUris() {
        // The returned row URI is kept because the update and delete below address that single
        // message through it.
        Uri message = insert(EventsContract.Message.CONTENT_URI, 3, "48111", at(10, 0), "one");
        insert(EventsContract.Message.CONTENT_URI, 3, "48111", at(11, 0), "two");
        insert(EventsContract.Call.CONTENT_URI, 1, "48111", at(12, 0), "5");
        // a voicemail keeps its full time as its date
        insert(EventsContract.VoiceMail.CONTENT_URI, 2, "48111", at(13, 0), "9");
        // A voicemail (type 2) is read back through the calls-with-voicemails URI, and its date
        // equals 13:00 rather than midnight.
        assertEquals(1, count(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, "date=" + at(13, 0)));

        assertEquals(2, count(EventsContract.Message.CONTENT_URI, null));
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        // Updating through the row URI touches exactly one row; afterwards the plain message URI
        // no longer lists it.
        assertEquals(1, mResolver.update(message, deleted, null, null));
        assertEquals(1, count(EventsContract.Message.CONTENT_URI, null));
        // a selection naming the deleted column sees them all
        assertEquals(1, count(EventsContract.DataColumns.CONTENT_URI, "deleted=1"));
        // and a typed uri still gives only its own type
        assertEquals(1, count(EventsContract.Message.CONTENT_URI, "deleted=0"));
        // the query part of the uri is the row limit
        assertEquals(1, count(EventsContract.DataColumns.CONTENT_URI.buildUpon().encodedQuery("1").build(), null));

        // The delete removes the row outright, leaving the other message, the call and the
        // voicemail: three rows.
        assertEquals(1, mResolver.delete(message, null, null));
        assertEquals(3, count(EventsContract.DataColumns.CONTENT_URI, null));
        assertEquals("vnd.android.cursor.dir/messages", mResolver.getType(EventsContract.Message.CONTENT_URI));
        try {
            // A path the provider does not match must raise IllegalArgumentException; reaching
            // fail means it answered instead.
            mResolver.query(Uri.parse("content://" + EventsContract.AUTHORITY + "/nothing"), null, null, null, null);
            fail("unknown uri answered");
        } catch (IllegalArgumentException expected) {
            // as the provider documents
        }
    }

    @Test
    public void typedUrisGiveTheTypeWhenTheValuesCarryNone() {
        ContentValues message = values(3, "48111", at(10, 0), "hi");
        // With "type" removed, only the URI can tell the provider what type to store.
        message.remove("type");
        mResolver.insert(EventsContract.Message.CONTENT_URI, message);
        ContentValues voicemail = values(2, "48111", at(13, 0), "9");
        voicemail.remove("type");
        mResolver.insert(EventsContract.VoiceMail.CONTENT_URI, voicemail);

        // the message's date is its day, the voicemail's its full time
        assertEquals(1, count(EventsContract.Message.CONTENT_URI, "date=" + at(0, 0)));
        assertEquals(1, count(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, "date=" + at(13, 0)));
    }

    @Test
    public void bulkInsertLeavesAnOpenListReadable() {
        // This row exists before the cursor below is opened, so it is the one the open cursor must
        // still show.
        insert(EventsContract.Message.CONTENT_URI, 3, "48111", at(9, 0), "first");
        // the conversation's list is open while a sync writes the downloaded messages
        Cursor list = mResolver.query(EventsContract.Message.CONTENT_URI, null, null, null, null);
        ContentValues[] values = {values(3, "48111", at(10, 0), "one"), values(3, "48222", at(11, 0), "two")};
        // The bulk insert goes through the untyped URI and returns 2, one per values entry,
        // although the two rows have different numbers.
        assertEquals(2, mResolver.bulkInsert(EventsContract.DataColumns.CONTENT_URI, values));
        // The cursor opened before the bulk insert must still move and read its own first row
        // after the write.
        assertTrue(list.moveToFirst());
        assertEquals("first", list.getString(list.getColumnIndex("data1")));
        list.close();
        // One row from before plus the two bulk-inserted messages.
        assertEquals(3, count(EventsContract.Message.CONTENT_URI, null));
    }

    @Test
    public void groupNameChangeIsAnnouncedWithTheNewName() {
        // Filled by the observer; the assertion right after the insert relies on the change being
        // delivered before insert returns.
        final List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so a change URI below the notification URI, with the group
        // number appended, still reaches this observer.
        mResolver.registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        ContentValues values = new ContentValues();
        values.put("type", 4);
        values.put("subtype", EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());
        values.put("number", "g7");
        values.put("data2", "Team");
        values.put("timestamp", at(10, 0));
        values.put("deleted", 0);
        mResolver.insert(EventsContract.GroupChat.CONTENT_URI, values);

        // Exactly one notification. The group number is the last path segment, while the subtype's
        // name and the new name (data2) travel as query parameters.
        assertEquals(1, changes.size());
        Uri change = changes.get(0);
        assertEquals("g7", change.getLastPathSegment());
        assertEquals("SUBJECT_CHANGE", change.getQueryParameter("subtype"));
        assertEquals("Team", change.getQueryParameter("data2"));
    }

    /**
     * Returns the URI of the new row.
     */
    private Uri insert(Uri uri, int type, String number, long timestamp, String data1) {
        return mResolver.insert(uri, values(type, number, timestamp, data1));
    }

    /**
     * Every row is built as new (new=1), not deleted (deleted=0) and direction 1, so URIs that
     * leave out deleted rows still list it.
     */
    private static ContentValues values(int type, String number, long timestamp, String data1) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("number", number);
        values.put("timestamp", timestamp);
        values.put("direction", 1);
        values.put("data1", data1);
        values.put("new", 1);
        values.put("deleted", 0);
        return values;
    }

    /** data1 and the row count of each number. */
    private Map<String, String[]> rows(Uri uri, String selection) {
        Map<String, String[]> rows = new HashMap<>();
        Cursor c = mResolver.query(uri, EventsContract.DataColumns.AGGREGATE_PROJECTION, selection, null, null);
        while (c.moveToNext()) {
            // Keyed by number, so a second row for the same number would replace the first; the
            // map size checks only hold if the URI gives one row per number.
            rows.put(c.getString(c.getColumnIndex("number")),
                    new String[]{c.getString(c.getColumnIndex("data1")), c.getString(c.getColumnIndex("count"))});
        }
        c.close();
        return rows;
    }

    private int count(Uri uri, String selection) {
        Cursor c = mResolver.query(uri, null, selection, null, null);
        // A null cursor would otherwise fail as a NullPointerException on getCount instead of as
        // an assertion.
        assertTrue(c != null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Today (plus days) at the given hour. */
    private static long at(int hour, int days) {
        Calendar calendar = Calendar.getInstance();
        // Days are added before the hour is set and the minutes, seconds and milliseconds are
        // cleared, so at(0, -1) is yesterday at midnight and at(9, -1) is yesterday at 9:00, in
        // the default time zone.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
