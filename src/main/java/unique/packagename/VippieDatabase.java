/*
 * Defines the SQLite schema and keeps one shared writable connection for the whole process. open()
 * builds the helper and caches the database it returns; getDatabase() hands out that cache.
 * getWritableDatabase triggers onCreate for a new file or onUpgrade for an older version. Upgrades
 * from versions 10 and up run incremental steps in a transaction. Older versions, or any failing
 * step, drop and rebuild all five tables, losing their rows. clearData() empties the tables but
 * keeps the schema, and release() closes the connection so a later open() starts fresh.
 */
package unique.packagename;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatra.util.Log;

public class VippieDatabase extends SQLiteOpenHelper {
	/**
	 * Null until open() succeeds and again after release(); open() does nothing while it is set.
	 */
	private static SQLiteDatabase mDb;
		
	/**
	 * Column name strings are written into existing database files, so renaming any of them
	 * without an upgrade step leaves queries pointing at missing columns.
	 */
	public static final String KEY_GROUP_CHAT_ID = "chat_id";
	public static final String KEY_GROUP_SUBJECT = "subject";
	public static final String KEY_GROUP_OWNER = "owner";
	public static final String KEY_GROUP_DATE = "date";
	public static final String KEY_GROUP_STATUS = "status";
	public static final String KEY_GROUP_PHOTO_TIMESTAMP = "photo_timestamp";
	public static final String KEY_GROUP_PHOTO_EXIST = "photo_exist";
	
	public static final String KEY_MEMBER_CHAT_ID = "chat_id";
	public static final String KEY_MEMBER_NAME = "name";
	public static final String KEY_MEMBER_LOGIN = "login";
	public static final String KEY_MEMBER_DATE = "date";
	public static final String KEY_MEMBER_STATUS = "status";
	public static final String KEY_MEMBER_ADMIN = "admin";

	public static final String KEY_NUMBERS_ID = "id";
	public static final String KEY_NUMBERS_PHONE_NUMBER = "phone_number";
	public static final String KEY_NUMBERS_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_NUMBERS_MARK = "vippie_mark";
	public static final String KEY_NUMBERS_VIPPIE_ID = "vippie_id";
	public static final String KEY_NUMBERS_OS = "vippie_os";

	public static final String KEY_AVATAR_ID = "id";
	public static final String KEY_AVATAR_VIPPIE_LOGIN= "vippie_login";
	public static final String KEY_AVATAR_LAST_CHANGE = "avatar_last_change";
	public static final String KEY_AVATAR_FILENAME = "avatar_filename";
	public static final String KEY_AVATAR_THUMBNAIL_FILENAME = "avatar_thumbnail_fialename";
	public static final String KEY_AVATAR_DOWNLOADED = "downloaded";

	public static final String KEY_POLICIES_IDENTIFY = "identify";
	public static final String KEY_POLICIES_TYPE = "type";
	public static final String KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION = "enable_customNotification";
	public static final String KEY_POLICIES_MESSAGE_RINGTONE= "message_ringtone";
	public static final String KEY_POLICIES_MESSAGE_VIBRATE = "message_vibrate";
	public static final String KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION = "message_popup_notification";
	public static final String KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT = "message_light_hex_text";
	public static final String KEY_POLICIES_CALL_RINGTONE= "call_ringtone";
	public static final String KEY_POLICIES_CALL_VIBRATE = "call_vibrate";
	public static final String KEY_POLICIES_SAVE_INCOMING_MEDIA = "save_incoming_media";
	public static final String KEY_POLICIES_MUTE = "mute";
	public static final String KEY_POLICIES_SHOW_NOTIFICATIONS = "show_notifications";
	public static final String KEY_POLICIES_BACKROUND_IMAGE = "background_image";
	public static final String KEY_POLICIES_MUTE_PERIOD = "mute_period";
	public static final String KEY_POLICIES_MESSAGE_CHANNEL_ID = "message_id";
	public static final String KEY_POLICIES_GROUP_CHANNEL_ID = "group_id";

	public static final String TABLE_GROUP_CHAT_GROUPS = "group_chat_groups";
	public static final String TABLE_GROUP_CHAT_MEMBERS = "group_chat_members";
	
