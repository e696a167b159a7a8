package unique.packagename.events;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Interface for the Events table of the local storage.
 */
public interface EventsContract {
    /**
     * The base authority.
     */
    public static final String AUTHORITY = "com.dalromex.whizxpress.db.provider";

    /**
     * The database name.
     */
    public static final String DATABASE_NAME = "com.dalromex.whizxpress";

    /**
     * The database version.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Authority content URI
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The base content type.
     */
    public static final String BASE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/";

    /**
     * The base content item type.
     */
    public static final String BASE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/";

    /**
     * Command constants.
     */
    public interface Commands {

        /**
         * Negative, so it cannot collide with the positive CONTENT_ITEM_TYPE values (1 to 4)
         * defined by the types below.
         */
        public static final int SIPLINK_CONTENT_ITEM_TYPE = -1;
    }

    /**
     * Columns of the events table.
     */
    public interface DataColumns extends BaseColumns {

        /**
         * The qualified ID column of the events table.
         */
        public static final String ID = "events._id";
        /**
         * Every *_CURSOR_INDEX constant is the position of its column in PROJECTION. Reordering or
         * inserting a PROJECTION entry shifts every later index, so the two must change together.
         */
        public static final int ID_CURSOR_INDEX = 0;

        /**
         * The source ID associated with the message
         */
        public static final String SOURCE_ID = "source_id";

        /**
         * The projection index for source ID. It must be synchronized with
         * PROJECTION.
         */
        public static final int SOURCE_ID_CURSOR_INDEX = 1;

        /**
         * The conference ID of the entry.
         */
        public static final String CONF_ID = "conf_id";

        /**
         * The projection index for conf ID. It must be synchronized with
         * PROJECTION.
         */
        public static final int CONF_ID_CURSOR_INDEX = 2;

        /**
         * The number the entry belongs to.
         */
        public static final String NUMBER = "number";

        /**
         * The projection index for number to chat. it must be synchronized with
         * PROJECTION
         */
        public static final int NUMBER_CURSOR_INDEX = 3;

        /**
         * The display name of the user.
         */
        public static final String DISPLAY_NAME = "display_name";

        /**
         * The projection index for display name. It must be synchronized with
         * PROJECTION.
         */
        public static final int DISPLAY_NAME_CURSOR_INDEX = 4;

        /**
         * The group chat sender.
         */
        public static final String GC_FROM = "gc_from";

        /**
         * The projection index for gc from. It must be synchronized with
         * PROJECTION.
         */
        public static final int GC_FROM_CURSOR_INDEX = 5;

        /**
         * The type of the entry.
         */
        public static final String TYPE = "type";
        /**
         * Position 6 in PROJECTION. In JOINED_PROJECTION_AND_GROUPED_BY_TYPE the same position
         * holds TYPE_GROUPED, so this index reads the grouped value there.
         */
        public static final int TYPE_CURSOR_INDEX = 6;

        /**
         * Events can have different subTypes (e.g. for "image" type, subtype
         * could mean image size)
         */
        public static final String SUBTYPE = "subtype";

        /**
         * The projection index for subtype . It must be synchronized with
         * PROJECTION.
         */
        public static final int SUBTYPE_CURSOR_INDEX = 7;

        /**
         * The subtype to ignore for fields that are not specified.
         */
        public static final int CONTENT_ITEM_SUBTYPE_TO_IGNORE = -1;

        /**
         * These columns save the different timestamps of an entry.
         */
        public static final String DATE = "date";
        /**
         * DATE sits at 9, not 8, because PROJECTION lists TIMESTAMP before DATE. The indices
         * follow the array order, not the order of declaration in this interface.
         */
        public static final int DATE_CURSOR_INDEX = 9;
        public static final String MODIFY_TIMESTAMP = "mod_timestamp";
        /**
         * Index 10 follows DATE in PROJECTION; keep it in step with the array.
         */
        public static final int MODIFY_TIMESTAMP_CURSOR_INDEX = 10;
        public static final String PROCESS_TIMESTAMP = "process_timestamp";
        /**
         * Index 11 follows MODIFY_TIMESTAMP in PROJECTION.
         */
        public static final int PROCESS_TIMESTAMP_CURSOR_INDEX = 11;

