/*
 * Saves outgoing chat events with given byte counts, then opens DataUsageActivity and checks its
 * message count page and its transferred size page. Both pages are DataUsageFragment instances,
 * told apart by their KEY_MODE argument. Their lists load asynchronously, so MainLooperWait.until
 * polls for them. Every save advances the shared mTime by one second, which fixes the order of
 * chats, newest first. setUp signs in before any event is saved.
 */
package unique.packagename.datausage;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.features.MediaHost;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataUsageActivityTest {

    /**
     * The two peers of one-to-one chats; group "777" is the third chat.
     */
    private static final String ADA = "48600100200";
    private static final String BOB = "48600100300";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts 100 seconds in the past, and each save adds one second, so all seven messages keep
     * distinct timestamps before now.
     */
    private long mTime = System.currentTimeMillis() - 100000;

    @Before
    public void setUp() {
        MediaHost.signedIn("48600000001", "secret");
    }

    @Test
    public void messagesAndTheirBytesAreSummedPerChat() throws Exception {
        // Ada's three messages total 100 + 2000 + 500000 = 502100 bytes.
        message(ADA, 100);
        message(ADA, 2000);
        message(ADA, 500000);
        message(BOB, 12);
        group("777", 1000);
        group("777", 1000);
        // The call's 99999 bytes are left out: the messages total 502100 + 12 + 2000 = 504112
        // bytes, shown as 504.1 kB, and the count is 6.
        CallEventData call = new CallEventData(new SipUri(ADA).buildFormattedUri(), 0, 60, false);
        call.setTransferredBytes(99999);
        call.saveAndFinishProcessing(app);

        DataUsageActivity usage = Robolectric.buildActivity(DataUsageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DataUsageFragment counts = page(usage, DataUsageFragment.MODE_MESSAGES_COUNT);
        DataUsageFragment sizes = page(usage, DataUsageFragment.MODE_MESSAGES_TRANSFERRED_BYTES);
        // Both pages must show three chats, Ada, Bob and group 777, before their totals are read.
        MainLooperWait.until("lists", () -> counts.getListAdapter().getCount() == 3 && sizes.getListAdapter().getCount() == 3);

        assertEquals(app.getString(R.string.data_usage_total_messages, "6"), total(counts));
        // Ada saved at +1 to +3 s, Bob at +4 and the group at +5 and +6, so the newest-first order
        // is group 2, Bob 1, Ada 3.
        assertEquals(Arrays.asList("2", "1", "3"), values(counts));
        assertEquals(app.getString(R.string.data_usage_total_size, "504.1 kB"), total(sizes));
        // Sizes are shown in units of 1000 bytes: 2000 becomes 2.0 kB, 502100 becomes 502.1 kB,
        // and 12 stays 12 B.
        assertEquals(Arrays.asList("2.0 kB", "12 B", "502.1 kB"), values(sizes));

        // a message that arrives meanwhile counts after a refresh of the page shown
        message(BOB, 88);
        shadowOf(usage).clickMenuItem(R.id.storage_refresh);
        // Polls until the count page's total shows 7.
        MainLooperWait.until("refreshed", () -> app.getString(R.string.data_usage_total_messages, "7").equals(total(counts)));
        // Bob's new message is now the newest, so his row, with 2, moves first, ahead of the
        // group's 2 and Ada's 3.
        assertEquals(Arrays.asList("2", "2", "3"), values(counts));
    }

    // ------------------------------------------------------------------

    private void message(String number, long bytes) {
        // Builds an outgoing one-to-one message to the number's formatted SIP URI.
        EventData data = MessageEventData.newOutgoingMessage(new SipUri(number).buildFormattedUri(), "hello", null);
        save(data, bytes);
    }

    private void group(String id, long bytes) {
        // Group messages take a SipUri of the group id directly, not a formatted URI.
        EventData data = GroupChatEventData.newOutgoingMessage(new SipUri(id), "hi all");
        save(data, bytes);
    }

    private void save(EventData data, long bytes) {
        // Pre-increment, so every saved event is one second newer than the one before.
        data.setTimestamp(mTime += 1000);
        data.setTransferredBytes(bytes);
        data.saveAndFinishProcessing(app);
    }

    /**
     * Finds the page fragment whose KEY_MODE matches, and throws AssertionError when no such page
     * has been added.
     */
    private static DataUsageFragment page(DataUsageActivity usage, int mode) {
        for (Fragment fragment : usage.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataUsageFragment && fragment.getArguments().getInt(DataUsageFragment.KEY_MODE) == mode) {
                return (DataUsageFragment) fragment;
            }
        }
        throw new AssertionError("no page " + mode);
    }

    private static String total(DataUsageFragment page) {
        // Reads the total shown above the page's list.
        return ((TextView) page.getView().findViewById(R.id.data_usage_count)).getText().toString();
    }

    /** The value on each row, newest chat first. */
    private static List<String> values(DataUsageFragment page) {
        ListView list = page.getListView();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            values.add(((TextView) row.findViewById(R.id.data_usage_value)).getText().toString());
        }
        return values;
    }
}
