/*
 * Checks the codec settings screen and its storage. The screen lists the codecs of one type and
 * lets rows be reordered only by their drag handle. When destroyed, it writes the order and on/off
 * state into a preferences file named after the current settings profile. Codecs are enum
 * constants whose priority and enable flag are mutable shared state, so setUp resets them to
 * ordinal order, all enabled, before each test. The stored value for a codec is its priority,
 * negated when it is switched off.
 */
package unique.packagename.codec;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.widget.draglist.DragSortListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The codec order screen: dragging a codec by its handle, switching one off, and the order kept per profile. */
@RunWith(RobolectricTestRunner.class)
public class CodecActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The codecs are enum constants, shared by every test of this process.
        for (Codec codec : Codec.values()) {
            // Priorities start at 1, one above the ordinal.
            codec.setPriority(codec.ordinal() + 1);
            codec.setEnable(true);
        }
    }

    @Test
    public void draggedAndSwitchedOffCodecsAreStoredOnLeaving() {
        // The type extra is the enum name; it selects both the codecs listed and the screen title.
        Intent intent = new Intent(mApp, CodecActivity.class).putExtra("codecs_type", Codec.TYPE.VIDEO.name());
        ActivityController<CodecActivity> controller = Robolectric.buildActivity(CodecActivity.class, intent).setup();
        CodecActivity codecs = controller.get();
        assertEquals(mApp.getString(R.string.settings_key_video_codecs), codecs.getTitle().toString());
        DragSortListView list = codecs.findViewById(android.R.id.list);
        // Only the two video codecs are listed, in priority order.
        assertEquals(Arrays.asList("VP8", "H264"), names(list));

        // A touch on the name, in the left third of the row, lifts nothing.
        View first = list.getChildAt(0);
        touch(list, MotionEvent.ACTION_DOWN, first.getLeft() + 5, first.getTop() + first.getHeight() / 2);
        assertFalse(list.isDragging());
        touch(list, MotionEvent.ACTION_UP, first.getLeft() + 5, first.getTop() + first.getHeight() / 2);

        View handle = first.findViewById(R.id.codec_drag_handle);
        // The handle's position is relative to its row, so the row's left and top are added to hit
        // the handle's centre in list coordinates.
        int x = first.getLeft() + handle.getLeft() + handle.getWidth() / 2;
        int y = first.getTop() + handle.getTop() + handle.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(list.isDragging());
        // Moving down by one row height drops VP8 below H264. Idling the main looper lets the list
        // apply the drop before it is read again.
        touch(list, MotionEvent.ACTION_MOVE, x, y + first.getHeight());
        touch(list, MotionEvent.ACTION_UP, x, y + first.getHeight());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("H264", "VP8"), names(list));

        ((CheckBox) list.getChildAt(1).findViewById(R.id.codec_enabled)).setChecked(false);
        // Destroying the activity writes the codecs into the default profile's file.
        controller.pause().stop().destroy();

        SharedPreferences stored = mApp.getSharedPreferences("codec_pref_default", Context.MODE_PRIVATE);
        // H264 now leads the video codecs and is stored as 7. VP8, second and switched off, is
        // stored as -8. OPUS is not on this screen but is still written, with its set-up priority
        // 1.
        assertEquals(7, stored.getInt("H264", 0));
        assertEquals(-8, stored.getInt("VP8", 0));
        assertEquals(1, stored.getInt("OPUS", 0));
    }

    @Test
    public void storedOrderIsReadPerProfile() {
        // commit writes synchronously, so the load below sees these values. OPUS is stored as -3,
        // meaning off with priority 3.
        mApp.getSharedPreferences("codec_pref_default", Context.MODE_PRIVATE).edit()
                .putInt("G722", 1).putInt("OPUS", -3).putInt("G729", 2).commit();
        List<Codec> sorted = new CodecStorage().loadSortedCodecs(mApp);
        // Codecs are ordered by absolute priority, so OPUS stays third though switched off, and
        // PCMU comes next.
        assertEquals(Arrays.asList(Codec.G722, Codec.G729, Codec.OPUS, Codec.PCMU), sorted.subList(0, 4));
        assertFalse(Codec.OPUS.isEnable());
        assertEquals(3, Codec.OPUS.getPriority());

        // Another profile has its own file: switching to it leaves these codecs as they are.
        SettingsProfileStorage profiles = new SettingsProfileStorage();
        // Loads the profile list before adding a profile, then switches to the new one.
        profiles.getAllProfiles(mApp);
        profiles.addNewProfile(mApp, "work");
        profiles.changeProfileTo(mApp, "work");
        assertEquals("work", profiles.getCurrentProfileName(mApp));
        Codec.OPUS.setEnable(true);
        // Storing now writes to the work file only. The default file keeps OPUS at -3 even though
        // OPUS was just switched back on.
        new CodecStorage().storeCodecs(mApp);
        assertEquals(3, mApp.getSharedPreferences("codec_pref_work", Context.MODE_PRIVATE).getInt("OPUS", 0));
        assertEquals(-3, mApp.getSharedPreferences("codec_pref_default", Context.MODE_PRIVATE).getInt("OPUS", 0));
    }

    private static void touch(DragSortListView list, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event is a fresh single-pointer MotionEvent at the current uptime, recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> names(DragSortListView list) {
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.codec_name)).getText().toString();
            // Titles may carry more than the codec name, so the two video codecs are reduced to
            // short names and any other title is kept as shown.
            names[i] = title.contains("264") ? "H264" : title.contains("VP8") ? "VP8" : title;
        }
        return Arrays.asList(names);
    }
}
