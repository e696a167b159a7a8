/*
 * Persists Policy settings as rows of the SQLite table policies, keyed by identifier and type,
 * through the database handle from VippieDatabase. getContentValues flattens a Policy into column
 * values for add and update, and loadEntry copies a row back onto a Policy, so the two must stay
 * in step column by column. fetch always returns a Policy. When no row matches it is a default
 * one; otherwise it is filled from the first matching row and marked as written. That written flag
 * tells Policy.save whether to insert or update.
 */
package unique.packagename.features.policies;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import unique.packagename.VippieDatabase;

public class PoliciesRepository implements IPoliciesRepository {

    private static final String TABLE_NAME = "policies";
    private static final String COLUMN_IDENTIFY = "identify";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_ENABLE_CUSTOMNOTIFICATION = "enable_customNotification";
    private static final String COLUMN_MESSAGE_RINGTONE = "message_ringtone";
    private static final String COLUMN_MESSAGE_VIBRATE = "message_vibrate";
    private static final String COLUMN_MESSAGE_POPUP_NOTIFICATION = "message_popup_notification";
    private static final String COLUMN_MESSAGE_LIGHT_HEX_TEXT = "message_light_hex_text";
    private static final String COLUMN_CALL_RINGTONE = "call_ringtone";
    private static final String COLUMN_CALL_VIBRATE = "call_vibrate";
    private static final String COLUMN_SAVE_INCOMING_MEDIA = "save_incoming_media";
    private static final String COLUMN_MUTE = "mute";
    private static final String COLUMN_MUTE_PERIOD = "mute_period";
    private static final String COLUMN_SHOW_NOTIFICATIONS = "show_notifications";
    private static final String COLUMN_BACKGROUND_IMAGE = "background_image";
    private static final String COLUMN_MESSAGE_ID = "message_id";
    private static final String COLUMN_GROUP_ID = "group_id";

    /**
     * Database handle taken once at construction; Policy.save builds a new repository on every
     * call.
     */
    private final SQLiteDatabase mDb;

    public PoliciesRepository() {

        mDb = VippieDatabase.getDatabase();

    }

    @Override
    public void add(Policy policy) {

        // Policy.save calls this only for a Policy not yet marked written.
        mDb.insert(TABLE_NAME, null, getContentValues(policy));

    }

    @Override
    public void update(Policy policy) {

        // The selection names rows by identifier and type, and every matching row is overwritten
        // with all of the Policy's columns, including identify and type themselves.
        String selection = getSelection(policy.getIdentify(), policy.getType());
        mDb.update(TABLE_NAME, getContentValues(policy), selection, null);

    }

