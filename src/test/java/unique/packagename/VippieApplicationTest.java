package unique.packagename;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The screen state receiver: the app counts as in the foreground only while the screen is on. The
 * app's database, which the start opens and upgrades.
 */
@RunWith(RobolectricTestRunner.class)
public class VippieApplicationTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * Robolectric ends each test's application with onTerminate, which shuts the app's executor
     * down; a new process would have a new one.
     */
    @Before
    public void setUp() throws Exception {
        Field executor = VippieApplication.class.getDeclaredField("sExecutor");
        executor.setAccessible(true);
        if (((ExecutorService) executor.get(null)).isShutdown()) {
            executor.set(null, Executors.newSingleThreadExecutor());
        }
    }

    @Test
    public void screenOffTakesTheAppToTheBackground() throws Exception {
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(VippieApplication.isApplicationInForeground());

        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitForeground(false);
        assertFalse(VippieApplication.isApplicationOnScreen());

        // unlocked: the screen is on again, and the resumed screen brings the app back
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        MainLooperWait.until("app on screen", VippieApplication::isApplicationOnScreen);
        VippieApplication.setApplicationForeground(true, "test");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(VippieApplication.isApplicationInForeground());
    }

    /** A database left by version 12 of the app keeps its rows and gains the later tables. */
    @Test
    public void databaseOfAnOlderVersionIsUpgradedKeepingItsRows() {
        VippieDatabase.release();
        mContext.deleteDatabase("data");
        SQLiteDatabase old = mContext.openOrCreateDatabase("data", 0, null);
        old.execSQL(VippieDatabase.DATABASE_CREATE_NUMBERS_TABLE);
        old.execSQL(VippieDatabase.DATABASE_CREATE_AVATART_TABLE);
        old.execSQL("INSERT INTO " + VippieDatabase.TABLE_VIPPIE_AVATARS + " (vippie_login, avatar_last_change) VALUES (?, ?)",
                new Object[]{"ada", "1"});
        old.setVersion(12);
        old.close();

        VippieDatabase.open(mContext);
        SQLiteDatabase db = VippieDatabase.getDatabase();
        assertEquals(29, db.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, VippieDatabase.TABLE_VIPPIE_AVATARS));
        ContentValues member = new ContentValues();
        member.put(VippieDatabase.KEY_MEMBER_CHAT_ID, 1);
        member.put(VippieDatabase.KEY_MEMBER_ADMIN, 1);
        db.insertOrThrow(VippieDatabase.TABLE_GROUP_CHAT_MEMBERS, null, member);
        ContentValues policy = new ContentValues();
        policy.put(VippieDatabase.KEY_POLICIES_IDENTIFY, "ada");
        policy.put(VippieDatabase.KEY_POLICIES_GROUP_CHANNEL_ID, "g1");
        db.insertOrThrow(VippieDatabase.TABLE_POLICIES, null, policy);
    }

    /** An upgraded database may lack the tables that only a new install creates; clearing its data still empties the rest. */
    @Test
    public void dataOfAnUpgradedDatabaseWithoutTheNumbersTableIsCleared() {
        VippieDatabase.release();
        mContext.deleteDatabase("data");
        SQLiteDatabase old = mContext.openOrCreateDatabase("data", 0, null);
        old.setVersion(12);
        old.close();

        VippieDatabase.open(mContext);
        ContentValues policy = new ContentValues();
        policy.put(VippieDatabase.KEY_POLICIES_IDENTIFY, "ada");
        VippieDatabase.getDatabase().insertOrThrow(VippieDatabase.TABLE_POLICIES, null, policy);
        VippieDatabase.clearData();
        assertEquals(0, DatabaseUtils.queryNumEntries(VippieDatabase.getDatabase(), VippieDatabase.TABLE_POLICIES));
    }

    /** The receiver hands the change to the app's executor thread. */
    private static void awaitForeground(boolean foreground) throws Exception {
        MainLooperWait.until("foreground " + foreground, () -> VippieApplication.isApplicationInForeground() == foreground);
        assertTrue(VippieApplication.isApplicationInForeground() == foreground);
    }
}
