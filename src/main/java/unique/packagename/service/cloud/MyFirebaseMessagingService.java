/*
 * Handles Firebase data messages for calls and events. Every push starts the events, text-message
 * and notification services, then branches on the "key" field. The value "ic" triggers a
 * registration from push and opens the call screen as an incoming call. The value "mc" reopens the
 * secondary call activity, if one is set, with an end-push-call flag. Any other value, including a
 * missing key, starts the events sync. Both call branches build the caller's SipUri the same way.
 */
package unique.packagename.service.cloud;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.SipNumberConverter;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "CloudMessagingService";
    // Keys for incoming messages:
    private final static String PUSH_NOTIFICATION_TYPE_KEY = "key";
    /**
     * Of these keys, this class reads "key", "cl", "cdn", "ct" and "ci". "ct" is compared against
     * "v", and "ci" is passed through unchanged as the calling.push.header extra.
     */
    private final static String PUSH_NOTIFICATION_CALLER_KEY = "caller";
    private final static String PUSH_NOTIFICATION_CALLER_LOGIN_KEY = "cl";
    private final static String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY = "cdn";
    private final static String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
    private final static String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
    private final static String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";
    private final static String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";
    private final static String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci"; // info
    // replacement
    private final static String PUSH_NOTIFICATION_EXTRA_GC_TYPE = "m"; // information
    // about
    // message
    private final static String PUSH_NOTIFICATION_EXTRA_GC_ID = "gid"; // information
    // about
    // group
    private final static String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage containing message data.
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // getData holds only the data payload of the message, so values sent only in a
        // notification payload never reach handlePushEvent.
        Map<String, String> data = message.getData();

        handlePushMessage(data);
    }

    private void handlePushMessage(Map<String, String> intent) {
        printMapToLogs(intent);
        handlePushEvent(intent);
    }

    private void printMapToLogs(Map<String, String> intent) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : intent.entrySet()) {
            builder.append(entry.getKey())
                    .append(":")
                    .append(entry.getValue())
                    .append("|");
        }
        String message = builder.toString();
    }

    /**
     * The three services are started before the branch, so they run for every push type. A missing
     * "key" gives null, which neither classifier matches, so that push falls through to the events
     * sync.
     */
    public void handlePushEvent(Map<String, String> intent) {
        EventsService.startService(this);
        EventsServiceForTextMessage.startService(getApplicationContext());

        NotificationService
                .startService(getApplicationContext());
        String pushNotificationInformationKey = intent
                .get(PUSH_NOTIFICATION_TYPE_KEY);

        if (CallInfoPushNotification
                .isIncomingCallInfo(pushNotificationInformationKey)) {
            // The registration is triggered before the call activity is started for this incoming
            // call.
            VippieApplication.registerFromPushNotification();
            handleIncomingCallPushMessage(intent);
        } else if (CallInfoPushNotification
                .isMissedCallInfo(pushNotificationInformationKey)) {
            handleMissedCallPushMessage(intent);
        } else
        // other push messages start the events sync
        {
            EventsSyncService.startService(getApplicationContext());
        }
    }

    private void handleIncomingCallPushMessage(Map<String, String> intent) {
        String callerReplacement = intent
                .get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
        SipUri uri = prepareSipUriFromPushIntent(intent);
        // Only the exact value "v" means video. A missing or different "ct" value gives an audio
        // call.
        boolean isVideoCall = CallInfoPushNotification
                .isVideoCallType(intent
                        .get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY));
        startPushCallActivity(uri, true, callerReplacement, isVideoCall);
    }

    private void handleMissedCallPushMessage(Map<String, String> intent) {
        // When no secondary call activity class is set, a missed-call push does nothing beyond the
        // services already started.
        if (CallActivity.getClassInstance2() != null) {
            Intent newIntent = new Intent(getApplicationContext(),
                    CallActivity.getClassInstance2());
            // The flags are distinct single bits, so adding them equals OR-ing them.
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context
            // rather than an Activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    + Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_NO_ANIMATION);

            SipUri uri = prepareSipUriFromPushIntent(intent);

            Boolean external = uri.isExternal();
            String displayName = uri.getDisplayName();
            String number = uri.getNormalizedNumber();
            String user = uri.getUser();

            String host = uri.getHost();

            newIntent.putExtra("EXTRA_CALL_HOST", host);
            newIntent.putExtra("EXTRA_CALL_EXTERNAL",
                    external);
            newIntent.putExtra("EXTRA_CALL_DISPLAYNAME",
                    displayName);
            newIntent
                    .putExtra("EXTRA_CALL_NORMALIZEDNUMBER",
                            number);
            newIntent.putExtra("EXTRA_CALL_USER", user);

            // This launch carries the same caller extras as the incoming-call launch but sets this
            // flag instead of a call type, video flag or header.
            newIntent.putExtra("EXTRA_END_PUSH_CALL",
                    true);
            startActivity(newIntent);
        }
    }

    /**
     * Fills the intent for CallActivity.getClassInstance() with the caller fields from the SipUri,
     * the video flag and the "ci" header. If "ci" was absent from the push, a null header is
     * stored.
     */
    private void startPushCallActivity(SipUri uri, boolean isPush,
                                       String callerReplacement, boolean isVideoCall) {
        Intent newIntent = new Intent(getApplicationContext(),
                CallActivity.getClassInstance());
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                + Intent.FLAG_ACTIVITY_NEW_TASK
                + Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Boolean external = uri.isExternal();
        String displayName = uri.getDisplayName();
        String number = uri.getNormalizedNumber();
        String user = uri.getUser();
        String host = uri.getHost();

        newIntent.putExtra("EXTRA_CALL_HOST", host);
        newIntent.putExtra("EXTRA_CALL_EXTERNAL", external);
        newIntent.putExtra("EXTRA_CALL_DISPLAYNAME",
                displayName);
        newIntent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER",
                number);
        newIntent.putExtra("EXTRA_CALL_USER", user);

        newIntent.putExtra("EXTRA_CALL_TYPE", 2); // 1 - OUT
        // CALL, 2 -
        // INCOME CALL

        newIntent.putExtra(
                "calling.push.header",
                callerReplacement);
        newIntent.putExtra("EXTRA_CALL_VIDEO", isVideoCall);

        startActivity(newIntent);
    }


    /**
     * The SIP user comes from "cl" and the display name from "cdn", but the host always comes from
     * the locally configured SIP server, never from the push. When SipNumberConverter judges the
     * display name external, a leading "+" is added once. For example, "48123" becomes "+48123",
     * while "+48123" stays unchanged.
     */
    private SipUri prepareSipUriFromPushIntent(Map<String, String> intent) {
        String incomingCallerAdr = intent.get(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
        String incomingCallerDisplayName = intent.get(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);
        if (SipNumberConverter.isExternal(incomingCallerDisplayName)) {
            if (!incomingCallerDisplayName.startsWith("+")) {
                incomingCallerDisplayName = "+" + incomingCallerDisplayName;
            }
        }

        Settings settings = VippieApplication.getSettings();
        String serverAddress = settings.getSipServer();

        SipUri sipUri = new SipUri(incomingCallerAdr, serverAddress,
                incomingCallerDisplayName, "");

        String debugMessage = String
                .format("call push info address:%s callerDispName:%s uri:%s",
                        incomingCallerAdr, incomingCallerDisplayName, sipUri);
        return sipUri;
    }

    /**
     * Classifies push values by exact, case-sensitive equality. The constant is placed on the left
     * of equals, so null input returns false instead of throwing. The private constructor leaves
     * only the static methods.
     */
    static class CallInfoPushNotification {

        private static final String CALL_TYPE_VIDEO_TAG = "v";
        private static final String MISSED_CALL_TAG = "mc"; // missed call info
        private static final String INCOMING_CALL_TAG = "ic"; // incoming call
        private static final int ID = 10;

        private static final String TAG_SPLITTER = "~~";

        private static final String NOTIFICATION_TAGS = MISSED_CALL_TAG
                + TAG_SPLITTER + INCOMING_CALL_TAG;

        private CallInfoPushNotification() {
        }


        /**
         * True only for "ic". Because "mc" is false here and true only in isMissedCallInfo, the
         * two checks never both hold for one key.
         */
        private static boolean isIncomingCallInfo(String pushNotificationKey) {
            if (INCOMING_CALL_TAG.equals(pushNotificationKey)) {
                return true;
            } else if (MISSED_CALL_TAG.equals(pushNotificationKey)) {
                return false;
            } else
                return false;
        }

        private static boolean isMissedCallInfo(String pushNotificationKey) {
            if (MISSED_CALL_TAG.equals(pushNotificationKey)) {
                return true;
            } else if (INCOMING_CALL_TAG.equals(pushNotificationKey)) {
                return false;
            } else
                return false;
        }

        public static boolean isVideoCallType(String value) {
            if (CALL_TYPE_VIDEO_TAG.equals(value)) {
                return true;
            } else {
                return false;
            }
        }

    }
}
