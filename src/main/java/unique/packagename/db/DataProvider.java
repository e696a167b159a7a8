/*
 * Exposes one SQLite database through content URIs that cover three tables: events, threads and
 * thread_params. Each query, insert, update and delete call matches the URI to an integer code and
 * divides that code by 100 to choose the table handler. The handler then picks the table or join
 * and adds an id or type restriction built from the code. Event queries hide soft-deleted rows and
 * register the URI for change notification. Event writes notify the written URI, a fixed set of
 * contract URIs and any group chat notification URIs derived from the written values. onCreate
 * must run before any other method because it creates the helper that every handler uses.
 */
package unique.packagename.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.util.StringUtils;

/**
 * The URI codes are banded: codes below 100 go to the events handlers, 100 to 199 to the threads
 * handlers and 200 and above to the thread_params handlers. query, insert, delete and update rely
 * on this banding, so a new code must be placed inside the band of its table.
 */
public class DataProvider extends ContentProvider {
	private static final String TAG = "DataProvider";

	/**
	 * For CRUD at event table
	 */
	private static final int EVENT_LIST = 1;
	/**
	 * Events are told apart by their type column. The insert and update paths force 1 for calls, 2
	 * for voicemail, 3 for messages and 4 for group chat; the media list codes keep whatever type
	 * the caller supplies.
	 */
	private static final int EVENT_JOINED_LIST = 2;
	private static final int EVENT_ID = 3;
	private static final int EVENT_GROUP_BY_DATE = 4;
	private static final int EVENT_GROUP_BY_NAME = 5;

	// call based
	private static final int CALL_LIST = 6;
	private static final int CALL_ID = 7;

	// XMPP msg
	private static final int MSG_LIST = 8;
	private static final int MSG_ID = 9;

	// XMPP groupchat
	private static final int GC_LIST = 10;
	private static final int GC_JOINED_LIST = 11;
	private static final int GC_ID = 12;

	// Picture msg
	private static final int IMAGE_LIST = 13;
	private static final int IMAGE_ID = 14;

	// Audio base
	private static final int AUDIO_LIST = 15;
	private static final int AUDIO_ID = 16;

	//Video base
	private static final int VIDEO_LIST = 17;
	private static final int VIDEO_ID = 18;

	// Location msg
	private static final int LOCATION_LIST = 19;
	private static final int LOCATION_ID = 20;

	// VCard
	private static final int CONTACTS_VCARD_LIST = 21;
	private static final int CONTACTS_VCARD_ID = 22;

	// voicemail msg
	private static final int VOICEMAIL_LIST = 23;
	private static final int VOICEMAIL_ID = 24;

	/**
	 * Both codes are below 100, so they are routed to the events handlers like the other event
	 * codes.
	 */
	private static final int CALL_WITH_VOICEMAIL = 25;
	private static final int CALL_LAST_CALLED_NUMBER = 26;

	// For CRUD at thread table
	private static final int THREAD_LIST = 100;
	private static final int THREAD_ID = 101;
	private static final int THREAD_GROUP_CHAT_LIST = 102;

	private static final int THREAD_PARAMS_LIST = 200;
	private static final int THREAD_PARAMS_ID = 201;

	/**
	 * An unmatched URI gives NO_MATCH, which is -1, and -1 / 100 is 0 in Java. Such a URI
	 * therefore reaches an events handler, whose default case throws IllegalArgumentException.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * A LEFT OUTER JOIN keeps every event, even one with no thread for its number and type. For
	 * such an event the thread columns come back null.
	 */
	private static final String JOINED_EVENTS_WITH_THREAD = "events LEFT OUTER JOIN threads ON (number = th_number AND type = th_type)";

	private static final String SELECTION_THREADS = "th_number=? AND th_type=?";