        /**
         * The timestamp of the entry.
         */
        public static final String TIMESTAMP = "timestamp";
        /**
         * Declared after DATE but placed before it in PROJECTION, hence index 8.
         */
        public static final int TIMESTAMP_CURSOR_INDEX = 8;

        /**
         * The direction of the message. It will be defined depending on
         * following constants:
         * <p>
         * <code>Direction.INCOMING</code>
         * <p>
         * OR
         * <p>
         * <code>
         * Direction.OUTGOING</code>
         * <p>
         */
        public static final String DIRECTION = "direction";
        /**
         * Holds Direction.OUTGOING (0) or Direction.INCOMING (1) for generic entries. Call entries
         * may also use Call.Direction, which adds MISSED (2) and FAILED (3).
         */
        public static final int DIRECTION_CURSOR_INDEX = 12;

        /**
         * The state and the pay status of the entry.
         */
        public static final String STATE = "state";
        /**
         * The meaning of the stored value depends on the direction. Messages use
         * Message.OutgoingStatus or Message.IncomingStatus, whose values overlap (both start at
         * 0).
         */
        public static final int STATE_CURSOR_INDEX = 13;
        public static final String PAY = "pay";
        /**
         * Index 14 follows STATE in PROJECTION.
         */
        public static final int PAY_CURSOR_INDEX = 14;

        /**
         * The sync flag of the entry.
         */
        public static final String SYNC = "sync";
        /**
         * Index 15 in all three projections; the columns up to DATA7 share positions across them.
         */
        public static final int SYNC_CURSOR_INDEX = 15;

        /**
         * The dirty flag of the entry.
         */
        public static final String DIRTY = "dirty";
        /**
         * Index 16; keep it equal to the position in PROJECTION.
         */
        public static final int DIRTY_CURSOR_INDEX = 16;

        /**
         * The priority of an entry in events table.
         */
        public static final String PRIORITY = "priority";
        /**
         * Index 17; keep it equal to the position in PROJECTION.
         */
        public static final int PRIORITY_CURSOR_INDEX = 17;

        /**
         * Marks a newly arrived entry. Summed up per thread in the aggregate
         * projection.
         */
        public static final String NEW = "new";
        /**
         * In AGGREGATE_PROJECTION this position holds "sum(new)", so for aggregate cursors the
         * same index yields the per-group total rather than a single flag.
         */
        public static final int NEW_CURSOR_INDEX = 18;

        /**
         * Marks a bookmarked entry.
         */
        public static final String STAR = "star";
        /**
         * Index 19; keep it equal to the position in PROJECTION.
         */
        public static final int STAR_CURSOR_INDEX = 19;
        /**
         * The deleted status of an entry.
         */
        public static final String DELETED = "deleted";
        /**
         * Index 20; keep it equal to the position in PROJECTION.
         */
        public static final int DELETED_CURSOR_INDEX = 20;

        /**
         * The archived status of an entry.
         */
        public static final String ARCHIVED = "archived";
        /**
         * Index 21; keep it equal to the position in PROJECTION.
         */
        public static final int ARCHIVED_CURSOR_INDEX = 21;

        /**
         * The error of the entry.
         */
        public static final String ERROR = "error";
        /**
         * Index 22; keep it equal to the position in PROJECTION.
         */
        public static final int ERROR_CURSOR_INDEX = 22;
        
        /**
         * The flags column is used to save several flags for an entry of the events table.
         * These flags can individually be combined to the column's value with bitwise |
         * operation.
         */
        public static final String FLAGS = "flags";
        /**
         * Index 23. The value is a bit set, so test it with (flags & Flags.X) != 0 rather than
         * equality; other bits may be set alongside.
         */
        public static final int FLAGS_CURSOR_INDEX = 23;
        
        /**
         * Flags for the values of the flags column
         */
        public interface Flags
        {
            /**
             * Bit value of FLAG_OPEN_STORAGE.
             */
            public final int FLAG_OPEN_STORAGE = 1 << 0;
        }
        
