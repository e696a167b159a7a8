package unique.packagename.messages.share;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text shared from another app: the home screen opens the share picker, the chosen recent chat gets it as a
 * message and the home screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMessagesActivityTest {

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
    public void sharedTextIsSentToThePickedChat() throws Exception {
        host.registerPeer();
        host.peerSends("~[ID:sh1]send me something");
        host.awaitEvent("chat", row -> true, "conf_id='sh1'");

        // as Main hands a SEND intent on to the home screen
        Intent send = new Intent(host.app, TabsFragmentActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared note");
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, send).setup().get();
        Intent pick = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ShareMessagesActivity.class.getName(), pick.getComponent().getClassName());

        ShareMessagesActivity picker = Robolectric.buildActivity(ShareMessagesActivity.class, pick).setup().get();
        ListView recent = null;
        for (Fragment page : picker.getSupportFragmentManager().getFragments()) {
            if (page instanceof MsgThreadsFragment && recent == null) {
                recent = ((MsgThreadsFragment) page).getListView();
            }
        }
        ListView threads = recent;
        ChatHost.waitFor("recent chat", () -> threads.getAdapter() != null && threads.getAdapter().getCount() == 1);
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        picker.findViewById(R.id.share_fab).performClick();
        assertEquals(TabsFragmentActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());

        ContentValues shared = host.awaitEvent("shared message", row -> "1".equals(row.getAsString("state")),
                "type=3 AND direction=0 AND number=?", host.peer);
        assertEquals("a shared note", shared.getAsString("data1"));
    }
}
