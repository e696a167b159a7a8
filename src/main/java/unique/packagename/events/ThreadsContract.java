/*
 * Defines the column names, cursor positions, MIME types, content URIs and projections for two
 * tables under the events provider authority: a threads table and a thread_params table whose rows
 * belong to a thread through thread_id. Sub-interfaces reuse the generic data columns under typed
 * aliases, so a group chat thread keeps its owner in th_data1 and a member row keeps its login in
 * th_pa_data1. The *_CURSOR_INDEX constants only hold for a cursor produced with the matching
 * PROJECTION array, whose order they mirror. The joined group chat projection returns a thread's
 * columns together with its member rows.
 */
package unique.packagename.events;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ThreadsContract {
    public interface DataColumns extends BaseColumns {
        public static final String TABLE_NAME = "threads";

        /**
         * Qualified with the table name because thread_params also has an _id column, so
         * "threads._id" stays unambiguous when the two tables are joined.
         */
        public static final String ID = TABLE_NAME + "." + BaseColumns._ID;
        public static final String NUMBER = "th_number";
        public static final String TYPE = "th_type";
        public static final String NAME = "th_name";
        public static final String ARCHIVE = "th_archive";
        public static final String SYNC = "th_sync";
        public static final String ISSYNCFINISHED = "th_sync_finished";
        public static final String LASTMODIFYDATE = "th_last_modify_date";


        /**
         * Generic payload columns whose meaning depends on the thread kind, as given by the
         * aliases in the sub-interfaces below.
         */
        public static final String DATA1 = "th_data1";
        public static final String DATA2 = "th_data2";
        public static final String DATA3 = "th_data3";
        public static final String DATA4 = "th_data4";
        public static final String DATA5 = "th_data5";
        public static final String DATA6 = "th_data6";

        /**
         * Positions of each column in PROJECTION; reordering PROJECTION without updating these
         * makes cursor reads return the wrong columns.
         */
        public static final int ID_CURSOR_INDEX = 0;
        public static final int NUMBER_CURSOR_INDEX = 1;
        public static final int TYPE_CURSOR_INDEX = 2;
        public static final int NAME_CURSOR_INDEX = 3;
        public static final int ARCHIVE_CURSOR_INDEX = 4;
        public static final int SYNC_CURSOR_INDEX = 5;
        public static final int SYNC_FINISHED_CURSOR_INDEX = 6;
        public static final int LAST_MODIFY_DATE_CURSOR_INDEX = 7;
        public static final int DATA1_CURSOR_INDEX = 8;
        public static final int DATA2_CURSOR_INDEX = 9;
        public static final int DATA3_CURSOR_INDEX = 10;
        public static final int DATA4_CURSOR_INDEX = 11;
        public static final int DATA5_CURSOR_INDEX = 12;
        public static final int DATA6_CURSOR_INDEX = 13;

        /**
         * Two placeholders, so the selection args must give the number first and the type second.
         */
        public static final String SELECTION_THREADS = NUMBER + "=?" + " AND "
                + TYPE + "=?";

        /**
         * CURSOR_ITEM_BASE_TYPE is "vnd.android.cursor.item", so this yields
         * "vnd.android.cursor.item/threads"; the dir type below is built the same way.
         */
        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/" + TABLE_NAME;
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/" + TABLE_NAME;

        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                EventsContract.AUTHORITY_URI, TABLE_NAME);

        /**
         * Order must stay in step with the *_CURSOR_INDEX constants above.
         */
        public static final String[] PROJECTION = {ID, NUMBER , TYPE, NAME, ARCHIVE, SYNC, ISSYNCFINISHED, LASTMODIFYDATE, DATA1, DATA2, DATA3, DATA4, DATA5, DATA6};
    }

    public interface Message extends DataColumns {
        /**
         * Message threads reuse th_data1 to hold the contact lookup key.
         */
        public static final String CONTACT_LOOKUPKEY = DATA1;
    }

    public interface GroupChatThread extends DataColumns {
        /**
         * Appended to the threads URI, giving a separate group chat path beneath it.
         */
        public static final String TYPE_NAME = "group_chat";

        /**
         * Each group chat attribute is an alias for one of th_data1 to th_data6, so reads and
         * writes go through the generic columns.
         */
        public static final String OWNER = DATA1;

        public static final String TIMESTAMP = DATA2;
        public static final String PHOTO_TIMESTAMP = DATA3;
        public static final String PHOTO_EXIST = DATA4;
        public static final String VIDEO_TIMESTAMP = DATA5;
        public static final String VIDEO_FILE_ID = DATA6;

        public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI, TYPE_NAME);

        /**
         * The first 14 entries follow the threads PROJECTION order, so indexes 0 to 13 still
         * apply. Member columns follow: member ID at 14, thread id at 15 and so on up to member
         * data6 at 22. Both ID entries are table-qualified, so the two _id columns do not clash.
         */
        public static final String[] PROJECTION_JOINED_WITH_MEMBER = new String[]{
                DataColumns.ID,
                DataColumns.NUMBER,
                DataColumns.TYPE,
                DataColumns.NAME,
                DataColumns.ARCHIVE,
                DataColumns.SYNC,
                DataColumns.ISSYNCFINISHED,
                DataColumns.LASTMODIFYDATE,
                GroupChatThread.OWNER,
                GroupChatThread.TIMESTAMP,
                GroupChatThread.PHOTO_TIMESTAMP,
                GroupChatThread.PHOTO_EXIST,
                GroupChatThread.VIDEO_TIMESTAMP,
                GroupChatThread.VIDEO_FILE_ID,
                GroupChatMember.ID,
                GroupChatMember.THREAD_ID,
                GroupChatMember.MIME_TYPE,
                GroupChatMember.LOGIN,
                GroupChatMember.DISPLAY_NAME,
                GroupChatMember.TIMESTAMP,
                GroupChatMember.STATUS,
                GroupChatMember.IS_ADMIN,
                GroupChatMember.DATA6
        };
    }

    public interface ThreadsParamsColumns extends BaseColumns {
        public static final String TABLE_NAME = "thread_params";

        /**
         * Qualified like the threads ID so it stays unambiguous in the join.
         */
        public static final String ID = TABLE_NAME + "." + BaseColumns._ID;
        public static final String THREAD_ID = "thread_id";
        public static final String MIME_TYPE = "mime_type";

        /**
         * The th_pa_ prefix keeps these names apart from the threads table's th_data columns, so a
         * joined cursor has no duplicate names.
         */
        public static final String DATA1 = "th_pa_data1";
        public static final String DATA2 = "th_pa_data2";
        public static final String DATA3 = "th_pa_data3";
        public static final String DATA4 = "th_pa_data4";
        public static final String DATA5 = "th_pa_data5";
        public static final String DATA6 = "th_pa_data6";

        /**
         * Positions matching the PROJECTION below, which lists the columns in the same order.
         */
        public static final int ID_CURSOR_INDEX = 0;
        public static final int THREAD_ID_CURSOR_INDEX = 1;
        public static final int MIME_TYPE_CURSOR_INDEX = 2;
        public static final int DATA1_CURSOR_INDEX = 3;
        public static final int DATA2_CURSOR_INDEX = 4;
        public static final int DATA3_CURSOR_INDEX = 5;
        public static final int DATA4_CURSOR_INDEX = 6;
        public static final int DATA5_CURSOR_INDEX = 7;
        public static final int DATA6_CURSOR_INDEX = 8;

        public static final String CONTENT_ITEM_TYPE_NAME = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/" + TABLE_NAME;
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/" + TABLE_NAME;

        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                EventsContract.AUTHORITY_URI, TABLE_NAME);

        public static final String[] PROJECTION = new String[]{
                ID,
                THREAD_ID,
                MIME_TYPE,
                DATA1,
                DATA2,
                DATA3,
                DATA4,
                DATA5,
                DATA6
        };
    }

    public interface GroupChatMember extends ThreadsParamsColumns {
        public static final int CONTENT_MIME_TYPE = 1;

        /**
         * Member fields are aliases for th_pa_data1 to th_pa_data5; data6 has no alias and appears
         * directly in the joined projection.
         */
        public static final String LOGIN = DATA1;
        public static final String DISPLAY_NAME = DATA2;
        public static final String TIMESTAMP = DATA3;
        public static final String STATUS = DATA4;
        public static final String IS_ADMIN = DATA5;
    }
}
