/*
 * Parses one history-sync JSON record with MessageEventDataParser, varying only "sb" and "ms", and
 * folds the result into a short string of state and flags so one list of assertions covers every
 * case; a separate check shows a command body is not saved.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.events.data.EventData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Messages from the history sync (the web API's "m" events): the box and message status give the state, unread flag
 * and whether a receipt is still to be sent; a command body is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageEventDataParserTest {

    private static String state(String box, String status) throws Exception {
        JSONObject json = new JSONObject().put("s", "m").put("id", 5).put("rs", "48600100202").put("sb", box)
                .put("sn", "on").put("sdt", "2021-03-05T10:20:30").put("ms", status).put("mid", "ab12")
                .put("mb", "hello");
        EventData data = new MessageEventDataParser().parse(json, true);
        assertEquals("hello", data.getMessageBody());
        // For example state 0, isNew true and dirty 1 give "0 new dirty".
        return data.getState() + (data.isNew() ? " new" : "") + (data.getDirty() > 0 ? " dirty" : "");
    }

    @Test
    public void statusOfSyncedMessagesFollowsBoxAndStatus() throws Exception {
        // Incoming states run 0, 1, 2 for "s", "d", "r" and outgoing ones 1, 2, 3, one step
        // higher; only the incoming "s" is left dirty.
        assertEquals("0 new dirty", state("in", "s"));
        assertEquals("1 new", state("in", "d"));
        assertEquals("2", state("in", "r"));
        assertEquals("1", state("out", "s"));
        assertEquals("2", state("out", "d"));
        assertEquals("3", state("out", "r"));

        JSONObject command = new JSONObject().put("s", "m").put("sb", "in").put("ms", "s").put("mid", "c1")
                .put("mb", "SIPLINK_COMMAND:contacts add:{}");
        // A body starting with "SIPLINK_COMMAND:" makes the event ineligible to save.
        assertFalse(new MessageEventDataParser().parse(command, true).isEligibleToSave());
    }
}
