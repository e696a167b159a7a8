/*
 * Holds one stored event and moves it between a content-provider row, an Android Parcel, Gson JSON
 * and the text bodies sent over SIP or HTTP. Rows are read by fixed cursor column positions and
 * written back through save(), which also saves the attached thread, or through batch operations.
 * A dirty counter, an error string and a process timestamp track delivery work: each non-releasing
 * save adds one to the stored counter, errors schedule a retry with growing delays, and a release
 * writes zero. Setters return this, so calls can be chained.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.SipNumberConverter;

/**
 * Base event type: the overridable hooks getNewData, parse, getContentUri, getMessageBody,
 * getPropertiesSection and getEmailString give the base class empty bodies and the generic data
 * URI.
 */
public class EventData implements Parcelable {

	private static final String TAG = "EventData";
	/**
	 * Retry delays in seconds, picked by the dirty count: entry dirty-1, capped at the last entry,
	 * so the fifth and later retries wait 3600 seconds.
	 */
	private static final List<Integer> ERROR_PROCESS_TIME_DELAY_SEC = new ArrayList<Integer>();
	static {
		ERROR_PROCESS_TIME_DELAY_SEC.add(0);
		ERROR_PROCESS_TIME_DELAY_SEC.add(10);
		ERROR_PROCESS_TIME_DELAY_SEC.add(60);
		ERROR_PROCESS_TIME_DELAY_SEC.add(300);
		ERROR_PROCESS_TIME_DELAY_SEC.add(3600);
	}

	/**
	 * Tags placed inside the "~[TAG:confId]" markers that getSipFormatedBody builds.
	 */
	public final static String TYPE_MSG = "ID";

	public final static String TYPE_READ = "READ";

	public final static String TYPE_CONF = "CONF";

	/**
	 * -1 means the event has no row yet; save() inserts it then and getContentProviderOperation
	 * builds an insert.
	 */
	@SerializedName("id")
	private long id = -1;

	/**
	 * -1 until known; updateSync copies the other event's value only while this one is still -1.
	 */
	@SerializedName("sourceId")
	private int sourceId = -1;

	@SerializedName("confId")
	private String confId = "";

	@SerializedName("number")
	private String number;

	@SerializedName("displayName")
	private String displayName;

	@SerializedName("gcFrom")
	private String gcFrom;

	@SerializedName("timestamp")
	private long timestamp;

	@SerializedName("timestampDate")
	private long timestampDate;

	@SerializedName("modifyTimestamp")
	private long modifyTimestamp;

	/**
	 * Epoch milliseconds at which a retry is due, set by calculateNextTimeProcess; the save
	 * methods reset it to 0.
	 */
	@SerializedName("processTimestamp")
	private long processTimestamp;

	@SerializedName("direction")
	private int direction;

	@SerializedName("state")
	private int state;

	/**
	 * Count of pending save attempts; the value written by a non-releasing save is this plus one,
	 * and a releasing save writes 0.
	 */
	@SerializedName("dirty")
	private int dirty;

	@SerializedName("pay")
	private boolean pay;

	@SerializedName("sync")
	private boolean sync;

	@SerializedName("isNew")
	private int isNew;

	@SerializedName("isStar")
	private int isStar;

	@SerializedName("isDeleted")
	private int isDeleted;

	@SerializedName("error")
	private String error;

	@SerializedName("flags")
	private int flags;

	@SerializedName("type")
	private int type;

	@SerializedName("subType")
	private int subType;

	@SerializedName("size")
	private long size;

	@SerializedName("transferredBytes")
	private long transferredBytes;

	/**
	 * Extra columns as strings, for example data1 to data7; createContentValues writes each entry
	 * as a column with the same name.
	 */
	@SerializedName("data")
	private Map<String, String> data = new HashMap<>();

	/**
	 * Not read by the cursor constructor unless a th_number column exists; save() saves it before
	 * the event row.
	 */
	private ThreadData thread;

	private String confIdReplay;
	/**
	 * The event this one replies to; stored in the data_replay column as Gson JSON and sent as
	 * metadata in outgoing bodies.
	 */
	protected EventData eventDataReplay;

	public EventData() {
	}