        /**
         * The size of a received files in bytes
         */
        public static final String SIZE = "size";
        /**
         * In AGGREGATE_PROJECTION this position is "sum(size) as size", a total over the group,
         * still readable under the name "size".
         */
        public static final int SIZE_CURSOR_INDEX = 24;
        
        /**
         * The transferred bytes of a file (transferred till now)
         */
        public static final String TRANSFERRED_BYTES = "transferredBytes";
        /**
         * As with SIZE, aggregate cursors return the group sum here under the same column name.
         */
        public static final int TRANSFERRED_BYTES_CURSOR_INDEX = 25;
        
        
        /**
         * The reply data of the entry.
         */
        public static final String DATA_REPLAY = "data_replay";
        /**
         * Index 26 comes directly before the generic DATA1..DATA7 block.
         */
        public static final int DATA_REPLAY_CURSOR_INDEX = 26;

        /**
         * Generic columns whose meaning depends on the type of the entry.
         */
        public static final String DATA1 = "data1";
        /**
         * Indices 27 to 33 match the tail of PROJECTION. Type-specific aliases below (e.g.
         * CALL_DURATION = data1) reuse these same indices.
         */
        public static final int DATA1_CURSOR_INDEX = 27;
        public static final String DATA2 = "data2";
        public static final int DATA2_CURSOR_INDEX = 28;
        public static final String DATA3 = "data3";
        public static final int DATA3_CURSOR_INDEX = 29;
        public static final String DATA4 = "data4";
        public static final int DATA4_CURSOR_INDEX = 30;
        public static final String DATA5 = "data5";
        public static final int DATA5_CURSOR_INDEX = 31;
        public static final String DATA6 = "data6";
        public static final int DATA6_CURSOR_INDEX = 32;
        public static final String DATA7 = "data7";
        public static final int DATA7_CURSOR_INDEX = 33;

        /**
         * The type column expression with call entries grouped with message entries
         */
        public static final String TYPE_GROUPED = "CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END";

        /**
         * The name of the "Events" table.
         */
        public static final String TABLE_NAME = "events";
        /**
         * Name of the joined events/threads source served by CONTENT_JOIN_URI.
         */
        public static final String JOINED_TABLE = "events_thread";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                EventsContract.AUTHORITY_URI, "events");
        /**
         * Selects the events_thread join; queries against it may use the th_* columns in
         * JOINED_PROJECTION.
         */
        public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(
                EventsContract.AUTHORITY_URI, "events_thread");

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_GROUP_BY_DATE_URI = Uri
                .withAppendedPath(CONTENT_URI, "events_group_by_date");
        public static final Uri CONTENT_GROUP_BY_NAME_URI = Uri
                .withAppendedPath(CONTENT_URI, "events_group_by_name");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * messages.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/events";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * message.
         */
        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/events";

        /**
         * Direction of an entry
         */
        public interface Direction {

            /**
             * An entry sent by the local user.
             */
            public static final int OUTGOING = 0;

            /**
             * An entry received from another user.
             */
            public static final int INCOMING = 1;

        }

        // Message projection
        public static final String[] PROJECTION = { ID, SOURCE_ID, CONF_ID, NUMBER,
                DISPLAY_NAME, GC_FROM, TYPE, SUBTYPE, TIMESTAMP, DATE,
                MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE,
                PAY, SYNC, DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES,
                DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7 };

        /**
         * First 34 entries line up with PROJECTION, so the *_CURSOR_INDEX constants still apply.
         * The thread columns and "count(*) as count" follow from index 34 on.
         */
        public static final String[] AGGREGATE_PROJECTION = { ID, SOURCE_ID,
                CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM, TYPE, SUBTYPE,
                TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE,
                PAY, SYNC, DIRTY, PRIORITY, "sum(" + NEW + ")", STAR, DELETED, ARCHIVED, ERROR, FLAGS,
                "sum(" + SIZE + ") as " + SIZE,
                "sum(" + TRANSFERRED_BYTES + ") as " + TRANSFERRED_BYTES,
                DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7,
                "threads._id as th_id", "th_number", "th_type",
                "th_name",
                "th_archive",
                "th_sync",
                "th_sync_finished",
                "th_last_modify_date",
                "th_data1",
                "th_data2",
                "th_data3",
                "th_data4",
                "th_data5",
                "th_data6",
                "count(*) as count" };