	public static final String TABLE_VIPPIE_NUMBERS = "vippie_numbers";

	public static final String TABLE_VIPPIE_AVATARS = "vippie_avatars";

	public static final String TABLE_POLICIES = "policies";
	
	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this number requires a matching step in applyDatabaseUpgrades; databases already at
	 * this version never reach onUpgrade.
	 */
	private static final int DATABASE_VERSION = 29;
	
	/**
	 * The date column's declared type is "date text". Under SQLite's affinity rules, a type name
	 * containing TEXT but not INT gets text affinity, so dates are stored as text.
	 */
	public static final String DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE = 
				"CREATE TABLE " + 
				TABLE_GROUP_CHAT_GROUPS + 
				" (" +
				KEY_GROUP_CHAT_ID + " integer not null, " +//first
				KEY_GROUP_SUBJECT + " text, " +//second
				KEY_GROUP_OWNER + " text, " +//third
				KEY_GROUP_DATE + " date " + "text" + ","+//forth
				KEY_GROUP_STATUS + " integer" + "," +//fifth
				KEY_GROUP_PHOTO_TIMESTAMP + " integer" + "," +//sixth
				KEY_GROUP_PHOTO_EXIST + " integer" +//seventh
				");";
		
	public static final String DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE = 
				"CREATE TABLE " + 
				TABLE_GROUP_CHAT_MEMBERS+ 
				" (" +
				KEY_MEMBER_CHAT_ID + " integer not null, " +//first
				KEY_MEMBER_LOGIN + " text, " +//second
				KEY_MEMBER_NAME + " text, " +//third
				KEY_MEMBER_DATE + " date " + "text" + ", " +//forth
				KEY_MEMBER_STATUS + " integer" + ", " +//fifth
				KEY_MEMBER_ADMIN + " integer" +//6th
				");";

	/**
	 * The autoincrement id means each insert gets an id above any ever used in the table.
	 */
	public static final String DATABASE_CREATE_NUMBERS_TABLE = 
			"CREATE TABLE " +
			TABLE_VIPPIE_NUMBERS +
			" (" +
			KEY_NUMBERS_ID + " integer primary key autoincrement, " +//first
			KEY_NUMBERS_PHONE_NUMBER + " text not null, " +//second
			KEY_NUMBERS_VIPPIE_NUMBER + " text not null, " +//third
			KEY_NUMBERS_MARK + " integer, " +//fourth
			KEY_NUMBERS_VIPPIE_ID + " integer, " +//fifth
			KEY_NUMBERS_OS + " text" +//sixth
			");";

	public static final String DATABASE_CREATE_AVATART_TABLE =
			"CREATE TABLE " +
			TABLE_VIPPIE_AVATARS +
			" (" +
			KEY_AVATAR_ID + " integer primary key autoincrement, " + //first
			KEY_AVATAR_VIPPIE_LOGIN + " text not null, " + //second
			KEY_AVATAR_LAST_CHANGE + " text not null, " + //third
			KEY_AVATAR_THUMBNAIL_FILENAME + " text, " +
			KEY_AVATAR_FILENAME + " text, " +
			KEY_AVATAR_DOWNLOADED + " text"+
			");";

	/**
	 * Inserts that omit the light column get an empty string rather than NULL, and the two flag
	 * columns with defaults start at 0.
	 */
	public static final String DATABASE_CREATE_POLICIES_TABLE =
			"CREATE TABLE " +
			TABLE_POLICIES +
			" (" +
			KEY_POLICIES_IDENTIFY + " text not null, " +
			KEY_POLICIES_TYPE + " integer, " +
			KEY_POLICIES_ENABLE_CUSTOM_NOTIFICATION + " integer default 0, " +
			KEY_POLICIES_MESSAGE_RINGTONE + " text, " +
			KEY_POLICIES_MESSAGE_VIBRATE + " integer, " +
			KEY_POLICIES_MESSAGE_POPUP_NOTIFICATION + " integer, " +
			KEY_POLICIES_MESSAGE_LIGHT_HEX_TEXT + " text not null default '', " +
			KEY_POLICIES_CALL_RINGTONE + " text, " +
			KEY_POLICIES_CALL_VIBRATE + " integer, " +
			KEY_POLICIES_SAVE_INCOMING_MEDIA + " integer default 0, " +
			KEY_POLICIES_MUTE + " integer, " +
			KEY_POLICIES_SHOW_NOTIFICATIONS + " integer, " +
			KEY_POLICIES_BACKROUND_IMAGE + " text, " +
			KEY_POLICIES_MUTE_PERIOD + " text, " +
			KEY_POLICIES_MESSAGE_CHANNEL_ID + " text, " +
			KEY_POLICIES_GROUP_CHANNEL_ID + " text" +
			");";

