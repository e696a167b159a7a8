/*
 * Plays the Uri like AudioPlayer but sends an HTTP Basic Authorization header built from the user
 * name and password in the app settings. Only the data source step differs; build, prepare and
 * playback come from the parent.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;

@Deprecated
public class AudioPlayerVippieAuth extends AudioPlayer {
    public AudioPlayerVippieAuth(Activity activity) {
        super(activity);
    }

    /**
     * The value is "Basic " plus Base64 of "user:password". NO_WRAP keeps line breaks out of the
     * header. It is rebuilt on each call, so the current settings are used.
     */
    private Map<String, String> buildHeaders() {

        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String userName = settings.getUserName();
        String pa = settings.getPassword();
        String authString = String.format("%s:%s", userName, pa);
        String authHeader = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

        headers.put("Authorization", authHeader);
        return headers;
    }

    /**
     * Unlike the parent, it does not call setupLoudspeaker here; build calls it right afterwards.
     */
    @Override
    protected void setupDataSource() {
        try {
            Map<String, String> headers = buildHeaders();
            mediaPlayer.setDataSource(activity, uri, headers);
        } catch (IOException e) {
            Log.e("Audio Play Exception ", e);
            if (audioPlayerListener != null) {
                audioPlayerListener.errorOnSetDataSource();
            }
        }
    }
}
