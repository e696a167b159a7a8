/*
 * Drives a full starring flow through ChatHost, which runs the peer and the message service the
 * app talks to. The peer's messages are loaded into the conversation screen, and a copy of one
 * stored row is taken. The message is then starred from the action mode, and a read confirmation
 * built from the earlier copy is dispatched afterwards. The order matters: the copy predates the
 * star, so saving it could overwrite the star, and the check on star=1 AND sync=1 shows it did
 * not. Two history syncs then send the star, and the starred screen must list one row whose click
 * opens the conversation at that message's timestamp.
 */
package unique.packagename.features.starredmessages;

import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.messages.ChatHost;
import unique.packagename.messages.MessagesFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starring a message from the conversation's action mode, then the settings' starred messages screen lists it and
 * opens its conversation at it; a read confirmation saved after the star, and the history sync, which finds the
 * message on the web API, keep the star.
 */
@RunWith(RobolectricTestRunner.class)
public class StarredMessagesActivityTest {

    /**
     * Started fresh for each test and stopped in tearDown.
     */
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
    public void starredMessageIsListedAndOpensItsConversation() throws Exception {
        host.registerPeer();
        host.peerSends("st1", "keep this one");
        host.peerSends("st2", "not this one");
        // Waiting for the later message means both rows are stored before the screen opens.
        host.awaitEvent("messages", row -> true, "conf_id='st2'");
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.newInstance(host.app, new SipUri(host.peer), null)).setup().get();
        ListView messages = chat.findViewById(android.R.id.list);
        ChatHost.waitFor("message rows", () -> messages.getAdapter().getCount() == 3);
        // the read receipts are through: nothing rewrites the rows any more
        ChatHost.waitFor("read messages", () -> host.events("state=2 AND dirty=0").size() == 2);
        // a read confirmation under way holds a copy of the row loaded before the star, and saves it after
        Cursor stored = host.app.getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
                EventsContract.DataColumns.JOINED_PROJECTION, "conf_id='st1'", null, null);
        // Columns 6 and 7 of the joined projection are the two values the event factory is chosen
        // by.
        stored.moveToFirst();
        IEventFactory factory = EventFactoryProvider.getFactoryByType(stored.getInt(6), stored.getInt(7));
        EventData confirming = factory.newData(stored);
        stored.close();
        // Stars the row at list position 1 through the conversation's action mode.
        ChatHost.pickMessageAction(messages, 1, ChatHost.ACTION_STAR);
        host.awaitEvent("starred", row -> true, "star=1");
        // Dispatches the confirmation built from the pre-star copy as a 200 OK, after the star has
        // been stored.
        factory.dispatchEventConf(host.app, confirming, IEventFactory.Status.OK, 200);
        // The star must survive that save, with the row still marked for sync.
        host.awaitEvent("star kept", row -> true, "star=1 AND sync=1");
        // the history sync that follows (the first one gives the rows their server ids, the next one sends the star)
        for (int i = 0; i < 2; i++) {
            new EventsSyncAdapter(host.app, true).onPerformSync(Authenticator.getAccount(host.app), null, null, null,
                    new SyncResult());
        }
        // sync=0 and a non-negative source_id mean the starred row has been sent; its timestamp is
        // what the starred screen must jump to.
        long starredAt = host.awaitEvent("star on the server", row -> true, "star=1 AND sync=0 AND source_id>=0")
                .getAsLong("timestamp");

        Intent intent = new Intent(host.app, StarredMessagesActivity.class).putExtra("all", true);
        StarredMessagesActivity starred = Robolectric.buildActivity(StarredMessagesActivity.class, intent).setup().get();
        ListView list = starred.findViewById(android.R.id.list);
        // The adapter is set asynchronously, so null is checked before the count.
        ChatHost.waitFor("starred row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent opened = shadowOf(starred).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(host.peer, ((SipUri) opened.getParcelableExtra("EXTRA_URI")).getUser());
        // The -1 default makes the check fail if the extra is missing.
        assertEquals(starredAt, opened.getLongExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1));
    }
}
