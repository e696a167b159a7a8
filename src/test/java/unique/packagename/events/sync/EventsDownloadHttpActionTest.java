/*
 * Runs two accounts on one local web API server: the first, selected with useAccount, creates a
 * group with the second as member and sends it a message; then the second is selected and
 * EventsDownloadHttpAction fetches its history, where the message must appear under the
 * confirmation id the send returned. The server is started before and stopped after each test.
 */
package unique.packagename.events.sync;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcSendMessageAction;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EventsDownloadHttpActionTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void messageOfOneAccountReachesTheOtherThroughHistorySync() throws Exception {
        String[] ada = WebApiAccounts.signUp(mContext, "PL", "48", "600300400");
        String[] bob = WebApiAccounts.signUp(mContext, "GB", "44", "7700900456");

        WebApiAccounts.useAccount(ada[0], ada[1]);
        HttpActionResponse created = HttpRequestTask.execute(mContext,
                new GcCreateAction("Team", "[{\"l\":\"" + bob[0] + "\",\"dn\":\"Bob\"}]"));
        assertEquals(HttpActionResponse.Status.OK, created.getStatus());
        // Result 1 of the create is the group id; the send's result 0 below is the message's
        // confirmation id, used as the map key.
        String groupId = created.getResults()[1];
        HttpActionResponse sent = HttpRequestTask.execute(mContext, new GcSendMessageAction(groupId, "Hello Bob"));
        assertEquals(HttpActionResponse.Status.OK, sent.getStatus());

        WebApiAccounts.useAccount(bob[0], bob[1]);
        // With true the action sends no Range header, as downloadRequestAndReplyRules shows, so
        // the whole history is fetched.
        HttpActionResponse history = HttpRequestTask.execute(mContext, new EventsDownloadHttpAction(mContext, true));
        assertEquals(HttpActionResponse.Status.OK, history.getStatus());
        EventData message = ((EventDataMap) history.getObj()).getConfirmationIdMap().get(sent.getResults()[0]);
        assertNotNull(message);
        assertEquals("Hello Bob", message.getData("data1"));
        // A group message arrives under the group id as its number, with direction 1.
        assertEquals(groupId, message.getNumber());
        assertEquals(1, message.getDirection());
    }
}