	static {
		// for events table
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events", EVENT_LIST);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events_thread", EVENT_JOINED_LIST);
		// "#" matches only a numeric segment, so literal paths such as events/calls or
		// events/events_group_by_date cannot be taken as an event id.
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/#", EVENT_ID);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/events_group_by_date",
				EVENT_GROUP_BY_DATE);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/events_group_by_name",
				EVENT_GROUP_BY_NAME);
		// for calls
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/calls", CALL_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/calls/#", CALL_ID);

		// for message
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/messages", MSG_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/messages/#", MSG_ID);

		// for group chat
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/groupchat", GC_LIST);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider", "events/groupchat_thread",
				GC_JOINED_LIST);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/groupchat/#",
				GC_ID);

		// for image
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/image", IMAGE_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/image/#", IMAGE_ID);

		// for audio
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/audio", AUDIO_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/audio/#", AUDIO_ID);

		// for video
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/video", VIDEO_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/video/#", VIDEO_ID);

		// for location
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/location", LOCATION_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/location/#",
				LOCATION_ID);

		// for contact vcard
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/contact_vcard",
				CONTACTS_VCARD_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/contact_vcard/#",
				CONTACTS_VCARD_ID);

		// for voicemail
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/voicemails", VOICEMAIL_LIST);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"events/voicemails/#",
				VOICEMAIL_ID);

		//for show call with voicemail
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/callWithVoicemails",
				CALL_WITH_VOICEMAIL);
		//for last outgoing call number
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"events/lastCalledNumber",
				CALL_LAST_CALLED_NUMBER);

		//for threads table
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"threads", THREAD_LIST);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider",
				"threads/#", THREAD_ID);
		sURIMatcher.addURI(
				"com.dalromex.whizxpress.db.provider",
				"threads/group_chat", THREAD_GROUP_CHAT_LIST);

		// for thread param table
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider", "thread_params",
				THREAD_PARAMS_LIST);
		sURIMatcher.addURI("com.dalromex.whizxpress.db.provider", "thread_params/#",
				THREAD_PARAMS_ID);

	}

	/**
	 * Used only for THREAD_GROUP_CHAT_LIST. A thread appears once for each matching thread_params
	 * row, and once with null parameter columns if it has none.
	 */
	private static final String JOINED_THREAD_WITH_PARAMS = "threads LEFT OUTER JOIN thread_params ON (threads._id = thread_id)";

	/**
	 * These are the results of code / 100 for each band. For example, THREAD_ID (101) gives 1,
	 * THREAD_PARAMS_ID (201) gives 2 and CALL_ID (7) gives 0.
	 */
	private static final int TABLE_INDEX_START_EVENTS = 0;
	private static final int TABLE_INDEX_START_THREADS = 1;
	private static final int TABLE_INDEX_START_THREAD_PARAMS = 2;

	/**
	 * Set once in onCreate and shared by every handler. Each call asks it for a readable or
	 * writable database instead of keeping one.
	 */
	private DataProviderHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DataProviderHelper(getContext());
		return true;
	}

	/**
	 * Closes the current db
	 */
	public void close() {
		// Closes the helper's database. Later calls still go through the same helper to get a
		// database.
		mHelper.close();
	}

	@Override
	public String getType(Uri uri) {
		// Only the codes listed here have a MIME type. Every other code returns null, including
		// the media, voicemail, thread and thread_params codes.
		switch (sURIMatcher.match(uri)) {
			case EVENT_LIST:
				return "vnd.android.cursor.dir/events";
			case CALL_LIST:
				return "vnd.android.cursor.dir/calls";
			case CALL_ID:
				return "vnd.android.cursor.item/calls";
			case MSG_ID:
				return "vnd.android.cursor.item/messages";
			case GC_ID:
				return "vnd.android.cursor.item/messages";
			case GC_LIST:
				return "vnd.android.cursor.dir/messages";
			case MSG_LIST:
				return "vnd.android.cursor.dir/messages";
			case EVENT_ID:
				return "vnd.android.cursor.item/events";
			case EVENT_GROUP_BY_DATE:
			case EVENT_GROUP_BY_NAME:
				return "vnd.android.cursor.dir/events";
			default:
				return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		// Integer division selects the table band. For example, events/messages (8) gives 0,
		// threads/5 (101) gives 1 and thread_params (200) gives 2.
		int table = sURIMatcher.match(uri) / 100;
		Cursor c = null;

		switch (table) {
			case TABLE_INDEX_START_THREADS:
				c = queryThreadTable(uri, projection, selection, selectionArgs,
						sortOrder);
				break;

			case TABLE_INDEX_START_THREAD_PARAMS:
				c = queryThreadParamsTable(uri, projection, selection, selectionArgs,
						sortOrder);
				break;

			case TABLE_INDEX_START_EVENTS:
			default:
				c = queryEventTable(uri, projection, selection, selectionArgs,
						sortOrder);
				break;
		}

		return c;
	}

	/**
	 * Queries the events table and sets the notification uri on the cursor.
	 *
	 * @param uri the sub uri that has to be matched
	 * @return the cursor that satisfies the query
	 */
	public Cursor queryEventTable(Uri uri, String[] projection,
								  String selection, String[] selectionArgs, String sortOrder) {
		// do a query on the db
		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		// add cases here to cover any queries specific to ids
		String additionalWhere = null, groupby = null;

		// Only the codes handled here can be queried on the events side. The other item URIs, such
		// as events/calls/7 or events/image/3, and the media list URIs throw
		// IllegalArgumentException.
		switch (sURIMatcher.match(uri)) {
			case EVENT_LIST:
				builder.setTables("events");
				break;
			case EVENT_JOINED_LIST:
				builder.setTables(JOINED_EVENTS_WITH_THREAD);
				break;

			// for EVENT_ID id is primary key
			case EVENT_ID:
				builder.setTables("events");
				// The id comes from the URI path. For example, events/15 becomes "_id=15 AND
				// deleted=0" once appendWhere adds the deleted filter.
				additionalWhere = "_id="
						+ uri.getLastPathSegment();
				break;
			case EVENT_GROUP_BY_DATE:
				builder.setTables(JOINED_EVENTS_WITH_THREAD);
				// Returns one row for each type, number, date and pay combination. handleTimestamp
				// stores date truncated to the day for non-voicemail events, so events of the same
				// kind with the same number on the same day collapse into one row.
				groupby = TextUtils.join(",",
						new String[]{"type",
								"number",
								"date",
								"pay"});
				break;
			case EVENT_GROUP_BY_NAME:
				builder.setTables(JOINED_EVENTS_WITH_THREAD);
				// The HAVING clause travels inside the group-by string because the having argument
				// passed to the builder is null. The CASE puts type 1 and type 3 in the same
				// group, so a call and a message to one number with the same pay share a row. Any
				// other type, including 2, gets a null key and groups only by number and pay.
				// SQLite keeps a group only when its MAX(timestamp) is non-null and non-zero.
				groupby = TextUtils.join(
						",",
						new String[]{

								// calls are grouped together with messages
								"CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END",
								"number",
								"pay"})
						+ " HAVING MAX(timestamp)";
				break;
			// MSG_LIST
			case MSG_LIST:
				builder.setTables("events");
				// These type filters match the types that insertIntoEvent forces for the same
				// URIs, so a list URI reads back what was written through it.
				additionalWhere = "type=3";
				break;

			// CALL_LIST
			case CALL_LIST:
				builder.setTables("events");
				additionalWhere = "type=1";

				break;

			// GC_LIST
			case GC_LIST:
				builder.setTables("events");
				additionalWhere = "type=4";
				break;

			case GC_JOINED_LIST:
				builder.setTables(JOINED_EVENTS_WITH_THREAD);
				additionalWhere = "type=4";
				break;

			case CALL_WITH_VOICEMAIL:
				builder.setTables("events");
				additionalWhere = "type in (1,2)";
				break;

			case CALL_LAST_CALLED_NUMBER:
				builder.setTables("events");
				// The subquery picks the highest _id among type 1 rows with direction 0. The
				// deleted=0 filter is then added on top, so the result is empty if that newest row
				// is soft-deleted.
				additionalWhere = "_id= (select max(_id) from events where type=1 AND direction=0)";
				break;
			case VOICEMAIL_LIST:
				builder.setTables("events");
				additionalWhere = "type=2";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		/*
		 * adds the additional where clause depending on the id
		 */
		appendWhere(builder, additionalWhere, selection);

		// The URI's raw encoded query string is passed as the LIMIT argument. For example,
		// events/messages?20 returns at most 20 rows, and a URI without a query has no limit.
		Cursor c = builder.query(db, projection, selection, selectionArgs,
				groupby, null, sortOrder, uri.getEncodedQuery());

		// register notification on url
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Appends the additional where clause and the deleted filter to the query
	 * builder, unless the selection already refers to the deleted column
	 *
	 * @param builder           query builder being formed
	 * @param additionalWhere   where clause that needs to add with AND
	 * @param conditionalSelect selection from user
	 */
	private void appendWhere(SQLiteQueryBuilder builder,
							 String additionalWhere, String conditionalSelect) {
		// This is a plain substring test. Any selection mentioning "deleted" anywhere skips the
		// deleted=0 filter, but additionalWhere is still applied, so for EVENT_ID, MSG_LIST and
		// the other filtered URIs the id or type restriction is kept.
		if (conditionalSelect != null
				&& conditionalSelect.contains("deleted")) {
			// don't append deleted filter blindly
			if (!TextUtils.isEmpty(additionalWhere)) {
				// SQLiteQueryBuilder keeps this clause and ANDs it with the caller's selection at
				// query time, each part in its own parentheses.
				builder.appendWhere(additionalWhere);
			}
			return;
		}

		// With no type or id restriction, only deleted rows are hidden. For example, MSG_LIST
		// builds "type=3 AND deleted=0" and EVENT_LIST builds "deleted=0".
		if (TextUtils.isEmpty(additionalWhere)) {
			builder.appendWhere("deleted=0");
		} else {
			builder.appendWhere(additionalWhere + " AND deleted=0");
		}
	}

	/**
	 * Thread queries add no deleted filter and set no notification URI on the cursor, unlike event
	 * queries.
	 */
	private Cursor queryThreadTable(Uri uri, String[] projection,
									String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		// add cases here to cover any queries specific to ids
		switch (sURIMatcher.match(uri)) {

			case THREAD_LIST:
				builder.setTables("threads");
				break;

			case THREAD_ID:
				builder.setTables("threads");
				builder.appendWhere("_id="
						+ uri.getLastPathSegment());
				break;

			case THREAD_GROUP_CHAT_LIST:
				builder.setTables(JOINED_THREAD_WITH_PARAMS);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// The caller's selection is ANDed with any id clause that the builder holds. No grouping
		// and no limit are applied.
		Cursor c = builder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);
		return c;
	}

	private Cursor queryThreadParamsTable(Uri uri, String[] projection,
										  String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// The table is set before the switch because both accepted codes read the same table; only
		// the id case adds a where clause.
		builder.setTables("thread_params");

		switch (sURIMatcher.match(uri)) {

			case THREAD_PARAMS_LIST:
				break;

			case THREAD_PARAMS_ID:
				builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor c = builder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Uses the same banding as query. An unmatched URI reaches insertIntoEvent and throws
		// there.
		int table = sURIMatcher.match(uri) / 100;

		// dispatch the insert based on the table
		Uri rowURI = null;

		switch (table) {
			case TABLE_INDEX_START_THREADS:
				rowURI = insertIntoThread(uri, values);
				break;
			case TABLE_INDEX_START_THREAD_PARAMS:
				rowURI = insertIntoThreadParams(uri, values);
				break;
			case TABLE_INDEX_START_EVENTS:
			default:
				rowURI = insertIntoEvent(uri, values);
				break;
		}

		return rowURI;
	}

	// insert into events table
	public Uri insertIntoEvent(Uri uri, ContentValues values) {
		// do a query on the db
		SQLiteDatabase db = mHelper.getWritableDatabase();

		handleTimestamp(uri, values);
		// based on the query insert into proper column in db
		long id = 0;
		// Only GC_LIST inserts fill this list. The other cases pass it on empty, so notifyChange
		// fires just the fixed URIs.
		List<Uri> extraNotifications = new ArrayList<Uri>();

		// for insert event table id is ignored
		switch (sURIMatcher.match(uri)) {

			case EVENT_LIST:
				// Values are stored as given, so the caller decides the type.
				id = db.insert("events", null, values);
				break;

			case CALL_LIST:
				// for call log the type is set to call
				values.put("type", 1);
				id = db.insert("events", null, values);
				break;

			case MSG_LIST:
				// for msg insert the type is set to message
				values.put("type", 3);
				id = db.insert("events", null, values);
				break;

			case GC_LIST:
				// for gc insert the type is set to group chat
				values.put("type", 4);
				// The notification URIs are built after the insert, but an insert failure throws
				// below before any notification is sent.
				id = db.insert("events", null, values);

				// process group chat notification
				dispatchOnInsertExtraNotificationBasedOnType(extraNotifications, values);
				break;

			case IMAGE_LIST:
			case AUDIO_LIST:
			case VIDEO_LIST:
			case LOCATION_LIST:
			case CONTACTS_VCARD_LIST:
				// These URIs do not set a type. They accept only list URIs, and their item codes
				// are refused here.
				id = db.insert("events", null, values);
				break;

			case VOICEMAIL_LIST:
				// for voicemail insert the type is set to voicemail
				values.put("type", 2);
				id = db.insert("events", null, values);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure. Turning that into an exception means
		// callers never get a URI ending in -1.
		if (-1 == id) {
			throw new SQLiteException("Insert error:" + uri);
		}

		// The new row id is appended to the URI used for the insert. For example, an insert into
		// events/messages that returns 42 yields events/messages/42.
		Uri ret = Uri.withAppendedPath(uri, Long.toString(id));
		notifyChange(ret, extraNotifications);

		return ret;
	}

	// insert into thread table
	private Uri insertIntoThread(Uri uri, ContentValues values) {
		// do a query on the db
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// based on the query insert into proper column in db
		long id = 0;

		switch (sURIMatcher.match(uri)) {

			case THREAD_LIST:
				// nothing more to add
				id = db.insert("threads", null, values);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (-1 == id) {
			throw new SQLiteException("insertIntoThread error:" + uri);
		}

		// No change notification is sent for new threads, unlike inserts into events or
		// thread_params.
		Uri ret = Uri.withAppendedPath(uri, Long.toString(id));

		return ret;
	}

	// insert into thread params table
	private Uri insertIntoThreadParams(Uri uri, ContentValues values) {
		// do a query on the db
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// based on the query insert into proper column in db
		long id = 0;

		switch (sURIMatcher.match(uri)) {

			case THREAD_PARAMS_LIST:
				// nothing more to add
				id = db.insert("thread_params", null, values);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (-1 == id) {
			throw new SQLiteException("insertIntoThreadParams error:" + uri);
		}

		Uri ret = Uri.withAppendedPath(uri, Long.toString(id));
		// This uses the same notifyChange as events, so the event list URIs are also notified
		// after a parameter row is added.
		notifyChange(ret);

		return ret;
	}


	protected void dispatchOnInsertExtraNotificationBasedOnType(List<Uri> extraNotifications, ContentValues values) {
		// getAsInteger returns null when subtype is absent, and fromSubtype decides what that maps
		// to. When the result is null, no extra URI is added.
		EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
		if (type == null) {
			return;
		}

		Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
		// Builds a URI of the form CONTENT_URI/<number>?subtype=<NAME>. For example, a
		// SUBJECT_CHANGE row also carries data2=<new value>.
		builder.appendPath(values.getAsString("number"));
		builder.appendQueryParameter("subtype", type.name());
		switch (type) {
			case PHOTO_CHANGE:
				extraNotifications.add(builder.build());
				break;

			case SUBJECT_CHANGE:
				builder.appendQueryParameter("data2", values.getAsString("data2"));
				extraNotifications.add(builder.build());
				break;

			default:
				break;
		}
	}

	protected void dispatchOnUpdateExtraNotificationBasedOnType(List<Uri> extraNotifications, ContentValues values) {
		// This reads the values being written by the update, not the stored row. So number,
		// gc_from and, for some subtypes, direction must be part of the update for the URI to
		// carry them.
		EventsContract.GroupChatNotification.SubType type = EventsContract.GroupChatNotification.SubType.fromSubtype(values.getAsInteger("subtype"));
		if (type == null) {
			return;
		}

		Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
		builder.appendPath(values.getAsString("number"));
		builder.appendQueryParameter("subtype", type.name());
		builder.appendQueryParameter("gc_from", values.getAsString("gc_from"));
		switch (type) {
			case ADD_ADMINS:
			case DEL_ADMINS:
			case ADD_MEMBER:
			case DEL_MEMBER:
				builder.appendQueryParameter("data1", values.getAsString("data1"));
				extraNotifications.add(builder.build());
				break;

			case DEL_YOU:
				extraNotifications.add(builder.build());
				break;

			case JOIN_GROUP:
			case LEAVE_GROUP:
				// getAsInteger("direction") is unboxed here, so a missing direction throws
				// NullPointerException. Direction 1 puts the sender in data1, and any other
				// direction puts the literal "me". For example, direction 0 gives data1=me.
				if (values.getAsInteger("direction").intValue() == 1) {
					builder.appendQueryParameter("data1", values.getAsString("gc_from"));
				} else {
					builder.appendQueryParameter("data1", "me");
				}
				extraNotifications.add(builder.build());
				break;

			// A NEW_GROUP URI carries data2, error and data1 together. data1 is chosen by the same
			// direction rule as join and leave.
			case NEW_GROUP:
				builder.appendQueryParameter("data2", values.getAsString("data2"));
				builder.appendQueryParameter("error", values.getAsString("error"));
				if (values.getAsInteger("direction").intValue() == 1) {
					builder.appendQueryParameter("data1", values.getAsString("gc_from"));
				} else {
					builder.appendQueryParameter("data1", "me");
				}
				extraNotifications.add(builder.build());
				break;

			case PHOTO_CHANGE:
				// notify only for incoming photo changes
				if (values.getAsInteger("direction").intValue() == 1) {
					extraNotifications.add(builder.build());
				}
				break;

			default:
				break;
		}
	}

	protected void notifyChange(Uri uri) {
		notifyChange(uri, null);
	}

	protected void notifyChange(Uri uri, List<Uri> extraNotifications) {
		// Every write notifies the written URI and seven fixed contract URIs, so message, group
		// chat, grouped and call-with-voicemail cursors refresh whichever URI was written.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.Message.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.Message.CONTENT_JOIN_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.GroupChat.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.GroupChat.CONTENT_JOIN_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.DataColumns.CONTENT_GROUP_BY_NAME_URI, null);
		getContext().getContentResolver().notifyChange(
				EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, null);

		// A null list is allowed, which is how the single-argument overload calls this method.
		if (extraNotifications != null) {
			for (Uri extra : extraNotifications) {
				getContext().getContentResolver().notifyChange(extra, null);
			}
		}
	}

	/**
	 * Fills the date column from the timestamp
	 */
	private void handleTimestamp(Uri uri, ContentValues values) {
		// The caller must supply "timestamp", because unboxing a missing value throws
		// NullPointerException. This runs before insertIntoEvent forces the type for call,
		// message, group chat and voicemail URIs, so the voicemail URI counts as type 2 here
		// whatever "type" the values carry, if any.
		long timestamp = values
				.getAsLong("timestamp");
		// A timestamp of zero or less leaves date unset, so the row keeps whatever date the caller
		// put in values.
		if (timestamp > 0) {
			// voicemail keeps the full timestamp, other events are truncated to the day
			if (sURIMatcher.match(uri) == VOICEMAIL_LIST || Integer.valueOf(2).equals(values.getAsInteger("type"))) {
				values.put("date", timestamp);
			} else {
				values.put("date",
						StringUtils.truncateToDate(timestamp));
			}
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Same banding as query. An unmatched URI reaches deleteEvents and throws there.
		int table = sURIMatcher.match(uri) / 100;
		int rows = 0;

		switch (table) {
			case TABLE_INDEX_START_THREADS:
				rows = deleteThreads(uri, selection, selectionArgs);
				break;

			case TABLE_INDEX_START_THREAD_PARAMS:
				rows = deleteThreadsParams(uri, selection, selectionArgs);
				break;

			case TABLE_INDEX_START_EVENTS:
			default:
				rows = deleteEvents(uri, selection, selectionArgs);
				break;
		}

		return rows;
	}

	public int deleteEvents(Uri uri, String selection, String[] selectionArgs) {
		// do a query on the db
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// add cases here to cover any queries specific to ids
		String additionalWhere = null;

		switch (sURIMatcher.match(uri)) {

			// nothing more in case of all(bulk) delete
			case EVENT_LIST:
				// With no selection, the where clause stays null and SQLiteDatabase.delete removes
				// every row in events. This is a hard delete, not the deleted=0 flag that queries
				// filter on.
				break;

			// for item uris suffix with where clause
			case CALL_ID:
			case MSG_ID:
			case GC_ID:
			case IMAGE_ID:
			case AUDIO_ID:
			case VIDEO_ID:
			case LOCATION_ID:
			case CONTACTS_VCARD_ID:
			case VOICEMAIL_ID:
			case EVENT_ID:
				// The column is qualified with the table name. Every item code is accepted here,
				// so events/calls/7 deletes row 7 without checking that its type is 1.
				additionalWhere = "events._id=" + uri.getLastPathSegment();
				break;

			case CALL_LIST:
				additionalWhere = "type=1";
				break;

			case MSG_LIST:
				additionalWhere = "type=3";
				break;

			case GC_LIST:
				additionalWhere = "type=4";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int rows = 0;
		// With an empty selection, only the id or type clause is used. For EVENT_LIST it is null,
		// which matches every row.
		if (TextUtils.isEmpty(selection)) {
			rows = db.delete("events", additionalWhere,
					selectionArgs);
		} else {
			if (TextUtils.isEmpty(additionalWhere)) {
				rows = db.delete("events", selection,
						selectionArgs);
			} else {
				// The caller's selection is wrapped in parentheses so that an OR inside it cannot
				// widen the match. For example, MSG_LIST with "number=? OR read=0" becomes "type=3
				// AND (number=? OR read=0)".
				rows = db.delete(
						"events",
						TextUtils.join(" AND ", new String[]{additionalWhere,
								"(" + selection + ")"}), selectionArgs);
			}
		}

		// Listeners are notified only when rows were actually removed.
		if (rows > 0) {
			notifyChange(uri);
		}
		return rows;
	}

	public int deleteThreads(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String additionalWhere = null;

		switch (sURIMatcher.match(uri)) {

			case THREAD_LIST:
				break;

			case THREAD_ID:
				additionalWhere = "threads._id=" + uri.getLastPathSegment();
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int rows = 0;
		if (TextUtils.isEmpty(selection)) {
			// Thread deletes use the same where-building rules as events but send no change
			// notification.
			rows = db.delete("threads", additionalWhere,
					selectionArgs);
		} else {
			if (TextUtils.isEmpty(additionalWhere)) {
				rows = db.delete("threads", selection,
						selectionArgs);
			} else {
				rows = db.delete(
						"threads",
						TextUtils.join(" AND ", new String[]{additionalWhere,
								"(" + selection + ")"}), selectionArgs);
			}
		}

		return rows;
	}

	public int deleteThreadsParams(Uri uri, String selection,
								   String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String additionalWhere = null;

		switch (sURIMatcher.match(uri)) {

			case THREAD_PARAMS_LIST:
				break;

			case THREAD_PARAMS_ID:
				// An id URI narrows the delete to one row. A list URI with no selection removes
				// every parameter row.
				additionalWhere = "thread_params._id=" + uri.getLastPathSegment();
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);

		}

		int rows = 0;
		if (TextUtils.isEmpty(selection)) {
			rows = db.delete("thread_params",
					additionalWhere, selectionArgs);
		} else {
			if (TextUtils.isEmpty(additionalWhere)) {
				rows = db.delete("thread_params", selection,
						selectionArgs);
			} else {
				rows = db.delete(
						"thread_params",
						TextUtils.join(" AND ", new String[]{additionalWhere,
								"(" + selection + ")"}), selectionArgs);
			}
		}

		// Uses the shared notifyChange, so the event list URIs are also notified.
		if (rows > 0) {
			notifyChange(uri);
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
					  String[] selectionArgs) {
		// Same banding as query. An unmatched URI reaches updateEvent and throws there.
		int table = sURIMatcher.match(uri) / 100;

		int rows = 0;
		switch (table) {

			case TABLE_INDEX_START_THREADS:
				rows = updateThread(uri, values, where, selectionArgs);
				break;

			case TABLE_INDEX_START_THREAD_PARAMS:
				rows = updateThreadParams(uri, values, where, selectionArgs);
				break;

			case TABLE_INDEX_START_EVENTS:
			default:
				rows = updateEvent(uri, values, where, selectionArgs);
				break;
		}

		return rows;
	}

	// update events table
	public int updateEvent(Uri uri, ContentValues values, String selection,
						   String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		int updated = 0;
		List<Uri> extraNotifications = new ArrayList<Uri>();

		// add cases here to cover any queries specific to ids
		switch (sURIMatcher.match(uri)) {

			// nothing more in case of all(bulk) update
			case EVENT_LIST:
				// A bulk update uses the caller's selection alone. A null selection updates every
				// event, including soft-deleted rows.
				updated = db.update("events", values,
						selection, selectionArgs);
				break;

			// to update specific id
			case EVENT_ID:
			case IMAGE_ID:
			case AUDIO_ID:
			case VIDEO_ID:
			case LOCATION_ID:
			case CONTACTS_VCARD_ID:
				// The switch body is one scope, so this id variable is declared here and
				// reassigned by the later item cases. It is not a fresh declaration in each case.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection))
					updated = db.update(
							"events",
							values,
							"events._id=" + id, null);
				else
					updated = db.update(
							"events",
							values,
							"events._id=" + id + " and (" + selection + ")",
							selectionArgs);
				break;

			case CALL_LIST:
				if (TextUtils.isEmpty(selection)) {
					// With no selection, the type is passed as a bound argument. With a selection,
					// the type is inlined so that the caller's selectionArgs line up with their
					// own placeholders.
					updated = db.update(
							"events",
							values,
							"type=?",
							new String[]{Integer
									.toString(1)});
				} else {
					updated = db.update(
							"events",
							values,
							"type=1 and (" + selection + ")", selectionArgs);
				}
				break;

			case CALL_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					updated = db
							.update("events",
									values,
									"events._id=? AND type=?",
									new String[]{
											id,
											Integer.toString(1)});
				} else {
					updated = db
							.update("events",
									values,
									"events._id="
											+ id
											+ " and type=1 and ("
											+ selection + ")", selectionArgs);
				}
				break;

			case MSG_LIST:
				if (TextUtils.isEmpty(selection)) {
					updated = db.update(
							"events",
							values,
							"type=?",
							new String[]{Integer
									.toString(3)});
				} else {
					updated = db.update(
							"events",
							values,
							"type=3 and (" + selection + ")", selectionArgs);
				}
				break;

			case MSG_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection))
					updated = db
							.update("events",
									values,
									"events._id=? AND type=?",
									new String[]{
											id,
											Integer.toString(3)});
				else
					updated = db
							.update("events",
									values,
									"events._id="
											+ id
											+ " and type=3 and ("
											+ selection + ")", selectionArgs);

				break;

			case GC_LIST:
				if (TextUtils.isEmpty(selection)) {
					updated = db.update(
							"events",
							values,
							"type=?",
							new String[]{Integer
									.toString(4)});
				} else {
					updated = db.update(
							"events",
							values,
							"type=4 and (" + selection + ")", selectionArgs);
				}
				break;

			case GC_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection))
					updated = db
							.update("events",
									values,
									"events._id=? AND type=?",
									new String[]{
											id,
											Integer.toString(4)});
				else
					updated = db
							.update("events",
									values,
									"events._id=" + id + " and type=4 and (" + selection + ")",
									selectionArgs);
				// This runs even when no row matched, but the list is used only when the update
				// changed rows.
				dispatchOnUpdateExtraNotificationBasedOnType(extraNotifications, values);
				break;

			case VOICEMAIL_LIST:
				if (TextUtils.isEmpty(selection)) {
					updated = db.update(
							"events",
							values,
							"type=?",
							new String[]{Integer
									.toString(2)});
				} else {
					updated = db.update(
							"events",
							values,
							"type=2 and (" + selection + ")", selectionArgs);
				}
				break;

			case VOICEMAIL_ID:
				id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					updated = db
							.update("events",
									values,
									"events._id=? AND type=?",
									new String[]{
											id,
											Integer.toString(2)});
				} else {
					updated = db
							.update("events",
									values,
									"events._id="
											+ id
											+ " and type=2 and ("
											+ selection + ")", selectionArgs);
				}
				break;
			// Updates calls and voicemails together, the same pair of types that the
			// CALL_WITH_VOICEMAIL query returns.
			case CALL_WITH_VOICEMAIL:
				if (TextUtils.isEmpty(selection)) {
					updated = db.update(
							"events",
							values,
							"type in (?,?)"
							, new String[]{Integer
									.toString(1),
									Integer.toString(
											2)});
				} else {
					updated = db.update(
							"events",
							values,
							"type in (1,2)"
									+ " and (" + selection + ")", selectionArgs);
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Change notifications, including any group chat extras, fire only when at least one row
		// changed.
		if (updated > 0) {
			notifyChange(uri, extraNotifications);
		}

		return updated;
	}

	// update thread table
	private int updateThread(Uri uri, ContentValues values, String selection,
							 String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		int updated = 0;

		switch (sURIMatcher.match(uri)) {

			case THREAD_LIST:
				// Like the event list update, this applies the caller's selection alone, and null
				// updates every thread.
				updated = db.update("threads", values,
						selection, selectionArgs);
				break;

			// to update specific id
			case THREAD_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection))
					updated = db.update(
							"threads",
							values,
							"threads._id=" + id, null);
				else
					updated = db.update(
							"threads",
							values,
							"threads._id=" + id + " and (" + selection + ")",
							selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (updated > 0) {
			notifyChange(uri);
		}

		return updated;
	}

	// update thread params table
	private int updateThreadParams(Uri uri, ContentValues values,
								   String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		int updated = 0;

		switch (sURIMatcher.match(uri)) {

			case THREAD_PARAMS_LIST:
				updated = db.update("thread_params", values,
						selection, selectionArgs);
				break;

			// to update specific id
			case THREAD_PARAMS_ID:
				// The id is concatenated into the clause. The caller's selection, if present, is
				// ANDed in parentheses and keeps its own arguments.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection))
					updated = db.update(
							"thread_params",
							values,
							"thread_params._id=" + id, null);
				else
					updated = db.update(
							"thread_params",
							values,
							"thread_params._id=" + id + " and (" + selection + ")",
							selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);

		}

		if (updated > 0) {
			notifyChange(uri);
		}

		return updated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the plain events URI accepts bulk inserts. The typed list URIs that force a type in
		// insertIntoEvent are refused here.
		switch (sURIMatcher.match(uri)) {
			case EVENT_LIST:
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = mHelper.getWritableDatabase();
		// All rows are written in one transaction, so either every row is committed or, if an
		// exception escapes the loop, none is.
		db.beginTransaction();

		List<Long> insertedRowIDs = new ArrayList<Long>(values.length);

		try {
			for (ContentValues value : values) {
				// Each value set needs "timestamp", as in single inserts.
				handleTimestamp(uri, value);
				// Rows are inserted as given, so each value set must carry its own type. No group
				// chat extra notifications are built here.
				insertedRowIDs.add(db.insert("events", null,
						value));
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Only the given URI is notified, once for the whole batch, rather than the fixed set that
		// notifyChange fires.
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	/**
	 * Applies a batch of operations.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			@NonNull final ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Each slot holds the result of the operation at the same index. Later operations can read
		// earlier results through back-references.
		ContentProviderResult[] results = new ContentProviderResult[operations
				.size()];

		// SQLiteOpenHelper hands back its cached open database, so the insert, update and delete
		// calls made by each operation use this same database and join the open transaction.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int i = 0;
			for (ContentProviderOperation operation : operations) {
				// apply calls back into this provider's insert, update, delete or assert logic.
				// Change notifications from those calls are sent as each operation runs, before
				// the transaction commits.
				results[i] = operation.apply(this, results, i + 1);
				++i;
			}
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			// the transaction is rolled back and the failure is reported to the caller
			throw e;
		} finally {
			// Without setTransactionSuccessful, ending the transaction rolls back every operation
			// in the batch; the exception still propagates after the rollback.
			db.endTransaction();
		}

		return results;
	}
}
