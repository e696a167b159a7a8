/*
 * Posts, updates and removes the single ongoing status-bar notification for an active SIP call.
 * show builds it from the call's contact or address and its state, and hides it instead once the
 * call has ended. Both show and hide reach the notification through the same fixed id, so every
 * show replaces the previous one. Before posting, the channel is created on Android O and later.
 * Tapping the notification brings the existing call screen to the front rather than starting a new
 * one.
 */
package unique.packagename.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;

/**
 * The ongoing notification of the call screen: who the active call is with and its state, with a
 * running timer once the call is confirmed. Tapping it brings the call screen back. There is one
 * such notification; showing it again replaces it.
 */
public class CallNotificationBuilder {

    /**
     * String.hashCode is fixed for a given text, so the id stays the same across process restarts
     * and cancel still finds a notification posted earlier. It is also the request code of the tap
     * intent.
     */
    private static final int NOTIFICATION_ID = CallNotificationBuilder.class.getName().hashCode();
    static final String CHANNEL_ID = "ongoingCall";

    public void show(Context context, ISipCall call) {
        if (context == null || call == null) {
            return;
        }
        // An ended call removes the notification rather than showing a final state.
        if (call.isEnded()) {
            hide(context);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(context, manager);

        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(CallActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, true);
        // FLAG_UPDATE_CURRENT lets a repeated show reuse the same PendingIntent with fresh extras.
        // FLAG_IMMUTABLE only exists from API 23, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.contact_info_free_call)
                .setContentTitle(getCallerName(call))
                .setContentText(context.getString(getStateText(call)))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        // The chronometer counts up from the confirm time, so it needs both the confirmed state
        // and a positive time. A confirmed call whose time is still 0 shows no time at all.
        if (call.isConfirmed() && call.getConfirmTime() > 0) {
            builder.setWhen(call.getConfirmTime()).setUsesChronometer(true).setShowWhen(true);
        } else {
            builder.setShowWhen(false);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void hide(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * The contact's name, else the display name of the call address, else its user part.
     */
    private static String getCallerName(ISipCall call) {
        Contact contact = call.getContact();
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        SipFormattedUri uri = call.getUri();
        if (uri == null) {
            return "";
        }
        return TextUtils.isEmpty(uri.getDisplayName()) ? uri.getUser() : uri.getDisplayName();
    }

    /**
     * Same wording as the call screen's status line.
     */
    private static int getStateText(ISipCall call) {
        switch (call.getState()) {
            case ISipCall.State.CALLING:
                return R.string.call_state_dialing;
            case ISipCall.State.INCOMING:
                return R.string.call_state_incoming;
            case ISipCall.State.EARLY:
                // An early call is labelled by its direction: incoming when this side is being
                // called, outgoing otherwise.
                return call.isIncomingCall() ? R.string.call_state_incoming : R.string.call_state_outgoing;
            case ISipCall.State.CONNECTING:
                return R.string.call_state_connecting;
            case ISipCall.State.CONFIRMED:
            // Confirmed, and any state not listed, fall to the generic ongoing text.
            default:
                return R.string.call_notification_ongoing;
        }
    }

    private static void createChannel(Context context, NotificationManager manager) {
        // Channels exist only from Android O. An existing channel is left as it is, so the check
        // makes repeated shows cheap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.calls_log_title), NotificationManager.IMPORTANCE_LOW);
            // Low importance and no sound keep the frequent updates of an ongoing call silent.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }
}