	/**
	 * These ALTER statements add columns that the CREATE statements already contain, so they only
	 * work on tables built by an older schema. On a fresh table they fail with a duplicate column
	 * error.
	 */
	public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP =
			"ALTER TABLE " +
			TABLE_GROUP_CHAT_GROUPS +
			" ADD COLUMN " +
			KEY_GROUP_PHOTO_TIMESTAMP + " integer";
	public static final String DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST =
			"ALTER TABLE " +
					TABLE_GROUP_CHAT_GROUPS +
					" ADD COLUMN " +
					KEY_GROUP_PHOTO_EXIST + " integer";

	public static final String DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN =
			"ALTER TABLE " +
					TABLE_GROUP_CHAT_MEMBERS +
					" ADD COLUMN " +
					KEY_MEMBER_ADMIN + " integer";

	public static final String DATABASE_ALTER_POLICY_TABLE_ADD_MESSAGE_ID =
			"ALTER TABLE " +
					TABLE_POLICIES +
					" ADD COLUMN " +
					KEY_POLICIES_MESSAGE_CHANNEL_ID + " text";

	public static final String DATABASE_ALTER_POLICY_TABLE_ADD_VOICEMAIL_ID =
			"ALTER TABLE " +
					TABLE_POLICIES +
					" ADD COLUMN " +
					KEY_POLICIES_GROUP_CHANNEL_ID + " text";

	/**
	 * A composite index on identify then type serves lookups by identify alone or by both, but not
	 * by type alone.
	 */
	public static final String DATABASE_CREATE_INDEX_POLICIES =
			"CREATE INDEX indetify_typee ON " + TABLE_POLICIES + " (" + KEY_POLICIES_IDENTIFY +
					", " + KEY_POLICIES_TYPE + ") ";

