/*
 * Tracks the unread voicemail count from message-waiting notifications and starts the events sync
 * service whenever that count rises. open registers the receiver only when voicemail is enabled;
 * close resets the count and unregisters.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.events.sync.EventsSyncService;

public class SipMwiManager {
    private static final String TAG = "SipMwiManager";
    private static final String VOICE_MESSAGE_REGEX="Voice-Message: ([0-9]+)/([0-9]+)";
    private static final Pattern VOICE_MESSAGE_PATTERN = Pattern.compile(VOICE_MESSAGE_REGEX);
    private int mVoiceMessagesCount;
    private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMwiNotify(intent.getStringExtra("EXTRA_MESSAGE_BODY"), context);
        }
    };

    protected void open(Context context) {
        if (VippieApplication.getSettings().getVoicemailEnabled()) {
            context.registerReceiver(mMwiReceiver, new IntentFilter("com.dalromex.whizxpress.MWI"));
        }
    }
    protected void close(Context context) {
        mVoiceMessagesCount = 0;
        try {
            // unregisterReceiver throws when the receiver was never registered, as when voicemail
            // was off during open; that case is logged and ignored.
            context.unregisterReceiver(mMwiReceiver);
        } catch (Exception e) {
            Log.w(TAG, "Cannot unregister receiver"+e);
        }
    }
    protected void onMwiNotify(String br, Context context) {
        Pair<Integer, Integer> voicemails = parseVoicemails(br);
        if (voicemails != null) {
            new StringBuilder("mVoiceMessagesCount=").append(voicemails.first)
                    .append(" mVoiceMessagesAll=").append(voicemails.second);
            // Because close resets the count to 0, the first nonzero count after reopening
            // triggers a sync. For "Voice-Message: 3/7" after a stored 2, 3 > 2, so a sync starts
            // and 3 is stored.
            if (voicemails.first > mVoiceMessagesCount) {
                EventsSyncService.startService(context);
            }
            mVoiceMessagesCount = voicemails.first;
        }
    }
    /**
     * Returns (new, total) from the first match, or null when the header is absent.
     */
    private Pair<Integer,Integer> parseVoicemails(String headers) {
        Matcher m = VOICE_MESSAGE_PATTERN.matcher(headers);
        if (m.find()) {
            return new Pair<Integer, Integer>(Integer.valueOf(m.group(1)),Integer.valueOf(m.group(2)));
        }
        return null;
    }
}
