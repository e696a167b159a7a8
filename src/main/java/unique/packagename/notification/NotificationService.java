/*
 * Mirrors unread events from the events provider as status-bar notifications, on a background
 * handler thread. startService creates that thread once and registers a content observer. Every
 * change then posts a debounced MSG_REFRESH, and the handler runs refresh, which re-queries the
 * messages, missed calls and voicemails. The shared map sNotified remembers the newest event id
 * already shown per notification tag. An unchanged newest id skips re-posting, so there is no
 * repeat sound, and a tag whose events are gone has its notification cancelled.
 */
package unique.packagename.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.GroupChatUtils;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.EmojiMap;

/**
 * Keeps the status bar in step with the events provider: one notification per conversation with
 * unread incoming messages, one for missed calls and one for new voicemails. Like EventsService it
 * is a static helper running on its own background thread; every change of the events table
 * schedules a refresh. A conversation makes a sound only when a message newer than the one
 * already notified arrives, and not while the conversation is muted. A notification is removed
 * once its events are no longer new (read or deleted).
 */
public class NotificationService {

    static final String TAG = "NotificationService";

    private static final int MSG_REFRESH = 1;
    /**
     * Debounce delay in milliseconds.
     */
    private static final int REFRESH_DELAY = 500;

    /**
     * Android keys a notification by the (tag, id) pair, so every conversation shares id 1 and is
     * told apart by its thread key as tag.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1;
    private static final int MISSED_CALLS_NOTIFICATION_ID = 2;
    private static final int VOICEMAIL_NOTIFICATION_ID = 3;

    private static final String TAG_MISSED_CALLS = "missed_calls";
    private static final String TAG_VOICEMAIL = "voicemail";

    static final String CHANNEL_MISSED_CALLS = "missedCalls";
    static final String CHANNEL_VOICEMAIL = "voicemails";

    /**
     * Filter of the calls log tab that shows the voicemails, as the voicemail deep link uses it.
     */
    private static final int CALLSLOG_VOICEMAIL_FILTER = 4;

    /**
     * Each query selects only events flagged new, so reading or deleting them drops them from the
     * next refresh and cancels their notification.
     */
    private static final String SELECTION_MESSAGES = "type in (3,4) AND direction=1 AND new=1";
    private static final String SELECTION_MISSED_CALLS = "type=1 AND direction=2 AND new=1";
    private static final String SELECTION_VOICEMAILS = "type=2 AND new=1";

    /**
     * Set by the first startService; postRefresh relies on it, so startService must have run
     * before any refresh is posted.
     */
    private static ServiceHandler sServiceHandler;
    private static boolean sIsInited;

    /**
     * Notification tag -> id of the newest event already notified under it.
     */
    private static final Map<String, Long> sNotified = new HashMap<String, Long>();

    /**
     * Runs its setup only on the first call; later calls just schedule a refresh.
     */
    public static synchronized void startService(Context context) {
        if (!sIsInited) {
            sIsInited = true;
            // Starting from an empty map makes the first refresh treat every unread conversation
            // as new.
            sNotified.clear();
            HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sServiceHandler = new ServiceHandler(thread.getLooper(), context.getApplicationContext());
            // The observer gets the handler, so onChange runs on the background thread. Passing
            // true also reports changes to URIs below the events URI.
            context.getContentResolver().registerContentObserver(EventsContract.DataColumns.CONTENT_URI, true,
                    new OnDataChangedObserver(sServiceHandler));
        }
        // Also runs on the first start, so notifications for events already unread appear without
        // waiting for a change.
        postRefresh();
    }

