package unique.packagename.messages.search;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching messages (no screen of the tree hosts this fragment, so a bare activity does): the text finds the one
 * matching message in its section, and a tap opens its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        PhoneBookProvider.install();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void matchingMessageIsFoundAndOpensItsConversation() throws Exception {
        host.registerPeer();
        host.peerSends("~[ID:se1]lunch at noon?");
        host.peerSends("~[ID:se2]see you");
        host.awaitEvent("messages", row -> true, "conf_id='se2'");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchFragment search = new SearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        search.updateQueries("lunch");
        ExpandableListView list = activity.findViewById(R.id.search_results_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int messages = groupOf(adapter, SearchFragment.TYPE_MESSAGES);
        ChatHost.waitFor("found message", () -> adapter.getChildrenCount(messages) == 1);
        assertEquals(0, adapter.getChildrenCount(groupOf(adapter, SearchFragment.TYPE_STARRED_MESSAGES)));

        list.expandGroup(messages);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(messages, 0));
        View row = adapter.getChildView(messages, 0, true, null, list);
        list.performItemClick(row, position, adapter.getChildId(messages, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(host.peer, ((SipUri) opened.getParcelableExtra("EXTRA_URI")).getUser());
    }

    private static int groupOf(ExpandableListAdapter adapter, int type) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (((HeaderData) adapter.getGroup(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no section " + type);
    }
}