    /**
     * A null where clause sets save_incoming_media, as 1 or 0, on every row in the table at once;
     * Policy objects already in memory keep their old value.
     */
    public void updateSaveIncomingMediaGlobally(boolean saveIncomingMedia) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_SAVE_INCOMING_MEDIA, saveIncomingMedia ? 1 : 0);
        mDb.update(TABLE_NAME, contentValues, null, null);
    }

    /**
     * Flattens every persisted field into a column. Booleans go in either as a Boolean or as an
     * explicit 1/0 int, and loadEntry reads them back with > 0 or == 1. Vibration and popup
     * settings go in as enum ordinals.
     */
    private ContentValues getContentValues(Policy policy) {

        ContentValues contentValues = new ContentValues();

        contentValues.put(COLUMN_IDENTIFY, policy.getIdentify());
        contentValues.put(COLUMN_TYPE, policy.getType());
        contentValues.put(COLUMN_ENABLE_CUSTOMNOTIFICATION, policy.enableCustomNotification());

        contentValues.put(COLUMN_MESSAGE_RINGTONE, policy.getMessageRingtone());
        contentValues.put(COLUMN_MESSAGE_VIBRATE, policy.getMessageVibrateInt());
        contentValues.put(COLUMN_MESSAGE_POPUP_NOTIFICATION, policy.getMessagePopupNotificationInt());
        contentValues.put(COLUMN_MESSAGE_LIGHT_HEX_TEXT, policy.getMessageLightColorHexString());
        contentValues.put(COLUMN_CALL_RINGTONE, policy.getCallRingtone());
        contentValues.put(COLUMN_CALL_VIBRATE, policy.getCallVibrateInt());
        contentValues.put(COLUMN_SAVE_INCOMING_MEDIA, policy.enableSaveIncomingMedia() ? 1 : 0);

        // Stored as epoch milliseconds; an unmuted Policy holds -1 here.
        contentValues.put(COLUMN_MUTE, policy.getMuteDate().getTime());
        // A mute period id outside PERIODS is stored as PERIOD_1W.
        contentValues.put(COLUMN_MUTE_PERIOD, policy.getMutePeriodNumber());
        // isShowNotifications runs validateMuteState first, so an expired or disabled mute is
        // reset in memory to show notifications before this value is written.
        contentValues.put(COLUMN_SHOW_NOTIFICATIONS, policy.isShowNotifications() ? 1 : 0);

        contentValues.put(COLUMN_BACKGROUND_IMAGE, policy.getBackgroundImage());

        contentValues.put(COLUMN_MESSAGE_ID, policy.getmMessageNotifcationId());

        contentValues.put(COLUMN_GROUP_ID, policy.getmGroupNotificationId());

        return contentValues;
    }

    @Override
    public Policy fetch(Policy.FetchValues fetchValues) {
        // Unpacks the identifier and type carried in a FetchValues and delegates to the lookup
        // below.
        return fetch(fetchValues.identifier, fetchValues.type);
    }

    @Override
    public Policy fetch(String identify, int type) {

        String selection = getSelection(identify, type);

        // Distinct query over all columns; if several rows match, only the first is used.
        Cursor cursor = mDb.query(true, TABLE_NAME, null, selection, null, null, null, null, null);

        // Returned as is when no row matches; its written flag stays false, so a later save
        // inserts a row.
        Policy policy = new Policy(identify, type);

        try {
            if (cursor.moveToFirst()) {
                policy = loadEntry(policy, cursor);
            }
        } finally {
            // Closed in finally so the cursor is released even if loadEntry throws.
            cursor.close();
        }

        return policy;
    }

    private String getSelection(String identify, int type) {

        // The identifier is quoted and escaped, and String.valueOf turns a null identifier into
        // the text null. Example: identifier o'k with type 1 gives identify='o''k' AND type=1.
        String selection = COLUMN_IDENTIFY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(identify));
        // The type is an int, so it is appended without quoting.
        selection += " AND " + COLUMN_TYPE + "=" + type;

        return selection;
    }

    /**
     * Copies one cursor row onto entry and returns that same object. Column indexes are looked up
     * by name, so the column order in the table does not matter.
     */
    protected Policy loadEntry(Policy entry, Cursor cursor) {
        entry.setEnableCustomNotification(cursor.getInt(cursor.getColumnIndex(
                COLUMN_ENABLE_CUSTOMNOTIFICATION)) > 0);
        entry.setMessageRingtone(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_RINGTONE)));
        entry.setMessageVibrateInt(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_VIBRATE)));
        entry.setMessagePopupNotificationInt(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_POPUP_NOTIFICATION)));
        entry.setMessageLightColorHexString(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_LIGHT_HEX_TEXT)));
        entry.setCallRingtone(cursor.getString(cursor.getColumnIndex(COLUMN_CALL_RINGTONE)));
        entry.setCallVibrateInt(cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_VIBRATE)));
        entry.setSaveIncomingMedia(cursor.getInt(cursor.getColumnIndex(COLUMN_SAVE_INCOMING_MEDIA)) > 0);

        long time = cursor.getLong(cursor.getColumnIndex(COLUMN_MUTE));
        Date muteDate = new Date(time);
        entry.setMuteDate(muteDate);
        // A stored period number that is not in PERIODS is loaded as PERIOD_8H.
        entry.setMutePeriodIdByPeriodNumber(cursor.getInt(cursor.getColumnIndex(COLUMN_MUTE_PERIOD)));
        // Only exactly 1 counts as true here, unlike the > 0 checks above.
        entry.setShowNotifications(cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_NOTIFICATIONS)) == 1);

        entry.setBackgroundImage(cursor.getString(cursor.getColumnIndex(COLUMN_BACKGROUND_IMAGE)));

        // Marks the Policy as backed by a row, so Policy.save updates instead of inserting.
        entry.setWritten(true);

        // The setter ignores a null or empty value and keeps an id that is already set. For a
        // Policy fresh from fetch, a null column therefore leaves the id as an empty string.
        entry.setmMessageNotifcationId(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_ID)));

        entry.setmGroupNotificationId(cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_ID)));

        return entry;
    }

}
