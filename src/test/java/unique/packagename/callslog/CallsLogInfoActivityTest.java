/*
 * Opens the call details screen for a single number the way the calls log does, after saving call
 * events locally. It then checks what the screen shows and which activities its buttons start.
 * open queries the grouped calls log for the number and turns the newest group row into
 * CallEventData for CallsLogInfoActivity.newInstance, so saved calls must exist before it runs.
 * Each test signs up a fresh account on a local web API server in setUp, and the paid screen's
 * rate lookup goes to that server.
 */
package unique.packagename.callslog;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.features.MediaHost;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.widget.LinearListView;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsLogInfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        // The returned login and password sign the app in as the new user.
        String[] me = WebApiAccounts.signUp(app, "PL", "48", "600300501");
        MediaHost.signedIn(me[0], me[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void paidCallsToANumberShowWithTheirRatesAndWaysToCallOrTextIt() throws Exception {
        long now = System.currentTimeMillis();
        // The trailing true builds an external number, which call() marks as paid. Both calls
        // share the number, so they land in one group.
        call(new SipUri("48225550199", null, 0, null, true), 0, 125, now - 60000);
        call(new SipUri("48225550199", null, 0, null, true), 2, 0, now - 120000);

        CallsLogInfoActivity info = open("48225550199");
        // An external number with no name is shown with a leading plus.
        assertEquals("+48225550199", text(info, R.id.callslog_info_name));
        // Both calls of the group appear in the history list.
        assertEquals(2, ((LinearListView) info.findViewById(R.id.contact_callog_incoming)).getChildCount());
        assertEquals(View.VISIBLE, info.findViewById(R.id.int_call).getVisibility());
        // Call and SMS rates arrive from the server after the screen opens, so the test waits
        // until both fields are filled. The assertion messages print the text on failure.
        MainLooperWait.until("rates", () -> !text(info, R.id.call_rate).isEmpty() && !text(info, R.id.sms_rate).isEmpty());
        assertTrue(text(info, R.id.call_rate), text(info, R.id.call_rate).contains("0.02"));
        assertTrue(text(info, R.id.sms_rate), text(info, R.id.sms_rate).contains("0.05"));

        info.findViewById(R.id.int_call).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("48225550199", call.getStringExtra(CallActivity.EXTRA_CALL_USER));

        // Adding the number as a new contact hands off an ACTION_INSERT intent and closes the
        // details screen.
        info.findViewById(R.id.panel_found_user_add_new).performClick();
        Intent add = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertTrue(info.isFinishing());
    }

    @Test
    public void freeCallsToAUserLeadToACallAVideoCallOrTheChat() throws Exception {
        // A named number without the external flag, so the screen offers video and chat.
        call(new SipUri("48600300502", "Ewa"), 1, 40, System.currentTimeMillis() - 60000);

        CallsLogInfoActivity info = open("48600300502");
        assertEquals("Ewa", text(info, R.id.callslog_info_name));
        assertEquals(1, ((LinearListView) info.findViewById(R.id.contact_callog_incoming)).getChildCount());

        info.findViewById(R.id.freevid).performClick();
        Intent video = shadowOf(info).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("48600300502", video.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // The default is false here, so only an explicit true passes.
        assertTrue(video.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));

        info.findViewById(R.id.freesms).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        // The chat receives the partner as a SipUri under "EXTRA_URI", whose user is the bare
        // number.
        assertEquals("48600300502", ((SipUri) chat.getParcelableExtra("EXTRA_URI")).getUser());
    }

    // ------------------------------------------------------------------

    private void call(SipUri uri, int direction, int seconds, long time) {
        CallEventData data = new CallEventData(uri.buildFormattedUri(), direction, seconds, false);
        data.setTimestamp(time);
        data.setThread(new ThreadData(data, data.getDisplayName()));
        // Only external numbers are marked paid, matching the paid and free cases the two tests
        // check.
        if (uri.isExternal()) {
            data.setPay(true);
        }
        data.saveAndFinishProcessing(app);
    }

    /** The details of the number's row in the calls log, opened as the row's details button opens them. */
    private CallsLogInfoActivity open(String number) throws Exception {
        // Uses the date-grouped view, keeps call types 1 and 2 for this number, and sorts newest
        // first. A failing moveToFirst means no call was saved for the number.
        Cursor cursor = app.getContentResolver().query(EventsContract.DataColumns.CONTENT_GROUP_BY_DATE_URI,
                EventsContract.DataColumns.AGGREGATE_PROJECTION, "type in (1,2) AND number=?", new String[]{number}, "timestamp DESC");
        assertTrue(cursor.moveToFirst());
        // The row is read before the cursor is closed.
        CallEventData row = new CallEventData(cursor);
        cursor.close();
        CallsLogInfoActivity info = Robolectric.buildActivity(CallsLogInfoActivity.class,
                CallsLogInfoActivity.newInstance(app, row)).setup().get();
        ShadowLooper.idleMainLooper();
        return info;
    }

    private static String text(CallsLogInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
