/*
 * Hosts MessagesFragmentCalling in a plain FragmentActivity and types text into its input. It then
 * clicks send and waits for the peer's chat row to reach state 1, checking that the body is the
 * typed text.
 */
package unique.packagename.messages;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;

/**
 * The conversation variant for a call screen (no screen of the tree hosts it, so a bare activity does): its own
 * layout takes a typed message and sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentCallingTest {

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
    public void messageTypedDuringCallIsSent() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MessagesFragmentCalling.newInstance(new SipUri(host.peer))).commitNow();
        ((EditText) activity.findViewById(R.id.edt_message_content)).setText("talk later");
        activity.findViewById(R.id.btn_message_send).performClick();

        // Unlike the 1:1 screen test, this selection has no direction term, so any type 3 row of
        // the peer's number in state 1 satisfies it.
        assertEquals("talk later", host.awaitEvent("sent message", row -> "1".equals(row.getAsString("state")),
                "type=3 AND number=?", host.peer).getAsString("data1"));
    }
}