        // Joined call projection
        public static final String[] JOINED_PROJECTION = { ID, SOURCE_ID,
                CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM, TYPE, SUBTYPE,
                TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE,
                PAY, SYNC, DIRTY, PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE,
                TRANSFERRED_BYTES, DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id",
                "th_number", "th_type",
                "th_name",
                "th_archive",
                "th_sync",
                "th_sync_finished",
                "th_last_modify_date",
                "th_data1",
                "th_data2",
                "th_data3",
                "th_data4",
                "th_data5",
                "th_data6" };

        /**
         * Same layout as JOINED_PROJECTION except index 6, which is the TYPE_GROUPED expression
         * instead of the raw type column.
         */
        public static final String[] JOINED_PROJECTION_AND_GROUPED_BY_TYPE = { ID, SOURCE_ID,
                CONF_ID, NUMBER, DISPLAY_NAME, GC_FROM, TYPE_GROUPED, SUBTYPE,
                TIMESTAMP, DATE, MODIFY_TIMESTAMP, PROCESS_TIMESTAMP, DIRECTION, STATE, PAY,
                SYNC, DIRTY,
                PRIORITY, NEW, STAR, DELETED, ARCHIVED, ERROR, FLAGS, SIZE, TRANSFERRED_BYTES,
                DATA_REPLAY, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6, DATA7, "threads._id",
                "th_number", "th_type",
                "th_name",
                "th_archive",
                "th_sync",
                "th_sync_finished",
                "th_last_modify_date",
                "th_data1",
                "th_data2",
                "th_data3",
                "th_data4",
                "th_data5",
                "th_data6" };
    }

    /**
     * The calls type. Call table columns are defined above.
     */
    public interface Call extends DataColumns {

        /**
         * The directions of calls.
         */
        public interface Direction {

            /**
             * Matches DataColumns.Direction.OUTGOING, so call rows share the generic direction
             * values.
             */
            public static final int OUTGOING = 0;

            /**
             * Matches DataColumns.Direction.INCOMING.
             */
            public static final int INCOMING = 1;

            /**
             * Call-only value; code that knows only DataColumns.Direction will not recognise it.
             */
            public static final int MISSED = 2;

            /**
             * Call-only value, alongside MISSED.
             */
            public static final int FAILED = 3;
        }

        /**
         * The name of the "Calls" type.
         */
        public static final String TYPE_NAME = "calls";

        /**
         * The type for the calls db requests
         */
        public static final int CONTENT_ITEM_TYPE = 1;

        /**
         * The duration of the call.
         */
        public static final String CALL_DURATION = "data1";
        /**
         * Same index as DATA1_CURSOR_INDEX, since the duration is stored in data1.
         */
        public static final int CALL_DURATION_CURSOR_INDEX = 27;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, "calls");

        /**
         * The pseudo URI for calls with voicemails.
         */
        public static final Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri
                .withAppendedPath(DataColumns.CONTENT_URI, "callWithVoicemails");

        /**
         * URI to get last called number
         */
        public static final Uri CONTENT_LAST_CALLED_NUMBER_URI = Uri
                .withAppendedPath(DataColumns.CONTENT_URI, "lastCalledNumber");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of calls.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/calls";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * call.
         */
        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/calls";

    }

    /**
     * The voicemail type. Voicemail columns are defined above.
     */
    public interface VoiceMail extends DataColumns {

        /**
         * The state of a new voicemail.
         */
        public static final int STATUS_NEW = 0;

        /**
         * The state of a sent voicemail.
         */
        public static final int STATUS_SENT = 1;

        /**
         * The name of the "Voicemails" type.
         */
        public static final String TYPE_NAME = "voicemails";

        /**
         * The type for the voicemails db requests
         */
        public static final int CONTENT_ITEM_TYPE = 2;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * voicemails.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/voicemails";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * voicemail.
         */
        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/voicemails";

        /**
         * The duration of the voicemail.
         */
        public static final String CALL_DURATION = "data1";
        /**
         * Alias of DATA1_CURSOR_INDEX; the voicemail duration lives in data1.
         */
        public static final int CALL_DURATION_CURSOR_INDEX = 27;

        /**
         * The server id of the voicemail.
         */
        public static final String VOICEMAIL_ID = "data2";
        /**
         * Alias of DATA2_CURSOR_INDEX; the server id lives in data2.
         */
        public static final int VOICEMAIL_ID_CURSOR_INDEX = 28;
        
    }

    /**
     * The message type. Message columns are defined above.
     */
    public interface Message extends DataColumns {

        /**
         * The type of contents of a {@link #CONTENT_URI} sub-directory of a
         * single message.
         */
        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/messages";

        /**
         * The type of contents of a {@link #CONTENT_URI} directory.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/messages";

        /**
         * The content type for messages.
         */
        public static final int CONTENT_ITEM_TYPE = 3;

        /**
         * The name of the "Message" table. Is also used as message "type".
         */
        public static final String TYPE_NAME = "messages";

        /**
         * The subType for the messages db requests.
         */
        public static final int CONTENT_ITEM_SUBTYPE = 0;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The body of a text item is stored in this column.
         */
        public static final String MESSAGE_BODY = "data1";

        /**
         * The states of outgoing messages
         */
        public interface OutgoingStatus {

            /**
             * For a new, not confirmed, not sent message.
             */
            public static final int NEW = 0;
            /**
             * Sent to the server.
             */
            public static final int SENT = 1;

            /**
             * Follows SENT (1), so values from NEW to DISPLAYED increase in the order they are
             * expected to occur.
             */
            public static final int DELIVERED = 2;

            public static final int DISPLAYED = 3;
            
            /**
             * Negative values (FORWARD, BLOCKED) lie outside the 0..3 progression; comparisons
             * like state >= SENT exclude them.
             */
            public static final int FORWARD = -1;
            /**
             * Blocked Events are only save when they were send to a user that is 
             * blacklisted by the recipient
             */
            public static final int BLOCKED = -2;
        }
        
        /**
         * The states of incoming messages. They share the STATE column with OutgoingStatus and
         * have overlapping numbers, so DIRECTION must be checked before interpreting STATE.
         */
        public interface IncomingStatus {

            /**
             * A new, not yet confirmed message.
             */
            public static final int NEW = 0;
            
            /**
             * The message has been confirmed.
             */
            public static final int CONFIRMED = 1;
            
            /**
             * The message has been read.
             */
            public static final int READ = 2;
            
        }

    }

    /**
     * The location type. Location columns are defined above.
     */
    public interface Location extends DataColumns {

        /**
         * The name of the "Location" table.
         */
        public static final String TYPE_NAME = "location";

        /**
         * The subType for the location db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 1;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * the latitude of this location.
         */
        public static final String LATITIDE = "data2";

        /**
         * the longitude of this location.
         */
        public static final String LONGITUDE = "data1";

        /**
         * The text and the zoom level for the location.
         */
        public static final String TEXT = "data4";
        /**
         * The zoom level is kept in data3, between the longitude/latitude (data1/data2) and the
         * text (data4).
         */
        public static final String ZOOMLEVEL = "data3";

        /**
         * the place properties of a location.
         */
        public static final String PLACENAME = "data5";
        /**
         * data6 and data7 complete the place data begun with PLACENAME in data5.
         */
        public static final String PLACEURL = "data6";
        public static final String PLACEADRESS = "data7";

    }

    /**
     * The image type.
     */
    public interface Image extends DataColumns {

        /**
         * The name of the "Image" table.
         */
        public static final String TYPE_NAME = "image";

        /**
         * The subType for the image db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 2;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The temporary filename.
         */
        public static final String TEMPORARY_FILENAME = "data2";

        /**
         * The extension of the image.
         */
        public static final String EXTENSION = "data3";

        /**
         * bool, if the full content has been downloaded
         * data5 is CAPTION
         */
        public static final String HAS_DOWNLOAD_FULL_CONTENT = "data7";

        /**
         * The source id of the attachment.
         */
        public static final String ATT_SOURCE_ID = "data1";

        /**
         * The caption
         */
        public static final String CAPTION = "data5";

    }

    /**
     * The interface for the video content.
     */
    public interface Video extends Image {

        /**
         * The name of the "Video" table.
         */
        public static final String TYPE_NAME = "video";

        /**
         * The subType for the video db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 3;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * the duration of the video
         */
        public static final String DURATION = "data4";

    }

    /**
     * The interface for the audio content.
     */
    public interface Audio extends Image {

        /**
         * The name of the "Audio" table.
         */
        public static final String TYPE_NAME = "audio";

        /**
         * The subType for the audio db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 4;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * the duration of the audio
         */
        public static final String DURATION = "data4";

    }

    /**
     * The interface for the file content.
     */
    public interface File extends Image {

        /**
         * The name of the "File" table.
         */
        public static final String TYPE_NAME = "file";

        /**
         * The subType for the files db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 6;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The filename
         */
        public static final String FILENAME = "data5";

        /**
         * The temporary file URI.
         */
        public static final String TEMPORARY_URI = "data4";

        /**
         * The content type
         */
        public static final String CONTENT_TYPE = "data6";

    }

    /**
     * The contact vCard type.
     */
    public interface ContactVCard extends DataColumns {

        /**
         * The name of the "contact_vcard" table.
         */
        public static final String TYPE_NAME = "contact_vcard";

        /**
         * The subType for the vcard db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 5;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The vCard.
         */
        public static final String VCARD = "data1";

        /**
         * the display name and the login of the contact.
         */
        public static final String CONTACT_NAME = "data2";

        /**
         * The login sits in data3, next to the display name in data2.
         */
        public static final String CONTACT_LOGIN = "data3";

        /**
         * the photo id and the temporary photo id of the contact.
         */
        public static final String PHOTO_ID = "data4";

        /**
         * The temporary photo id uses data5, directly after PHOTO_ID in data4.
         */
        public static final String PHOTO_TEMP_ID = "data5";

    }

    /**
     * The interface for the link content.
     */
    public interface Link extends DataColumns {

        /**
         * The name of the "Link" table.
         */
        public static final String TYPE_NAME = "link";

        /**
         * The subType for the link db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 7;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);
        /**
         * The text of the message containing the link
         */
        public static final String MESSAGE_BODY = "data1";

        /**
         * The url of the link
         */
        public static final String MESSAGE_LINK = "data2";

        /**
         * The headline of the linked document.
         */
        public static final String HEADLINE = "data3";

        /**
         * The description of a link will be saved for fast access
         */
        public static final String DESCRIPTION = "data4";

        /**
         * The icon link will be saved for fast access
         */
        public static final String ICON_LINK = "data5";
    }

    /**
     * The interface for the stickers content.
     */
    public interface Stickers extends DataColumns {

        /**
         * The name of the "Stickers" table.
         */
        public static final String TYPE_NAME = "stickers";

        /**
         * The subType for the stickers db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 8;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);
        /**
         * The sticker of the message
         */
        public static final String MESSAGE_BODY = "data1";
        
    }
        
    /**
     * Group chat messages. They inherit the Message columns and status values, but use their own
     * CONTENT_ITEM_TYPE (4) and TYPE_NAME. CONTENT_ITEM_SUBTYPE is 0, the same as Message.
     */
    public interface GroupChat extends Message {

        /**
         * The name of the "GroupChat" table.
         */
        public static final String TYPE_NAME = "groupchat";

        /**
         * The subType for the group chat db requests
         */
        public static final int CONTENT_ITEM_SUBTYPE = 0;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * Path segment for the group chat join with threads; compare DataColumns.JOINED_TABLE.
         */
        public static final String JOINED_TYPE_NAME = "groupchat_thread";
        
        public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(
                DataColumns.CONTENT_URI, JOINED_TYPE_NAME);

        /**
         * Same column as Message.MESSAGE_BODY (data1).
         */
        public static final String MESSAGE_BODY = "data1";
        
        /**
         * The chat id is stored in the NUMBER column, not in a data column.
         */
        public static final String CHAT_ID = "number";
        
        /**
         * Matches the '4' branch of TYPE_GROUPED, which keeps group chat entries apart from the
         * grouped calls/messages.
         */
        public static final int CONTENT_ITEM_TYPE = 4;
        
    }
    
    /**
     * The interface for the group chat notifications.
     */
    public interface GroupChatNotification extends GroupChat {
      
        /**
         * The name of the "gcnotification" table.
         */
        public static final String TYPE_NAME = "gcnotification";

        /**
         * The subtypes of group chat notifications
         */
        public static enum SubType {
            
            /**
             * Numeric codes are fixed at 41..53 and are what the SUBTYPE column stores. Changing a
             * code breaks existing rows; codes must stay unique because they key intToSubtype.
             */
            NEW_GROUP(41),      // Group CREATION
            LEAVE_GROUP(42),    // a member left the group
            DEL_MEMBER(43),     // A member has been kicked from Group
            SUBJECT_CHANGE(44), // someone changed the group name
            PHOTO_CHANGE(45),    // someone changed the group avatar picture
            ADD_MEMBER(46),      // invite others in existing group
            DEL_GROUP(47),       // group has been deleted
            JOIN_GROUP(48),      // a member joined the group
            ADD_ADMINS(49),      // someone has been made admin
            DEL_ADMINS(50),      // someone has been removed from being admin
            /**
             * Local user was removed. GroupChatUtils renders it with the sender's name regardless
             * of direction.
             */
            DEL_YOU(51),
            VIDEO_CHANGE(52),    // someone changed the group video
            /**
             * GroupChatUtils returns an empty string for this subtype.
             */
            FAKE(53);            // Not to show the notification at all
            
            /**
             * The numeric subtype value stored in the database for this constant.
             */
            private int subtype;
            
            /**
             * Each constant registers itself in intToSubtype as it is created. With a duplicate
             * code, the later constant replaces the earlier one in the map.
             */
            private SubType(int subtype) {
                this.subtype = subtype;
                intToSubtype.put(Integer.valueOf(subtype), SubType.this);
            }
          
            /**
             * Returns the value to write into the SUBTYPE column.
             */
            public final int getSubtype() {
                return subtype;
            }
            
            /**
             * Reverse lookup from a stored SUBTYPE. Returns null for any code outside the
             * registered 41..53, including null input and CONTENT_ITEM_SUBTYPE_TO_IGNORE (-1).
             */
            public static SubType fromSubtype(Integer subtype) {
                return intToSubtype.get(subtype);
            }
        }
        
        /**
         * Filled by the SubType constructor; read only through SubType.fromSubtype.
         */
        public static final HashMap<Integer, SubType> intToSubtype = new HashMap<Integer, SubType>();
        
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,
                TYPE_NAME);
        /**
         * The member list in json format.
         */
        public static final String MEMBER_LIST_JSON = "data1";
        
        /**
         * The timestamps of photo and video changes. Empty when the photo or
         * video has been deleted.
         */
        public static final String PHOTO_CHANGE_TIMESTAMP = "data1";
        
        /**
         * The photo, video and member-login fields all alias data1. The subtype decides which
         * meaning a row's data1 carries.
         */
        public static final String VIDEO_CHANGE_TIMESTAMP = "data1";

        /**
         * the display name and the login of a member.
         */
        public static final String MEMBER_DISPLAY_NAME = "data2";
        
        /**
         * data1 also holds MEMBER_LIST_JSON for ADD_MEMBER; only one of these applies per row.
         */
        public static final String MEMBER_LOGIN = "data1";

        /**
         * The old subject for the group.
         */
        public static final String OLD_SUBJECT = "data1";
        
        /**
         * The new subject of the group
         */
        public static final String NEW_SUBJECT = "data2";
        
    }
    
}