	/**
	 * Reads columns by fixed position, so the query projection must keep this order; positions 17
	 * and 21 are not read here, 26 holds the replay JSON and 27 to 33 are read by parse().
	 */
	public EventData(Cursor cursor) {
		setId(cursor.getLong(0))
				.setSourceId(cursor.getInt(1))
				.setConfId(cursor.getString(2))
				.setNumber(cursor.getString(3))
				.setDisplayName(cursor.getString(4))
				.setGcFrom(cursor.getString(5))
				.setType(cursor.getInt(6))
				.setSubtype(cursor.getInt(7))
				.setTimestamp(cursor.getLong(8))
				.setTimestampDate(cursor.getLong(9))
				.setModifyTimestamp(cursor.getLong(10))
				.setProcessTimestamp(cursor.getLong(11))
				.setDirection(cursor.getInt(12))
				.setState(cursor.getInt(13))
				.setPay(cursor.getInt(14))
				.setSync(cursor.getInt(15))
				.setDirty(cursor.getInt(16))
				.setNew(cursor.getInt(18))
				.setStar(cursor.getInt(19))
				.setDeleted(cursor.getInt(20))
				.setError(cursor.getString(22))
				.setFlags(cursor.getInt(23))
				.setSize(cursor.getLong(24))
				.setTransferredBytes(cursor.getLong(25));

		parseJsonAndSetEventDataReplay(cursor.getString(26));
		parse(cursor);
		try {
			// getColumnIndex returns -1 when the column is absent, and the check also skips
			// position 0, leaving thread null.
			int threadIndex = cursor.getColumnIndex("th_number");
			// With no thread number, a thread is built from this event: a group chat gets an empty
			// name, any other type uses the display name.
			if (threadIndex > 0) {
				if (TextUtils.isEmpty(cursor.getString(threadIndex))) {
					if (isGroupChatType()) {
						setThread(new ThreadData(this, ""));
					} else {
						setThread(new ThreadData(this, getDisplayName()));
					}
				} else {
					// Thread columns are read starting one position before th_number.
					setThread(new ThreadData(cursor, threadIndex - 1));
				}
			}

		} catch (IllegalArgumentException e) {
		}
	}

