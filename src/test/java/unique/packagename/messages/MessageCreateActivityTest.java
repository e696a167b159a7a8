/*
 * Checks the new-message screen in buddy mode. With one contact installed in the phone book
 * provider as a buddy tied to the host's peer, clicking that single row must start the
 * conversation screen for the peer and close the picker.
 */
package unique.packagename.messages;

import android.content.Intent;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.model.ContactsFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new message: picking a buddy opens the conversation with the buddy's app number.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCreateActivityTest {

    private ChatHost host;

    @Before
    public void setUp() throws Exception {
        host = new ChatHost().start();
        PhoneBookProvider.install();
        // The contact's phone number is the peer login with a leading plus, and the buddy entry
        // carries the bare login as well. The assertion below expects the bare login as the URI
        // user, so the plus must not reach the chat address.
        PhoneBookProvider.addBuddy(PhoneBookProvider.addContact("Pat Peer", "+" + host.peer), host.peer, "+" + host.peer);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pickedBuddyOpensConversation() throws Exception {
        MessageCreateActivity activity = Robolectric.buildActivity(MessageCreateActivity.class,
                MessageCreateActivity.newInstance(host.app, ContactsFilter.BUDDY, true)).setup().get();
        ListView buddies = activity.findViewById(android.R.id.list);
        // Waits for a laid-out child as well as the adapter count, because the click below passes
        // the actual row view at position 0.
        ChatHost.waitFor("buddy row", () -> buddies.getAdapter() != null && buddies.getAdapter().getCount() == 1
                && buddies.getChildCount() == 1);
        buddies.performItemClick(buddies.getChildAt(0), 0, buddies.getAdapter().getItemId(0));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // the buddy's number row carries the app login the chat goes to
        assertEquals(host.peer, ((SipUri) opened.getParcelableExtra("EXTRA_URI")).buildFormattedUri().getUser());
        // The picker finishes itself once it has started the conversation.
        assertTrue(activity.isFinishing());
    }
}
