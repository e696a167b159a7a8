/*
 * Tests GalleryAudioPlayerActivity on a chat's voice notes. threeVoiceNotes saves three notes for
 * PEER, and playerIntent opens the player on one of them. The tests check the "n of 3" position
 * text, the data source and playing state of the MediaPlayer, next/prev stepping with wrap-around,
 * pause/play, and release when the activity is destroyed. media reads the MediaPlayer out through
 * two private fields, both named mPlayer.
 */
package unique.packagename.features.player;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.features.MediaHost;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryAudioPlayerActivityTest {

    private static final String PEER = "48600100200";

    private final Application app = RuntimeEnvironment.getApplication();

    private List<AudioAttachmentEventData> threeVoiceNotes() {
        // Every data source reports a 65000 ms duration (1:05) with no preparation delay, so
        // playback starts without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<AudioAttachmentEventData> notes = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Timestamps increase with i, so the notes sort 1, 2, 3 and notes.get(1) is shown as
            // "2 of 3".
            AudioAttachmentEventData note = new AudioAttachmentEventData(new SipUri(PEER).buildFormattedUri(),
                    System.currentTimeMillis() - 10000 + i, 1, "");
            note.setAttSourceId("RIDvoice000" + i);
            note.setType(3);
            // Saved to the events store so the player can list the chat's voice notes.
            note.saveAndFinishProcessing(app);
            notes.add(note);
        }
        return notes;
    }

    /** As a voice note's cell in the chat's media gallery opens it. */
    private Intent playerIntent(AudioAttachmentEventData note) {
        Intent intent = new Intent(app, GalleryAudioPlayerActivity.class);
        intent.putExtra("number", PEER);
        intent.putExtra("data", note);
        return intent;
    }

    @Test
    public void voiceNotesOfAChatArePlayedOneAfterAnother() throws Exception {
        List<AudioAttachmentEventData> notes = threeVoiceNotes();

        GalleryAudioPlayerActivity player = Robolectric.buildActivity(GalleryAudioPlayerActivity.class, playerIntent(notes.get(1))).setup().get();
        TextView status = (TextView) player.findViewById(R.id.viewer_status_text);
        MainLooperWait.until("position", () -> "2 of 3".equals(status.getText().toString()));
        MediaPlayer media = media(player);
        assertTrue(media.isPlaying());
        assertEquals(DataSource.toDataSource(notes.get(1).getOrigPath()), shadowOf(media).getDataSource());

        // The switch to the next note runs on the main looper, so the looper is idled before the
        // checks.
        player.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 of 3", status.getText().toString());
        assertEquals(DataSource.toDataSource(notes.get(2).getOrigPath()), shadowOf(media).getDataSource());
        assertTrue(media.isPlaying());
        // The remaining time of a 65 s note counts down from -1:05, so it reads "-1:0…" during its
        // first five seconds.
        MainLooperWait.until("time shown", () -> ((TextView) player.findViewById(R.id.left_time)).getText().toString().startsWith("-1:0"));

        // Two steps back from "3 of 3" reach "1 of 3".
        player.findViewById(R.id.prev).performClick();
        player.findViewById(R.id.prev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 of 3", status.getText().toString());
        assertEquals(DataSource.toDataSource(notes.get(0).getOrigPath()), shadowOf(media).getDataSource());

        // Pausing stops the player and shows the play button; play starts it again.
        player.findViewById(R.id.button_pause).performClick();
        assertFalse(media.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_play).getVisibility());
        player.findViewById(R.id.button_play).performClick();
        assertTrue(media.isPlaying());
    }

    @Test
    public void steppingPastEitherEndWrapsAndPlaysThatNote() throws Exception {
        List<AudioAttachmentEventData> notes = threeVoiceNotes();
        GalleryAudioPlayerActivity player = Robolectric.buildActivity(GalleryAudioPlayerActivity.class, playerIntent(notes.get(2))).setup().get();
        TextView status = (TextView) player.findViewById(R.id.viewer_status_text);
        MainLooperWait.until("position", () -> "3 of 3".equals(status.getText().toString()));
        MediaPlayer media = media(player);

        // Next from the last note wraps around to the first, and prev from the first wraps around
        // to the last.
        player.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 of 3", status.getText().toString());
        assertEquals(DataSource.toDataSource(notes.get(0).getOrigPath()), shadowOf(media).getDataSource());

        player.findViewById(R.id.prev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 of 3", status.getText().toString());
        assertEquals(DataSource.toDataSource(notes.get(2).getOrigPath()), shadowOf(media).getDataSource());
        assertTrue(media.isPlaying());
    }

    @Test
    public void closedPlayerFreesItsMediaPlayer() throws Exception {
        List<AudioAttachmentEventData> notes = threeVoiceNotes();
        ActivityController<GalleryAudioPlayerActivity> controller = Robolectric.buildActivity(GalleryAudioPlayerActivity.class, playerIntent(notes.get(0))).setup();
        MediaPlayer media = media(controller.get());
        MainLooperWait.until("playing", media::isPlaying);

        // Finishing and then walking the lifecycle down to destroy must leave the player in END,
        // the state MediaPlayer enters after release.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
    }

    private static MediaPlayer media(GalleryAudioPlayerActivity activity) throws Exception {
        // The activity's mPlayer holds a wrapper object, and that object's own mPlayer is the
        // MediaPlayer.
        Field field = GalleryAudioPlayerActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        Object player = field.get(activity);
        Field media = player.getClass().getDeclaredField("mPlayer");
        media.setAccessible(true);
        return (MediaPlayer) media.get(player);
    }
}
