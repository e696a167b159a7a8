/*
 * Opens the app's SQLite database, creates the events, threads and thread_params tables with their
 * indexes on first use, and migrates older databases to version 4 by adding columns.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below
 * DATABASE_VERSION, so a fresh install never runs the ALTER statements. Its CREATE statements
 * already hold every column those statements add. clearAllData empties the three tables through
 * their content provider URIs rather than through this helper.
 */
package unique.packagename.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

public class DataProviderHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "DataProviderHelper";
	
	/**
	 * Raising this triggers onUpgrade on existing databases. A new column needs both a new step
	 * there and an entry in the matching CREATE statement, or new and upgraded databases end up
	 * with different schemas.
	 */
	private static final int DATABASE_VERSION = 4;
    /**
     * Upgrade statements. SQLite fills existing rows of an added column with its DEFAULT, so
     * archived starts at 0 and th_sync_finished at 1, while the other added columns start as NULL.
     */
    public static final String DATABASE_ALTER_EVENT_DATA_REPLAY = "ALTER TABLE events ADD COLUMN data_replay text ";

    public static final String DATABASE_ALTER_EVENT_DATA_FLAGS = "ALTER TABLE events ADD COLUMN flags integer ";

    public static final String DATABASE_ALTER_EVENT_DATA_ARCHIVED = "ALTER TABLE events ADD COLUMN archived integer DEFAULT 0 ";

    public static final String DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES = "ALTER TABLE events ADD COLUMN transferredBytes integer ";

    public static final String DATABASE_ALTER_EVENT_LAST_MODIFY_DATE_FLAGS = "ALTER TABLE threads ADD COLUMN th_last_modify_date text ";

    public static final String DATABASE_ALTER_EVENT_FINISHED_SYNC_FLAGS = "ALTER TABLE threads ADD COLUMN th_sync_finished integer DEFAULT 1 ";

    public static final String DATABASE_ALTER_THREADS_DATA3 = "ALTER TABLE threads ADD COLUMN th_data3 text ";
	public static final String DATABASE_ALTER_THREADS_DATA4 = "ALTER TABLE threads ADD COLUMN th_data4 text ";
	public static final String DATABASE_ALTER_THREADS_DATA5 = "ALTER TABLE threads ADD COLUMN th_data5 text ";
	public static final String DATABASE_ALTER_THREADS_DATA6 = "ALTER TABLE threads ADD COLUMN th_data6 text ";
	public static final String DATABASE_ALTER_THREADS_SYNC = "ALTER TABLE threads ADD COLUMN th_sync integer ";
	
	/**
	 * The full current events schema, used only by createTables; transferredBytes is the column
	 * the data usage screen sums.
	 */
	public static final String DATABASE_CREATE_EVENTS_TABLE = "CREATE TABLE events (_id integer primary key, source_id integer, conf_id text, number text not null, display_name text, gc_from text, type integer, subtype integer, timestamp integer, date integer, mod_timestamp integer, process_timestamp integer, direction integer, state integer, pay integer, sync integer, dirty integer, priority integer, new integer, star integer, deleted integer, archived integer DEFAULT 0, error text, flags integer, size integer, transferredBytes integer, data_replay text, data1 text,data2 text,data3 text,data4 text,data5 text,data6 text,data7 text);";
	
	public static final String DATABASE_CREATE_EVENTS_NUMBER_INDEX = "CREATE INDEX event_numer_idx ON events(number);";
	
	public static final String DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX = "CREATE INDEX event_source_idx ON events(source_id);";
	
	public static final String DATABASE_CREATE_EVENTS_CONF_ID_INDEX = "CREATE INDEX event_conf_idx ON events(conf_id);";
	public static final String DATABASE_CREATE_EVENTS_TYPE_INDEX = "CREATE INDEX event_type_idx ON events(type);";
	public static final String DATABASE_CREATE_EVENTS_SUBTYPE_INDEX = "CREATE INDEX event_subtype_idx ON events(subtype);";
	
	public static final String DATABASE_CREATE_EVENTS_DIRTY_INDEX = "CREATE INDEX event_dirty_idx ON events(dirty);";
	
	public static final String DATABASE_CREATE_THREADS_TABLE = "CREATE TABLE threads (_id integer primary key, th_number text not null, th_type integer, th_name text, th_archive integer, th_sync integer, th_sync_finished integer, th_last_modify_date text, th_data1 text,th_data2 text,th_data3 text,th_data4 text,th_data5 text,th_data6 text);";
	
	/**
	 * thread_params rows point at threads through thread_id; this statement also runs in the
	 * upgrade past version 2.
	 */
	public static final String DATABASE_CREATE_THREAD_PARAMS_TABLE = "CREATE TABLE thread_params (_id integer primary key, thread_id integer not null, mime_type integer not null, th_pa_data1 text, th_pa_data2 text, th_pa_data3 text,th_pa_data4 text,th_pa_data5 text,th_pa_data6 text,FOREIGN KEY(thread_id) REFERENCES threads(_id ));";
	
	public static final String DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX = "CREATE INDEX thread_number_type_idx ON threads(th_number,th_type);";
	

    /**
     * The second argument is the database file name; the null factory gives the default cursors.
     */
    public DataProviderHelper(Context context) 
    {
        super(context, "com.dalromex.whizxpress", null, DATABASE_VERSION);
    }
    
    
    @Override
    public synchronized void close() {
        super.close();
    }

    
	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		createTables(database);		
	}

	/**
	 * Steps are cumulative and checked in order, so one call can cross several versions. For
	 * example, from 2 to 4 the first block is skipped because 2 is not at most 1. The second runs
	 * since 2 <= 2 and 4 > 2, and the third runs since 2 <= 3 and 4 > 3.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
        Log.i(TAG, String.format("DataProviderHelper - onUpgrade: %d -> %d", oldVersion, newVersion));
        if (oldVersion<=1 && newVersion>1) {
        	// Each statement has its own try/catch. If one fails, for example on a column that
        	// already exists, it is logged, the rest still run, and the helper still records the
        	// new version.
        	try {
        		database.execSQL(DATABASE_ALTER_EVENT_DATA_REPLAY);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column replay", e);
        	}
        }
        
        if (oldVersion<=2 && newVersion>2) {
        	try {
        		database.execSQL(DATABASE_ALTER_EVENT_DATA_FLAGS);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column flags", e);
        	}
        	
        	try {
        		database.execSQL(DATABASE_ALTER_EVENT_DATA_ARCHIVED);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column ARCHIVED", e);
        	} 
        	
        	try {
        		database.execSQL(DATABASE_ALTER_EVENT_DATA_TRANSFERRED_BYTES);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column TRANSFERRED_BYTES", e);
        	}
        	
        	try {
        		database.execSQL(DATABASE_ALTER_THREADS_SYNC);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column TRANSFERRED_BYTES", e);
        	}    		
        
        	try {
        		database.execSQL(DATABASE_ALTER_THREADS_DATA3);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column DATA3", e);
        	}
        	
        	try {
        		database.execSQL(DATABASE_ALTER_THREADS_DATA4);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column DATA4", e);
        	}
        
        	try {
        		database.execSQL(DATABASE_ALTER_THREADS_DATA5);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column DATA5", e);
        	}
        	
        	try {
        		database.execSQL(DATABASE_ALTER_THREADS_DATA6);	
        	} catch (SQLException e) {
        		Log.e(TAG, "add column DATA6", e);
        	}
        	
        	try {
        		database.execSQL(DATABASE_CREATE_THREAD_PARAMS_TABLE);	
        	} catch (SQLException e) {
        		Log.e(TAG, "execute DATABASE_CREATE_THREAD_PARAMS_TABLE", e);
        	}
        	
        }
        
        if (oldVersion <= 3 && newVersion > 3) {
            try {
                database.execSQL(DATABASE_ALTER_EVENT_FINISHED_SYNC_FLAGS);
            } catch (SQLException e) {
                Log.e(TAG, "add column th_sync_finished", e);
            }

            try {
                database.execSQL(DATABASE_ALTER_EVENT_LAST_MODIFY_DATE_FLAGS);
            } catch (SQLException e) {
                Log.e(TAG, "add column th_last_modify_date", e);
            }
        }
	}
	
	/**
	 * Any failure here propagates out of onCreate, which SQLiteOpenHelper runs inside a
	 * transaction, so a half-built schema is not kept. Each index comes after its table, because
	 * CREATE INDEX needs the table to exist.
	 */
	private void createTables(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE_EVENTS_TABLE); 
		database.execSQL(DATABASE_CREATE_EVENTS_NUMBER_INDEX);
		database.execSQL(DATABASE_CREATE_EVENTS_SOURCE_ID_INDEX);
		database.execSQL(DATABASE_CREATE_EVENTS_CONF_ID_INDEX);
		database.execSQL(DATABASE_CREATE_EVENTS_TYPE_INDEX);
		database.execSQL(DATABASE_CREATE_EVENTS_SUBTYPE_INDEX);
		database.execSQL(DATABASE_CREATE_EVENTS_DIRTY_INDEX);
		
		database.execSQL(DATABASE_CREATE_THREADS_TABLE);
		database.execSQL(DATABASE_CREATE_THREAD_PARAMS_TABLE);
		database.execSQL(DATABASE_CREATE_THREADS_NUMBER_TYPE_INDEX);
	}
	
	  /**
	   * A null selection with null arguments asks each URI's provider for all rows. Events are
	   * deleted first, then threads, then thread params.
	   */
	  public static void clearAllData(Context ctx) 
	  {		    
		    ctx.getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, null,null);
		    ctx.getContentResolver().delete(ThreadsContract.DataColumns.CONTENT_URI, null,null);
		    ctx.getContentResolver().delete(ThreadsContract.ThreadsParamsColumns.CONTENT_URI, null,null);		    
	  }
}
