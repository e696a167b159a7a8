/*
 * A MediaPlayer whose two-argument setDataSource(Context, Uri) adds a Basic Authorization header
 * from the app settings. Callers of that plain overload can therefore load protected audio, while
 * the other overloads behave as in MediaPlayer.
 */
package unique.packagename.features.player.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

public class AudioPlayerVippieAuthForGreetingManager extends MediaPlayer {

    /**
     * Uses the same header format as AudioPlayerVippieAuth: "Basic " plus Base64 of
     * "user:password" without line wrapping, read from settings on each call.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        Settings settings = VippieApplication.getSettings();
        String userName = settings.getUserName();
        String pa = settings.getPassword();

        String authString = String.format("%s:%s", userName, pa);
        String authHeader = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", authHeader);

        return headers;
    }

    @Override
    public void setDataSource(@NonNull Context context, @NonNull Uri uri) throws IOException {
        super.setDataSource(context, uri, buildHeaders());
    }
}
