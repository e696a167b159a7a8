/*
 * Opens the home screen on the messages tab, and the archive screen. threadsList finds the
 * MsgThreadsFragment inside each, and the tests check its rows and what tapping them starts. The
 * first test makes one conversation from the peer plus one archived outgoing message to another
 * number, and expects one row in each list. The group tests create a group through ChatHost, then
 * open its badge either from the row avatar or directly. They check the badge's name, the action
 * that opens the group conversation, and the video section after the peer uploads a video for the
 * group.
 */
package unique.packagename.messages;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The threads tab of the home screen and the archive screen: one row per conversation from the events provider,
 * opened on tap.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgThreadsFragmentTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void messagesTabListsConversationsAndOpensOne() throws Exception {
        host.registerPeer();
        host.peerSends("~[ID:m1]first");
        host.peerSends("~[ID:m2]second");
        // Both messages come from the same peer and so form one thread; waiting for the later one
        // means both have been stored before the tab loads.
        host.awaitEvent("second message", row -> true, "type=3 AND conf_id='m2'");
        EventData archived = MessageEventData.newOutgoingMessage(new SipUri("48600100299").buildFormattedUri(), "old one", null);
        // The thread is marked archived before saving, which keeps this conversation out of the
        // messages tab and puts it in the archive list.
        archived.getThread().setArchived(true);
        archived.saveAndFinishProcessing(host.app);

        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(host.app, TabsFragmentActivity.Tabs.TAB_MESSAGES)).setup().get();
        ListView list = threadsList(tabs);
        // Exactly one row is expected, the peer's thread, with the archived thread left out.
        ChatHost.waitFor("thread rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // getView builds a row view for the click instead of relying on the list's laid-out
        // children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // The opened URI's user is the peer login taken from the tapped thread.
        assertEquals(host.peer, ((SipUri) opened.getParcelableExtra("EXTRA_URI")).getUser());

        ArchivedEventsActivity archive = Robolectric.buildActivity(ArchivedEventsActivity.class).setup().get();
        ListView archivedList = threadsList(archive);
        ChatHost.waitFor("archived rows", () -> archivedList.getAdapter() != null && archivedList.getAdapter().getCount() == 1);
    }

    @Test
    public void groupRowAvatarOpensBadgeWithTheGroupsConversation() throws Exception {
        String group = host.createGroup("Badge group");
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(host.app, TabsFragmentActivity.Tabs.TAB_MESSAGES)).setup().get();
        ListView list = threadsList(tabs);
        ChatHost.waitFor("group row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The click goes to the avatar inside the row, which starts the group badge instead of the
        // conversation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.avatar_image).performClick();
        Intent badgeIntent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupChatBadgeFragmentActivity.class.getName(), badgeIntent.getComponent().getClassName());

        GroupChatBadgeFragmentActivity badge = Robolectric.buildActivity(GroupChatBadgeFragmentActivity.class, badgeIntent)
                .setup().get();
        assertEquals("Badge group", ((TextView) badge.findViewById(R.id.details_dialog_name)).getText().toString());
        ViewGroup actions = badge.findViewById(R.id.details_dialog_actions);
        // The badge offers two actions, and the first one opens the group conversation.
        assertEquals(2, actions.getChildCount());
        actions.getChildAt(0).performClick();
        Intent opened = shadowOf(badge).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(group, opened.getStringExtra("EXTRA_GC_ID"));
        // The badge finishes itself after starting the conversation.
        assertTrue(badge.isFinishing());
    }

    @Test
    public void groupVideoSetByTheOtherMemberShowsOnTheBadge() throws Exception {
        String group = host.createGroup("Video group");
        // An insertion-ordered map, so the parts are uploaded as datafile and then thumbnail.
        Map<String, byte[]> video = new LinkedHashMap<>();
        video.put("datafile", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        video.put("thumbnail", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // the group's server tells the members of the change
        host.peerUploads("/gch.ashx?gm=setVideo&pm=" + URLEncoder.encode("{\"id\":" + group + "}", "UTF-8"), video);
        // The local group record must report a video before the badge is opened, so the check
        // below does not race the change.
        ChatHost.waitFor("group's video", () -> GroupEntityImpl.getInstance().fetchGroup(host.app, group).hasVideo());

        GroupChatBadgeFragmentActivity badge = Robolectric.buildActivity(GroupChatBadgeFragmentActivity.class,
                GroupChatBadgeFragmentActivity.newInstance(host.app, group)).setup().get();
        assertEquals(View.VISIBLE, badge.findViewById(R.id.details_dialog_video_section).getVisibility());
    }

    /**
     * Returns the list of the first MsgThreadsFragment that already has a view, skipping fragments
     * whose view is not yet created. It throws AssertionError when none has one.
     */
    private static ListView threadsList(android.support.v4.app.FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MsgThreadsFragment && fragment.getView() != null) {
                return ((MsgThreadsFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no threads list");
    }
}
