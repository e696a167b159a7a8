/*
 * Checks that AudioEntryCache leaves its MediaPlayer idle, never prepared, when a voice note's
 * file cannot be opened.
 */
package unique.packagename.events.entry;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The player behind the voice note rows of a chat, with MediaPlayer's state rules as a device applies them. */
@RunWith(RobolectricTestRunner.class)
public class AudioEntryCacheTest {

    @Test
    public void voiceNoteThatCannotBeOpenedIsNotPrepared() {
        Application app = RuntimeEnvironment.getApplication();
        Uri gone = Uri.fromFile(new File(app.getFilesDir(), "gone.m4a"));
        // Registers an IOException for this data source, so setting it on the player throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        AudioEntryCache cache = new AudioEntryCache();
        // EMULATE makes a call that the player's current state forbids behave as on a device
        // rather than pass silently.
        shadowOf(cache.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        cache.performAudioPlayerActions(7, gone, app, null);
        // Because the failed setDataSource leaves the player IDLE, it shows that no prepare step
        // was ever reached.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(cache.getMediaPlayer()).getState());
    }
}