    /**
     * Debounced: a burst of changes ends in one refresh.
     */
    private static void postRefresh() {
        // Dropping the pending refresh before sending a new one turns a burst into one refresh.
        // For example, changes at 0, 200 and 400 ms give a single refresh at about 900 ms.
        sServiceHandler.removeMessages(MSG_REFRESH);
        sServiceHandler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY);
    }

    /**
     * Always called on the handler thread, so sNotified is only touched by one thread during
     * refreshes.
     */
    static void refresh(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        refreshMessages(context, manager);
        refreshCalls(context, manager, TAG_MISSED_CALLS, MISSED_CALLS_NOTIFICATION_ID, SELECTION_MISSED_CALLS);
        refreshCalls(context, manager, TAG_VOICEMAIL, VOICEMAIL_NOTIFICATION_ID, SELECTION_VOICEMAILS);
    }

    /**
     * Groups the unread incoming messages by conversation (type and number, and pay for chats)
     * and posts or removes one notification per conversation.
     */
    private static void refreshMessages(Context context, NotificationManager manager) {
        // Rows come sorted by timestamp ascending, so each summary's last ends as the
        // conversation's newest message. The LinkedHashMap posts conversations in the order of
        // their oldest unread message.
        LinkedHashMap<String, ThreadSummary> threads = new LinkedHashMap<String, ThreadSummary>();
        Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, SELECTION_MESSAGES, null, "timestamp");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventData data = newData(cursor);
                String key = getThreadKey(data);
                ThreadSummary summary = threads.get(key);
                if (summary == null) {
                    summary = new ThreadSummary();
                    threads.put(key, summary);
                }
                summary.count++;
                summary.last = data;
            }
            cursor.close();
        }

        // Stale keys are collected first because removing from sNotified while iterating its
        // keySet would throw ConcurrentModificationException. Only "thread:" keys are considered,
        // so the call tags are untouched.
        HashSet<String> stale = new HashSet<String>();
        for (String key : sNotified.keySet()) {
            if (key.startsWith("thread:") && !threads.containsKey(key)) {
                stale.add(key);
            }
        }
        for (String key : stale) {
            manager.cancel(key, MESSAGE_NOTIFICATION_ID);
            sNotified.remove(key);
        }

        for (Map.Entry<String, ThreadSummary> entry : threads.entrySet()) {
            String key = entry.getKey();
            ThreadSummary summary = entry.getValue();
            Long notifiedId = sNotified.get(key);
            // Same newest message as already notified: nothing new arrived, so the notification is
            // not re-posted and makes no sound.
            if (notifiedId != null && notifiedId == summary.last.getId()) {
                continue;
            }
            // Recorded before notifyThread, so a muted conversation is also marked as handled and
            // is not retried until a newer message arrives.
            sNotified.put(key, summary.last.getId());
            notifyThread(context, manager, key, summary);
        }
    }

    private static void notifyThread(Context context, NotificationManager manager, String key, ThreadSummary summary) {
        EventData last = summary.last;
        boolean isGroup = last.isGroupChatType();
        PoliciesRepository policies = new PoliciesRepository();
        Policy policy = policies.fetch(last.getNumber(), isGroup ? Policy.TYPE_GROUP_ID : Policy.TYPE_SIP_LOGIN);
        // A muted conversation, or one with notifications turned off, gets no notification at all,
        // not even a silent one.
        if (policy.isMuteEnabledAndValidate() || !policy.isShowNotifications()) {
            Log.d(TAG + " muted conversation, no notification for " + last.getNumber());
            return;
        }
        if (!policy.enableCustomNotification()) {
            // Without custom settings, the global policy of the same type supplies the channel,
            // tone and vibration.
            policy = policies.fetch(Policy.INDENTIFY_GLOBAL, policy.getType());
        }

        String title = getThreadTitle(context, last);
        // Several unread messages show a count such as "3 new messages"; a single one shows its
        // own text.
        String text = summary.count > 1
                ? context.getString(R.string.notification_new_messages, summary.count)
                : getMessageText(context, last);
        Intent intent = isGroup
                ? GroupChatActivity.newInstance(context, last.getNumber())
                : MessagesFragmentActivity.newInstance(context, last.getRemoteSipUri(), null);

        String channelId = createMessageChannel(context, manager, policy, isGroup);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.tab_messages)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(summary.count)
                .setWhen(last.getTimestamp())
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(getActivityIntent(context, key.hashCode(), intent));
        manager.notify(key, MESSAGE_NOTIFICATION_ID, builder.build());

        // Channels carry the sound from Android O on; before that the media manager plays the
        // conversation's tone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ISipMediaManager mediaManager = VippieApplication.getSipManager() != null
                    ? VippieApplication.getSipManager().getMediaManager() : null;
            if (mediaManager != null) {
                // A chat passes its number as the first argument and a group its id as the second,
                // so the media manager can pick that conversation's tone.
                mediaManager.playNotification(isGroup ? null : last.getNumber(), isGroup ? last.getNumber() : null);
            }
        }
    }

    /**
     * One notification for all new events of a kind (missed calls, voicemails), opening the calls
     * log; removed when none is new any more.
     */
    private static void refreshCalls(Context context, NotificationManager manager, String tag, int id, String selection) {
        int count = 0;
        EventData last = null;
        Cursor cursor = context.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, selection, null, "timestamp");
        if (cursor != null) {
            // Every row is counted, but only the last and newest row is turned into EventData.
            while (cursor.moveToNext()) {
                count++;
                if (cursor.isLast()) {
                    last = newData(cursor);
                }
            }
            cursor.close();
        }

        if (last == null) {
            // The notification is cancelled only when one was recorded for this tag, which avoids
            // needless cancel calls on every refresh.
            if (sNotified.remove(tag) != null) {
                manager.cancel(tag, id);
            }
            return;
        }
        Long notifiedId = sNotified.get(tag);
        if (notifiedId != null && notifiedId == last.getId()) {
            return;
        }
        sNotified.put(tag, last.getId());

        boolean voicemail = TAG_VOICEMAIL.equals(tag);
        String title = voicemail ? context.getString(R.string.voicemail_notification_title)
                : context.getString(count > 1 ? R.string.calllog_missed_calls : R.string.calllog_missed_call);
        Intent intent = voicemail
                ? TabsFragmentActivity.newInstance(context, TabsFragmentActivity.Tabs.TAB_CALLSLOG, CALLSLOG_VOICEMAIL_FILTER)
                : TabsFragmentActivity.newInstance(context, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
        // NEW_TASK is needed because the intent is started from outside an activity. CLEAR_TOP
        // brings an existing tabs screen back instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String channelId = voicemail ? CHANNEL_VOICEMAIL : CHANNEL_MISSED_CALLS;
        createChannel(manager, channelId, context.getString(voicemail ? R.string.voicemail_notification_title
                : R.string.calllog_missed_calls));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(voicemail ? R.drawable.icon : R.drawable.callslog_incoming_missed)
                .setContentTitle(title)
                .setContentText(getCallerName(last))
                .setNumber(count)
                .setWhen(last.getTimestamp())
                .setAutoCancel(true)
                .setCategory(voicemail ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_CALL)
                .setContentIntent(getActivityIntent(context, id, intent));
        manager.notify(tag, id, builder.build());
    }

    private static EventData newData(Cursor cursor) {
        // Columns 6 and 7 select the event factory. Without a matching factory, the row is read as
        // a plain EventData.
        IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
        return factory != null ? factory.newData(cursor) : new EventData(cursor);
    }

    /**
     * Chats are split by paid flag. For example, paid messages from 123 get the key
     * "thread:3:123:1" and the free ones "thread:3:123:0", so each gets its own notification.
     */
    private static String getThreadKey(EventData data) {
        if (data.isGroupChatType()) {
            return "thread:4:" + data.getNumber();
        }
        return "thread:3:" + data.getNumber() + ":" + (data.isPay() ? 1 : 0);
    }

    /**
     * A group is named by its subject; a chat by the contact, else the sender's display name, else
     * the number.
     */
    private static String getThreadTitle(Context context, EventData data) {
        if (data.isGroupChatType()) {
            GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context, data.getNumber());
            if (group != null && !TextUtils.isEmpty(group.getSubject())) {
                return group.getSubject();
            }
            // A group without a subject falls back to a generic group-chat label.
            return context.getString(R.string.msg_threads_group_chat);
        }
        return getCallerName(data);
    }

    private static String getCallerName(EventData data) {
        Contact contact = null;
        try {
            if (ContactsDAOProvider.getProvider() != null) {
                contact = ContactsDAOProvider.getProvider().fetchByEvent(data, false);
            }
        } catch (RuntimeException e) {
            // without access to the contacts the event's own name is shown
            Log.w(TAG + " contact lookup failed: " + e.getMessage());
        }
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        // Used both for chat titles and for the caller line of missed calls and voicemails.
        return TextUtils.isEmpty(data.getDisplayName()) ? data.getNumber() : data.getDisplayName();
    }

    /**
     * The same summary as the thread list rows: a description for group chat notifications, a
     * label for attachments and the text for messages; in a group the sender is put first.
     */
    private static String getMessageText(Context context, EventData data) {
        String text;
        // Group chat notifications, such as membership changes, are described by GroupChatUtils
        // instead of by their body.
        if (EventsContract.GroupChatNotification.SubType.fromSubtype(data.getSubtype()) != null) {
            return GroupChatUtils.getNotificationDescription(context, data, getSenderName(data));
        }
        switch (data.getSubtype()) {
            // These two subtypes show their message body as it is; any other subtype gets its
            // label from EmojiMap, falling back to the body.
            case 0:
            case 7:
                text = data.getMessageBody();
                break;
            default:
                text = EmojiMap.getContent(context, data.getSubtype());
                if (text == null) {
                    text = data.getMessageBody();
                }
                break;
        }
        if (data.isGroupChatType()) {
            // In a group the sender is put first, for example "Ann: hello".
            text = getSenderName(data) + ": " + text;
        }
        return text;
    }

    private static String getSenderName(EventData data) {
        String from = data.getGcFrom();
        Contact contact = null;
        try {
            if (ContactsDAOProvider.getProvider() != null && !TextUtils.isEmpty(from)) {
                contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(from, false);
            }
        } catch (RuntimeException e) {
            Log.w(TAG + " contact lookup failed: " + e.getMessage());
        }
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        // With no contact, the event's display name is used, and only without one the raw gcFrom
        // value.
        return TextUtils.isEmpty(data.getDisplayName()) ? from : data.getDisplayName();
    }

    private static PendingIntent getActivityIntent(Context context, int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * Returns the channel of the policy (the conversation's own one when it has custom
     * notifications, else the global one), creating it with the policy's tone and vibration when
     * it does not exist yet.
     */
    private static String createMessageChannel(Context context, NotificationManager manager, Policy policy, boolean isGroup) {
        String channelId = isGroup ? policy.getmGroupNotificationId() : policy.getmMessageNotifcationId();
        if (TextUtils.isEmpty(channelId)) {
            channelId = isGroup ? Policy.GLOBAL_GROUP_CHANNEL_ID : Policy.GLOBAL_MESSAGE_CHANNEL_ID;
        }
        // A channel's sound and vibration cannot be changed after creation on Android O and later.
        // An existing channel is left as it is, and the policy's values apply only to a newly
        // created channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            String group = isGroup ? Policy.GROUP_CHANNEL_ID : Policy.CHAT_CHANNEL_ID;
            if (manager.getNotificationChannelGroup(group) == null) {
                // The group's display name is its own id.
                manager.createNotificationChannelGroup(new NotificationChannelGroup(group, group));
            }
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.messages_threads_title), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(policy.getMessageRingtoneUri(), null);
            channel.enableVibration(!policy.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
            channel.setGroup(group);
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private static void createChannel(NotificationManager manager, String channelId, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Count of unread messages in one conversation plus its newest message.
     */
    private static class ThreadSummary {
        int count;
        EventData last;
    }

    static class ServiceHandler extends Handler {

        private final Context mContext;

        ServiceHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                // A failing refresh is logged and swallowed, so the handler thread keeps running
                // and the next change triggers a new attempt.
                try {
                    refresh(mContext);
                } catch (RuntimeException e) {
                    Log.e(TAG + " refresh failed", e);
                }
            }
        }
    }

    static class OnDataChangedObserver extends ContentObserver {

        OnDataChangedObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // selfChange is ignored; every change, including the app's own writes, leads to a
            // debounced refresh.
            postRefresh();
        }
    }
}