	public static final Creator<EventData> CREATOR = new Creator<EventData>() {

		@Override
		public EventData createFromParcel(Parcel in) {
			return new EventData(in);
		}

		@Override
		public EventData[] newArray(int size) {
			return new EventData[size];
		}
	};

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; any change to one side
	 * needs the same change to the other.
	 */
	protected EventData(Parcel in) {
		id = in.readLong();
		sourceId = in.readInt();
		confId = in.readString();
		number = in.readString();
		displayName = in.readString();
		gcFrom = in.readString();
		timestamp = in.readLong();
		timestampDate = in.readLong();
		modifyTimestamp = in.readLong();
		processTimestamp = in.readLong();
		direction = in.readInt();
		state = in.readInt();
		dirty = in.readInt();
		pay = in.readByte() != 0;
		sync = in.readByte() != 0;
		isNew = in.readInt();
		isStar = in.readInt();
		isDeleted = in.readInt();
		error = in.readString();
		flags = in.readInt();
		type = in.readInt();
		subType = in.readInt();
		// The map arrives as a count followed by that many key and value strings.
		int size = in.readInt();
		data = new HashMap<>(size);
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			String value = in.readString();
			data.put(key, value);
		}
		this.size = in.readLong();
		transferredBytes = in.readLong();
		// Nested parcelables need a class loader; a null written by writeToParcel reads back as
		// null.
		thread = in.readParcelable(ThreadData.class.getClassLoader());
		confIdReplay = in.readString();
		eventDataReplay = in.readParcelable(EventData.class.getClassLoader());
	}

	/**
	 * Number, display name and the pay flag come straight from the URI without the prefix trimming
	 * of setAndFormatUri.
	 */
	public EventData(SipUri sipUri, long timestamp, int direction) {
		this.setNumber(sipUri.getUser());
		this.setDisplayName(sipUri.getDisplayName());
		this.setPay(sipUri.isExternal());
		this.setTimestamp(timestamp);
		this.setDirection(direction);
	}

	public EventData(String number, long timestamp, int direction) {
		this.setNumber(number);
		this.setTimestamp(timestamp);
		this.setDirection(direction);
	}

	/**
	 * Copies every field; the thread and replay objects are shared with the source, while the data
	 * map is a new map, so later setData calls on either event don't affect the other.
	 */
	public EventData(EventData eventData) {
		setId(eventData.getId())
				.setSourceId(eventData.getSourceId())
				.setConfId(eventData.getConfId())
				.setNumber(eventData.getNumber())
				.setDisplayName(eventData.getDisplayName())
				.setGcFrom(eventData.getGcFrom())
				.setType(eventData.getType())
				.setSubtype(eventData.getSubtype())
				.setTimestamp(eventData.getTimestamp())
				.setTimestampDate(eventData.getTimestampDate())
				.setModifyTimestamp(eventData.getModifyTimestamp())
				.setProcessTimestamp(eventData.getProcessTimestamp())
				.setDirection(eventData.getDirection())
				.setState(eventData.getState())
				.setPay(eventData.isPay())
				.setSync(eventData.isSync())
				.setDirty(eventData.getDirty())
				.setNew(eventData.getNewInt())
				.setStar(eventData.getStarInt())
				.setDeleted(eventData.getDeletedInt())
				.setError(eventData.getError())
				.setFlags(eventData.getFlags())
				.setSize(eventData.getSize())
				.setTransferredBytes(eventData.getTransferredBytes())
				.setConfIdReplay(eventData.getConfIdReplay())
				.setEventDataReplay(eventData.getEventDataReplay())
				.setThread(eventData.getThread());
		this.data = new HashMap<>(eventData.getAllData());
	}

	/**
	 * cloneDataToForward creates its copy through this method, so the copy's class is whatever
	 * this returns.
	 */
	public EventData getNewData() {
		return new EventData();
	}

	/**
	 * Reads columns 27 to 33 into data1 to data7; empty or null cells are skipped, so getData then
	 * returns "" for those keys.
	 */
	protected void parse(Cursor cursor) {
		setDataNoEmpty("data1", cursor.getString(27))
				.setDataNoEmpty("data2", cursor.getString(28))
				.setDataNoEmpty("data3", cursor.getString(29))
				.setDataNoEmpty("data4", cursor.getString(30))
				.setDataNoEmpty("data5", cursor.getString(31))
				.setDataNoEmpty("data6", cursor.getString(32))
				.setDataNoEmpty("data7", cursor.getString(33));
	}

	/**
	 * Target of every insert, update and delete built by save() and getContentProviderOperation.
	 */
	protected Uri getContentUri() {
		return EventsContract.DataColumns.CONTENT_URI;
	}

	public int getType() {
		return type;
	}

	public EventData setType(int type) {
		this.type = type;
		return this;
	}

	public EventData setSubtype(int subtype) {
		this.subType = subtype;
		return this;
	}

	public int getSubtype() {
		return subType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGcFrom() {
		return gcFrom;
	}

	public EventData setId(long id) {
		this.id = id;
		return this;
	}

	public EventData setSourceId(int sourceId) {
		this.sourceId = sourceId;
		return this;
	}

	EventData setNumber(String number) {
		this.number = number;
		return this;
	}

	/**
	 * A chat id is stored in the number field.
	 */
	public EventData setChatId(String chatId) {
		return setNumber(chatId);
	}

	/**
	 * Prefixes are trimmed by SipNumberConverter before storing.
	 */
	public EventData setAndFormatNumber(String number) {
		number = SipNumberConverter.truncatePrefixesFromNumber(number);
		setNumber(number);
		return this;
	}

	public EventData setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	private EventData setTimestampDate(long timestampDate) {
		this.timestampDate = timestampDate;
		return this;
	}

	private EventData setModifyTimestamp(long modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
		return this;
	}

	public EventData setProcessTimestamp(long processTimestamp) {
		this.processTimestamp = processTimestamp;
		return this;
	}

	public EventData setDirection(int direction) {
		this.direction = direction;
		return this;
	}

	public int getDirection() {
		return direction;
	}

	/**
	 * Only direction 1 counts as incoming; cloneDataToForward sets 0 for the outgoing copy.
	 */
	public boolean isIncoming() {
		return this.direction == 1;
	}

	public EventData setState(int state) {
		this.state = state;
		return this;
	}

	public long getId() {
		return id;
	}

	public int getSourceId() {
		return sourceId;
	}

	public String getConfId() {
		return confId;
	}

	public EventData setConfId(String confId) {
		this.confId = confId;
		return this;
	}

	public String getNumber() {
		return number;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTimestampDate() {
		return timestampDate;
	}

	public long getModifyTimestamp() {
		return modifyTimestamp;
	}

	public long getProcessTimestamp() {
		return processTimestamp;
	}

	public int getState() {
		return state;
	}

	/**
	 * Every overload stores the value as its string form, and the typed getters parse it back.
	 */
	public EventData setData(String key, String value) {
		this.data.put(key, value);
		return this;
	}

	public EventData setData(String key, int value) {
		this.data.put(key, Integer.toString(value));
		return this;
	}

	public EventData setData(String key, long value) {
		this.data.put(key, Long.toString(value));
		return this;
	}

	public EventData setData(String key, double value) {
		this.data.put(key, Double.toString(value));
		return this;
	}

	public EventData setData(String key, boolean value) {
		this.data.put(key, Boolean.toString(value));
		return this;
	}

	/**
	 * Keeps an earlier value when the new one is null or empty.
	 */
	public EventData setDataNoEmpty(String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			this.data.put(key, value);
		}

		return this;
	}

	/**
	 * Returns the live map, not a copy; changes made by the caller change this event.
	 */
	public Map<String, String> getAllData() {
		return data;
	}

	/**
	 * Keeps the caller's map itself; cloneDataToForward passes a fresh copy.
	 */
	public void setAllData(Map<String, String> data) {
		this.data = data;
	}

	/**
	 * A missing key gives 0; a stored value that isn't a number makes Integer.parseInt throw
	 * NumberFormatException, and the other numeric getters behave the same way.
	 */
	public int getDataInt(String key) {
		if (this.data.get(key) != null) {
			return Integer.parseInt(this.data.get(key));
		}
		return 0;
	}

	public long getDataLong(String key) {
		if (this.data.get(key) != null) {
			return Long.parseLong(this.data.get(key));
		}
		return 0;
	}

	public double getDataDouble(String key) {
		if (this.data.get(key) != null) {
			return Double.parseDouble(this.data.get(key));
		}
		return 0;
	}

	public float getDataFloat(String key) {
		if (this.data.get(key) != null) {
			return Float.parseFloat(this.data.get(key));
		}
		return 0;
	}

	public boolean getDataBoolean(String key) {
		if (this.data.get(key) != null) {
			return Boolean.parseBoolean(this.data.get(key));
		}
		return false;
	}

	/**
	 * A missing key gives "" rather than null.
	 */
	public String getData(String key) {
		if (this.data.get(key) != null) {
			return this.data.get(key);
		}
		return "";
	}

	EventData setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public EventData setAndFormatDisplayName(String displayName) {
		displayName = SipNumberConverter.truncatePrefixesFromDisplayName(displayName);
		setDisplayName(displayName);
		return this;
	}

	/**
	 * Trims prefixes from both the user part and the display name.
	 */
	public EventData setAndFormatUri(SipUri sipUri) {
		setAndFormatNumber(sipUri.getUser());
		setAndFormatDisplayName(sipUri.getDisplayName());
		return this;
	}

	public EventData setGcFrom(String gcFrom) {
		this.gcFrom = gcFrom;
		return this;
	}

	public EventData setAndFormatGcFrom(String gcFrom) {
		this.gcFrom = SipNumberConverter.truncatePrefixesFromNumber(gcFrom);
		return this;
	}

	public EventData setNew(int isNew) {
		this.isNew = isNew;
		return this;
	}

	public EventData setIsNew(boolean isNew) {
		this.isNew = isNew ? 1 : 0;
		return this;
	}

	/**
	 * Setting star from the app also marks the event as sync, so updateSync leaves the star alone
	 * until that change has been uploaded.
	 */
	public EventData setStar(boolean isStar) {
		this.isStar = isStar ? 1 : 0;
		setSync(true);
		return this;
	}

	public EventData setStar(int isStar) {
		this.isStar = isStar;
		return this;
	}

	public EventData setDeleted(int isDeleted) {
		this.isDeleted = isDeleted;
		return this;
	}

	public EventData setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted ? 1 : 0;
		return this;
	}

	public EventData setError(String error) {
		this.error = error;
		return this;
	}

	public EventData setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public int getDirty() {
		return dirty;
	}

	/**
	 * True while at least one save attempt is pending, that is, dirty is 1 or more.
	 */
	public boolean isPendingTransaction() {
		return dirty > 0;
	}

	public EventData setDirty(int dirty) {
		this.dirty = dirty;
		return this;
	}

	public EventData setDirty(boolean dirty) {
		this.dirty = dirty ? 1 : 0;
		return this;
	}

	/**
	 * The field is set to 0, but the non-releasing save writes 0 + 1, so the stored dirty value is
	 * 1.
	 */
	public void resetProcessAndSave(final Context context) {
		setDirty(0);
		setProcessTimestamp(0);
		setError("");
		save(context, false);
	}

	public boolean isNew() {
		return this.isNew > 0;
	}

	public int getNewInt() {
		return isNew;
	}

	public boolean isStar() {
		return this.isStar > 0;
	}

	public int getStarInt() {
		return isStar;
	}

	public boolean isDeleted() {
		return this.isDeleted > 0;
	}

	public int getDeletedInt() {
		return isDeleted;
	}

	public String getError() {
		return error;
	}

	public boolean isError() {
		return !TextUtils.isEmpty(error);
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Flags are a bit mask; adding or removing a bit leaves the others as they are.
	 */
	public void addFlag(int flag) {
		flags |= flag;
	}

	public void removeFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * True only if all bits of the given mask are set; a mask of 0 is always true.
	 */
	public boolean hasFlag(int flag) {
		return (this.flags & flag) == flag;
	}

	/**
	 * With release the stored dirty is 0; otherwise it is the current value plus one, for example
	 * 2 becomes 3. The field itself keeps its value.
	 */
	public ContentValues createContentValues(boolean release) {
		ContentValues values = createContentValues();

		if (release) {
			values.put("dirty", 0);
		} else {
			values.put("dirty", getDirty() + 1);
		}

		return values;
	}

	/**
	 * Entries of the data map are put last, so a key that matches a fixed column name replaces
	 * that column's value.
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("source_id", getSourceId());
		values.put("conf_id", getConfId());
		values.put("number", getNumber());
		values.put("display_name", getDisplayName());
		values.put("gc_from", getGcFrom());
		values.put("type", getType());
		values.put("subtype", getSubtype());
		values.put("timestamp", getTimestamp());
		// The modify timestamp is always the current time, not the field.
		values.put("mod_timestamp", new Date().getTime());
		values.put("process_timestamp", getProcessTimestamp());
		values.put("direction", getDirection());
		values.put("state", getState());
		values.put("pay", isPay());
		values.put("sync", isSync());
		values.put("dirty", getDirty());
		values.put("new", getNewInt());
		values.put("star", getStarInt());
		values.put("deleted", getDeletedInt());
		values.put("error", getError());
		values.put("flags", getFlags());
		values.put("size", getSize());
		values.put("transferredBytes", getTransferredBytes());
		// An empty string when there is no replay event.
		values.put("data_replay", getEventDataReplayJsonString());

		for (Map.Entry<String, String> entry : this.getAllData().entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}

		return values;
	}

	/**
	 * Deletion takes priority: a deleted event gives a delete for its id, a non-deleted one
	 * without an id gives an insert, and any other gives an update of the row at its id.
	 */
	public ContentProviderOperation getContentProviderOperation() {
		if (getId() == -1 && !isDeleted()) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(getContentUri());
			b.withValues(createContentValues());
			return b.build();
		} else if (isDeleted()) {
			return ContentProviderOperation.newDelete(Uri.withAppendedPath(getContentUri(), Long.toString(getId()))).build();
		} else {
			ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(
					Uri.withAppendedPath(getContentUri(), Long.toString(getId())));
			b.withValues(createContentValues());
			return b.build();
		}
	}

	protected void save(final Context context, boolean release) {
		// The thread is saved first, with the event's number and type.
		if (thread != null) {
			thread.save(context, getNumber(), getType(), false);
		}

		if (getId() >= 0) {
			context.getContentResolver().update(
					Uri.withAppendedPath(getContentUri(), Long.toString(getId())),
					createContentValues(release),
					null,
					null);
		} else {
			// The new row id is read from the last path segment of the returned URI and kept, so
			// the next save becomes an update.
			Uri resultUri = context.getContentResolver().insert(
					getContentUri(),
					createContentValues(release));
			setId(Long.parseLong(resultUri.getLastPathSegment()));
		}
	}

	/**
	 * Clears the error and due time but keeps the event pending, adding one to the stored dirty
	 * count.
	 */
	public void saveForProcessing(final Context context) {
		setError("");
		setProcessTimestamp(0);
		save(context, false);
	}

	/**
	 * Clears error and due time and releases the event by writing dirty 0.
	 */
	public void saveAndFinishProcessing(final Context context) {
		setError("");
		setProcessTimestamp(0);
		save(context, true);
	}

	/**
	 * The field dirty is the count before this save adds one; up to 5 the event stays pending with
	 * a new due time, above 5 it is released with the error kept.
	 */
	public void saveWithError(final Context context, String error) {

		// The error string "404" ends processing at once, without a retry.
		if ("404".equals(error)) {
			saveWithErrorAndFinishProcessing(context, error);
		} else {
			setError(error);
			if (getDirty() <= ERROR_PROCESS_TIME_DELAY_SEC.size()) {
				calculateNextTimeProcess();
				save(context, false);
			} else {
				save(context, true);
			}
		}
	}

	public void saveWithErrorAndFinishProcessing(final Context context, String error) {
		setError(error);
		setProcessTimestamp(0);
		save(context, true);
	}

	/**
	 * Example: dirty 3 gives min(3, 5) = 3, entry 2, 60 seconds, so the due time is now plus 60000
	 * ms; dirty 0 leaves the due time unchanged.
	 */
	private void calculateNextTimeProcess() {
		if (getDirty() > 0) {
			int sizeDelayList = Math.min(getDirty(), ERROR_PROCESS_TIME_DELAY_SEC.size());
			int timeInSec = ERROR_PROCESS_TIME_DELAY_SEC.get(sizeDelayList - 1);
			setProcessTimestamp(new Date().getTime() + timeInSec * 1000);
		}
	}

	/**
	 * Two events are equal when their numbers match, whatever their ids or contents.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		EventData eventData = (EventData) o;

		if (number != null ? !number.equals(eventData.number) : eventData.number != null) {
			return false;
		}

		return true;
	}

	/**
	 * Uses only the number, matching equals.
	 */
	@Override
	public int hashCode() {
		return number != null ? number.hashCode() : 0;
	}

	/**
	 * state only moves forward. isNew is taken from the other event only while this one is still
	 * new, so a read event never becomes unread again. Deleted is overwritten, and so is star unless a
	 * local star change still waits for its upload (sync).
	 */
	public void updateSync(EventData event) {
		// An existing source id is kept; only -1 is replaced.
		if (getSourceId() == -1) {
			setSourceId(event.getSourceId());
		}
		// The other event's timestamp is always taken.
		setTimestamp(event.getTimestamp());
		if (event.getState() > getState()) {
			setState(event.getState());
		}
		if (isNew()) {
			setNew(event.getNewInt());
		}
		if (!isSync()) {
			setStar(event.getStarInt());
		}
		setDeleted(event.getDeletedInt());
	}

	/**
	 * The same state and isNew rules as updateSync, without touching source id, timestamp, star or
	 * deleted.
	 */
	public void update(EventData event) {
		if (event.getState() > getState()) {
			setState(event.getState());
		}
		if (isNew()) {
			setNew(event.getNewInt());
		}
	}

	public boolean isSync() {
		return sync;
	}

	private EventData setSync(boolean sync) {
		this.sync = sync;
		return this;
	}

	/**
	 * Only the value 1 means true; any other integer gives false. setPay(int) follows the same
	 * rule.
	 */
	private EventData setSync(int value) {
		this.sync = value == 1;
		return this;
	}

	public boolean isPay() {
		return pay;
	}

	public EventData setPay(boolean pay) {
		this.pay = pay;
		return this;
	}

	public EventData setPay(int value) {
		this.pay = value == 1;
		return this;
	}

	public EventData setThread(ThreadData thread) {
		this.thread = thread;
		return this;
	}

	public ThreadData getThread() {
		return thread;
	}

	public EventData setSize(long size) {
		this.size = size;
		return this;
	}

	public EventData setTransferredBytes(long tByte) {
		transferredBytes = tByte;
		return this;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Returns "" without a replay; otherwise Gson JSON whose replay id is the replied-to event's
	 * confId.
	 */
	protected String getMetadataJsonString() {
		MetadataJson metadataJson;
		MetadataReplay metadataReplay;
		String result = "";

		if (eventDataReplay != null) {
			metadataJson = new MetadataJson();
			metadataReplay = new MetadataReplay();
			metadataReplay.setId(eventDataReplay.getConfId());
			metadataJson.setMetadataReplay(metadataReplay);
			result = new Gson().toJson(metadataJson);
		}
		return result;
	}

	public String getEmailString() {
		return "";
	}

	/**
	 * Properties, replay metadata and message body are joined with no separator; the base class
	 * returns "" for the first and last.
	 */
	public String getHttpFormatedBody() {
		return getPropertiesSection() + getMetadataJsonString() + getMessageBody();
	}

	/**
	 * Incoming events produce acknowledgements, outgoing ones the message itself. Example: an
	 * outgoing, non-pay event with confId "abc" and empty sections gives "~[ID:abc]".
	 */
	public String getSipFormatedBody() {
		if (isIncoming()) {
			int state = getState();
			// State 0 gives a CONF marker; state 1 gives a READ marker only once the event is no
			// longer new; any other case logs a warning and returns "".
			if (state == 0) {
				return String.format("~[%s:%s]", TYPE_CONF, getConfId());
			} else if (state == 1 && !isNew()) {
				return String.format("~[%s:%s]", TYPE_READ, getConfId());
			} else {
				Log.w(TAG, "Unknow state for event:" + this.toString());
			}
			return "";
		} else {
			// Pay events send only the message body, without marker, properties or metadata.
			if (isPay()) {
				return getMessageBody();
			} else {
				return String.format("~[%s:%s]%s", TYPE_MSG, getConfId(),
						getPropertiesSection() + getMetadataJsonString() + getMessageBody());
			}
		}
	}

	public String getMessageBody() {
		return "";
	}

	public String getPropertiesSection() {
		return "";
	}

	/**
	 * A subtype of -1 marks an event that should not be saved.
	 */
	public boolean isEligibleToSave() {
		return getSubtype() != -1;
	}

	/**
	 * A negative type marks a command rather than a stored message.
	 */
	public boolean isCommand() {
		return getType() < 0;
	}

	/**
	 * The copy is outgoing, dated now and in state -1; it gets the same subtype and a copy of the
	 * data map, but not the id, display name or replay.
	 */
	public EventData cloneDataToForward(String number, String gcFrom, int type) {
		EventData eventData = getNewData();
		eventData.setNumber(number);
		eventData.setTimestamp(new Date().getTime());
		eventData.setDirection(0);
		// Type 3 gets a new six-character confId taken from a random UUID.
		if (type == 3){
			eventData.setConfId(UUID.randomUUID().toString().substring(2,8));
		}
		eventData.setAllData(new HashMap<>(this.getAllData()));
		eventData.setType(type);
		eventData.setSubtype(this.getSubtype());
		eventData.setState(-1);
		return eventData;
	}

	public EventData setConfIdReplay(String confIdReplay) {
		this.confIdReplay = confIdReplay;
		return this;
	}

	public String getConfIdReplay() {
		return this.confIdReplay;
	}

	/**
	 * The JSON is the data_replay text written by createContentValues; when it is malformed the
	 * exception is ignored and the previous replay is kept.
	 */
	public EventData parseJsonAndSetEventDataReplay(String jsonEventReplay) {
		try{
			eventDataReplay = new GsonBuilder().create().fromJson(jsonEventReplay, EventData.class);
		} catch (JsonSyntaxException e) {

		}
		return this;
	}

	public EventData setEventDataReplay(EventData eventDataReplay) {
		this.eventDataReplay = eventDataReplay;
		return this;
	}

	public boolean hasReplay() {
		return eventDataReplay != null;
	}

	public EventData getEventDataReplay() {
		return this.eventDataReplay;
	}

	/**
	 * Serialised with Gson; createContentValues stores this text in the data_replay column.
	 */
	public String getEventDataReplayJsonString() {
		return eventDataReplay != null ? new Gson().toJson(eventDataReplay) : "";
	}

	/**
	 * Lists the stored fields; confIdReplay and the replay event are left out.
	 */
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder(this.getClass().getSimpleName() + "{");

		stringBuilder.append("id=").append(id);
		stringBuilder.append(", sourceId=").append(sourceId);
		stringBuilder.append(", confId='").append(confId).append('\'');
		stringBuilder.append(", number='").append(number).append('\'');
		stringBuilder.append(", displayName='").append(displayName).append('\'');
		stringBuilder.append(", gcFrom='").append(gcFrom).append('\'');
		stringBuilder.append(", type=").append(type);
		stringBuilder.append(", subType=").append(subType);
		stringBuilder.append(", timestamp=").append(timestamp);
		stringBuilder.append(", timestampDate=").append(timestampDate);
		stringBuilder.append(", modTimestamp=").append(modifyTimestamp);
		stringBuilder.append(", processTimestamp=").append(processTimestamp);
		stringBuilder.append(", direction=").append(direction);
		stringBuilder.append(", state=").append(state);
		stringBuilder.append(", dirty=").append(dirty);
		stringBuilder.append(", pay=").append(pay);
		stringBuilder.append(", sync=").append(sync);
		stringBuilder.append(", isNew=").append(isNew);
		stringBuilder.append(", isStar=").append(isStar);
		stringBuilder.append(", isDeleted=").append(isDeleted);
		stringBuilder.append(", error=").append(error);
		stringBuilder.append(", flags=").append(flags);
		stringBuilder.append(", thread=").append(thread);
		stringBuilder.append(", size=").append(size);
		stringBuilder.append(", transferredBytes=").append(transferredBytes);
		stringBuilder.append(", data=").append(data);
		stringBuilder.append('}');

		return stringBuilder.toString();
	}


	/**
	 * Last millisecond value handed out by generateLocalAttId; the class lock guards it.
	 */
	private static long sLastLocalAttTime;

	/**
	 * Synchronized on the class so concurrent callers never get the same millisecond value.
	 */
	public static synchronized String generateLocalAttId() {
		// A second id asked for within the same millisecond takes the next one, so that files named
		// by these ids don't overwrite each other.
		sLastLocalAttTime = Math.max(System.currentTimeMillis(), sLastLocalAttTime + 1);
		// The pattern puts the day before the month, for example "2024150312304512".
		SafeSimpleDateFormat simpleDateFormat = new SafeSimpleDateFormat("yyyyddMMHHmmssSS");
		return simpleDateFormat.format(new java.util.Date(sLastLocalAttTime));
	}

	/**
	 * The pay flag is set on the URI and passed again to the formatted URI.
	 */
	public SipFormattedUri getRemoteSipUri() {
		SipUri sipUri = new SipUri(getNumber(), null, getDisplayName(), null);
		sipUri.setExternal(isPay());

		return new SipFormattedUri(sipUri, isPay());
	}

	/**
	 * Type 4 is a group chat; the cursor constructor then names a new thread "".
	 */
	public boolean isGroupChatType() {
		return this.type == 4;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must stay the same as in the Parcel constructor; booleans are written as
	 * single bytes and the map as a count followed by key and value pairs.
	 */
	@Override
	public void writeToParcel(Parcel p, int i) {
		p.writeLong(id);
		p.writeInt(sourceId);
		p.writeString(confId);
		p.writeString(number);
		p.writeString(displayName);
		p.writeString(gcFrom);
		p.writeLong(timestamp);
		p.writeLong(timestampDate);
		p.writeLong(modifyTimestamp);
		p.writeLong(processTimestamp);
		p.writeInt(direction);
		p.writeInt(state);
		p.writeInt(dirty);
		p.writeByte((byte) (pay ? 1 : 0));
		p.writeByte((byte) (sync ? 1 : 0));
		p.writeInt(isNew);
		p.writeInt(isStar);
		p.writeInt(isDeleted);
		p.writeString(error);
		p.writeInt(flags);
		p.writeInt(type);
		p.writeInt(subType);
		// The count comes first so the reader knows how many pairs follow.
		p.writeInt(data.size());
		for (Map.Entry<String, String> entry : data.entrySet()) {
			p.writeString(entry.getKey());
			p.writeString(entry.getValue());
		}
		p.writeLong(size);
		p.writeLong(transferredBytes);
		p.writeParcelable(thread, i);
		p.writeString(confIdReplay);
		p.writeParcelable(eventDataReplay, i);
	}

}
