/*
 * Checks recording, uploading and deleting the voicemail greeting from the settings screen. setUp
 * makes every media source report a 3000 ms duration, mounts external storage, signs up a Polish
 * account on the web API server and signs the app in with it. The test taps record, writes seeded
 * random bytes into the recorder's temporary file, taps again to stop and upload, and waits for
 * the success toast. greetingOnServer fetches the stored greeting with basic auth and compares
 * bytes; after delete it expects 404.
 */
package unique.packagename.voicemail.greeting;

import android.app.Application;
import android.os.Environment;
import android.preference.Preference;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.MediaHost;
import unique.packagename.features.voicemail.VoicemailTest;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.util.StorageUtils;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GreetingManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String[] me;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay, so
        // the recorder and player see a valid length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // StorageUtils needs mounted external storage for the temporary recording folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebApiAccounts.startServer();
        me = WebApiAccounts.signUp(app, "PL", "48", "600300602");
        MediaHost.signedIn(me[0], me[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void recordedGreetingIsUploadedAndCanBeDeleted() throws Exception {
        SettingsActivity.VoiceMailPreferences screen = VoicemailTest.open(app);
        // The preference's row is inflated through the list adapter so its buttons can be clicked.
        View greeting = row(screen, screen.findPreference("settings_key_voicemail_record"));

        greeting.findViewById(R.id.nagrywaj).performClick();
        byte[] recorded = new byte[40000];
        // A fixed seed makes the 40000 bytes the same on every run.
        new Random(7).nextBytes(recorded);
        // The recorder's output is replaced by these bytes before the second tap, so the upload
        // must send exactly this content.
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getFolder("temp/"), "greeting_voicemail_temporary.mp3"))) {
            out.write(recorded);
        }
        greeting.findViewById(R.id.nagrywaj).performClick();
        // The upload is asynchronous; its success toast marks the point where the server holds the
        // file.
        MainLooperWait.until("uploaded", () -> app.getString(R.string.uploading_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(recorded, greetingOnServer());

        greeting.findViewById(R.id.greeting_voicemail_delete).performClick();
        MainLooperWait.until("deleted", () -> app.getString(R.string.deleting_success).equals(ShadowToast.getTextOfLatestToast()));
        // After deleting, the recorder panel is hidden.
        assertEquals(View.GONE, greeting.findViewById(R.id.recorder).getVisibility());
        assertEquals(null, greetingOnServer());
    }

    private static View row(SettingsActivity.VoiceMailPreferences screen, Preference preference) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The preference is matched by identity, and its row view is built fresh from the
            // adapter.
            if (list.getAdapter().getItem(i) == preference) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Failing here means the preference is not shown on the screen.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** The greeting the web API stand-in keeps for this account, as callers of the voicemail box hear it. */
    private byte[] greetingOnServer() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                VippieApplication.getWAServersProvider().createUri("/voicemail/greeting")).openConnection();
        // The basic auth header uses the signed-up login and password, joined by a colon and
        // Base64-encoded without line breaks.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString((me[0] + ":" + me[1]).getBytes(), Base64.NO_WRAP));
        // 404 is the server's answer when no greeting is stored, which the delete assertion relies
        // on.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