	/**
	 * Private, so instances exist only inside open().
	 */
	private VippieDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));
		
		// Databases below version 10 have no upgrade path; for example, a version 9 database is
		// dropped and rebuilt empty.
		boolean recreateNeeded = (oldVersion < 10);

		if (!recreateNeeded) {
			// onUpgrade normally runs inside the helper's own transaction, so a nested one is only
			// opened when none is active.
			boolean ownTransaction = !db.inTransaction();
			try {
				if (ownTransaction) {
					db.beginTransaction();
				}
				// All steps run in one transaction. If any step throws, the full recreate drops and
				// rebuilds every table, so a half-upgraded schema is never kept.
				applyDatabaseUpgrades(db, oldVersion, newVersion);
				if (ownTransaction) {
					db.setTransactionSuccessful();
				}
				Log.i("VippieDatabase - onUpgrade successful!");
			}
			catch (Exception ex) {
				Log.e("VippieDatabase - Error while upgrading database - recreate needed");
				// When the helper owns the transaction, steps that already ran stay in it until
				// the recreate below drops those tables.
				recreateNeeded = true;
			}
			finally {
				// Ends only a transaction this method began. Without setTransactionSuccessful,
				// ending it rolls back every step that ran.
				if (ownTransaction && db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		if (recreateNeeded) {
			recreateDatabase(db);
		}
	}

	/**
	 * Drops first so the CREATE statements do not hit existing tables; every row is lost.
	 */
	private static void recreateDatabase(SQLiteDatabase db) {
		Log.d("VippieDatabase - recreating database");
		dropTables(db);
		createTables(db);
	}
	
	/**
	 * Each step runs when the stored version is at or below its threshold, unless an earlier step
	 * already created the table it alters with the current schema. For example, upgrading
	 * from 18 to 29 runs the v19, v20 and v28 steps in order. A step must not touch tables created
	 * only in createTables, such as the numbers table, since upgraded databases may not have them.
	 */
	private void applyDatabaseUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d("VippieDatabase - applying database upgrades");
		
		// Version 13 upgrade
		if (oldVersion <= 13 && newVersion > 13) {
			Log.v("Creating groupchat tables");
			db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);
			db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);
		}

		// Version 16 upgrade
		if (oldVersion > 13 && oldVersion <= 16 && newVersion > 16) {
			Log.v("ltering messages table v16");
			db.execSQL(DATABASE_ALTER_GROUPCHAT_MEMBER_TABLE_ADD_ADMIN);
		}

		// The policies table is created here with both channel id columns, so the v28 step only
		// applies to versions above 19.
		if (oldVersion <= 19 && newVersion > 19) {
			Log.v("Creating policies table ");
			db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
			db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
		}

		// version 20 upgrade
		if (oldVersion > 13 && oldVersion <= 20 && newVersion > 20) {
			Log.v("add GC photo timestamp and status");
			db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_TIMESTAMP);
			db.execSQL(DATABASE_ALTER_GROUPCHAT_TABLE_ADD_KEY_PHOTO_EXIST);
		}

		// For example, upgrading from 25 adds only the two policy channel id columns.
		if (oldVersion > 19 && oldVersion <= 28 && newVersion > 28) {
			Log.v("add GC photo timestamp and status");
			db.execSQL(DATABASE_ALTER_POLICY_TABLE_ADD_MESSAGE_ID);
			db.execSQL(DATABASE_ALTER_POLICY_TABLE_ADD_VOICEMAIL_ID);
		}
	}
	
	
	/**
	 * On failure, the stack trace is printed, the error is logged and mDb stays null, so callers
	 * of getDatabase() must handle null. A context passed while already open is ignored.
	 */
	public static void open(Context context) {
		if (mDb == null) {
			try {
				VippieDatabase dc = new VippieDatabase(context);
				mDb = dc.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Error getting writable database");
			}
		}
	}

	public static SQLiteDatabase getDatabase() {
		return mDb;
	}

	/**
	 * Does nothing before open() or after release().
	 */
	public static void clearData() {
		if (mDb != null) {
			clearTables(mDb);
		}
	}
	
	/**
	 * Closing and clearing the cache lets the next open() build a new helper.
	 */
	public static void release() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
	
	/**
	 * The index is created after the policies table it references.
	 */
	private static void createTables(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_GROUPCHAT_GROUPS_TABLE);
		db.execSQL(DATABASE_CREATE_GROUPCHAT_MEMBERS_TABLE);
		db.execSQL(DATABASE_CREATE_NUMBERS_TABLE);
		db.execSQL(DATABASE_CREATE_AVATART_TABLE);
		db.execSQL(DATABASE_CREATE_POLICIES_TABLE);
		db.execSQL(DATABASE_CREATE_INDEX_POLICIES);
	}

	/**
	 * IF EXISTS lets the recreate run on upgraded databases that never got every table. Dropping
	 * the policies table also drops its index, so createTables can make indetify_typee again.
	 */
	private static void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CHAT_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CHAT_MEMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_AVATARS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POLICIES);
	}
	
	/**
	 * DELETE removes rows but keeps tables and indexes. A missing group chat or policies table
	 * throws out of this method.
	 */
	private static void clearTables(SQLiteDatabase db){
		db.execSQL("DELETE FROM " + TABLE_GROUP_CHAT_GROUPS);
		db.execSQL("DELETE FROM " + TABLE_GROUP_CHAT_MEMBERS);
		try {
			// DELETE does not reset AUTOINCREMENT, so new ids continue above the highest one used
			// before clearing.
			db.execSQL("DELETE FROM " + TABLE_VIPPIE_NUMBERS);
			db.execSQL("DELETE FROM " + TABLE_VIPPIE_AVATARS);
		} catch (SQLiteException e) {
			// An upgraded database may lack these tables (see applyDatabaseUpgrades), and then
			// holds nothing to clear in them.
		}
		db.execSQL("DELETE FROM " + TABLE_POLICIES);
	}
}
