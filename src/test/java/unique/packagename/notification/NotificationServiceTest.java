package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.ChatHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message notifications: one per conversation with its unread count, a group's named by its subject with the sender
 * before the text, and none for a muted conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        host.registerPeer();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private List<String> shown() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        return texts;
    }

    @Test
    public void oneNotificationPerConversationAndNoneWhenMuted() throws Exception {
        String group = host.createGroup("Team");
        host.peerSends("~[ID:n1]first");
        host.peerSends("~[ID:n2]second");
        host.peerPosts("/gch.ashx", "gm", "sendMessage", "pm", "{\"id\":" + group + ",\"mb\":\"hi all\"}");
        ChatHost.waitFor("two notifications", () -> shown().size() == 2 && shown().contains("Peer: 2 new messages"));
        assertEquals("[Peer: 2 new messages, Team: +" + host.peer + ": hi all]", shown().toString());

        Policy groupPolicy = new PoliciesRepository().fetch(group, Policy.TYPE_GROUP_ID);
        groupPolicy.setMutePeriodId(1);
        groupPolicy.setMuteDate(new Date(System.currentTimeMillis() + 3600000));
        groupPolicy.save();
        host.peerPosts("/gch.ashx", "gm", "sendMessage", "pm", "{\"id\":" + group + ",\"mb\":\"still there?\"}");
        host.peerSends("~[ID:n3]third");
        ChatHost.waitFor("three in the chat", () -> shown().contains("Peer: 3 new messages"));
        assertEquals("[Peer: 3 new messages, Team: +" + host.peer + ": hi all]", shown().toString());
    }
}
