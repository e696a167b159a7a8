/*
 * Drives the calls log tab end to end under Robolectric against a local web API server. Each test
 * first stores call or voicemail events through the same save path the app uses. It then opens the
 * tab with a filter, waits on the main looper until the list adapter fills, and checks row text
 * and the intents a tap starts. setUp and tearDown start and stop the server around every test.
 * The third test also places a real SIP call and runs the events sync, so its log is filled from
 * the server history instead of local saves.
 */
package unique.packagename.callslog;

import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unique.packagename.AndroidHost;
import unique.packagename.AuthenticatorHostShadow;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.parser.VoicemailEventDataParser;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.features.MediaHost;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.tabs.TabsFragmentActivity;
import webapi.WebApiServer;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorHostShadow.class)
public class CallsLogCursorFragmentTest {

    /**
     * Two numbers used as call partners; they only need to differ so their rows can be told apart.
     */
    private static final String ADA = "48600100200";
    private static final String BOB = "48600100300";
    /**
     * One day in milliseconds, used to push events onto an earlier date: 24 * 3600 * 1000 =
     * 86,400,000, with the L keeping the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        // Signs in a fixed user for the local tests; the SIP test later switches to a freshly
        // signed-up account.
        MediaHost.signedIn("48600000001", "secret");
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void callsOfADayShowAsOneRowPerNumberAndLeadToACallOrTheirDetails() throws Exception {
        long now = System.currentTimeMillis();
        // Three calls fall within the last three minutes and one two days back. Ada's two calls of
        // today are expected to merge into one row, while Bob's call and the older Ada call each
        // get their own, giving the three rows waited for below.
        call(ADA, "Ada", 0, 65, now - 60000, false);
        call(ADA, "Ada", 0, 10, now - 120000, false);
        // The only call saved as new, so the check after opening shows that displaying the log
        // clears the new flag.
        call(BOB, "Bob", 2, 0, now - 180000, true);
        call(ADA, "Ada", 1, 30, now - 2 * DAY, false);

        TabsFragmentActivity tabs = openCallsLog(CallsLogCursorFragment.FILTER_ALL);
        ListView list = list(tabs);
        // The list fills asynchronously after the tab opens, so the test polls until the count
        // reaches 3 instead of asserting straight away.
        MainLooperWait.until("rows", () -> list.getAdapter().getCount() == 3);
        // No call event is left flagged new once the log is shown, which covers Bob's call saved
        // with isNew true.
        assertEquals(0, MediaHost.rows(EventsContract.DataColumns.CONTENT_URI, "type=1 AND new=1").size());

        // Row 0 is the newest group, Ada's calls from one and two minutes ago.
        View recent = row(list, 0);
        assertEquals("Ada", text(recent, R.id.name));
        assertEquals(ADA, text(recent, R.id.contact_number));
        // Row 2 is Ada's call from two days back; formatting now - 2 * DAY as dd.MM.yyyy with the
        // default locale and zone matches the date the row renders.
        View older = row(list, 2);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(now - 2 * DAY)), text(older, R.id.date));

        // A tap on the row body starts a call to the row's number.
        list.performItemClick(recent, 0, list.getItemIdAtPosition(0));
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ADA, call.getStringExtra(CallActivity.EXTRA_CALL_USER));

        // The details button sits inside the row, so it is tapped through AndroidHost.tap on the
        // list. The resulting intent carries the row's event data under "extra_event_data".
        AndroidHost.tap(list, list.getChildAt(0).findViewById(R.id.callslog_list_button_details));
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallsLogInfoActivity.class.getName(), details.getComponent().getClassName());
        EventData shown = details.getParcelableExtra("extra_event_data");
        assertEquals(ADA, shown.getNumber());
    }

    @Test
    public void voicemailFilterListsEachVoicemailAndCallsTheBoxToListen() throws Exception {
        long now = System.currentTimeMillis();
        call(ADA, "Ada", 1, 30, now - 60000, false);
        // 3725 seconds renders as 01:02:05 (3600 + 120 + 5) and 42 seconds as 00:00:42, each after
        // the voicemail title in the number field.
        voicemail(ADA, 3725, 17, now - 120000);
        voicemail(BOB, 42, 18, now - 3 * DAY);

        // The voicemail filter leaves out Ada's ordinary call, so only the two voicemails are
        // counted.
        TabsFragmentActivity tabs = openCallsLog(CallsLogCursorFragment.FILTER_VOICEMAIL);
        ListView list = list(tabs);
        MainLooperWait.until("voicemails", () -> list.getAdapter().getCount() == 2);

        View first = row(list, 0);
        assertEquals(app.getString(R.string.voicemail_notification_title) + " (01:02:05)", text(first, R.id.contact_number));
        assertEquals(app.getString(R.string.voicemail_notification_title) + " (00:00:42)", text(row(list, 1), R.id.contact_number));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(now - 3 * DAY)), text(row(list, 1), R.id.date));

        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // Tapping a voicemail starts a call whose user ends with 17, the id this voicemail was
        // saved with.
        assertEquals("950msg17", call.getStringExtra(CallActivity.EXTRA_CALL_USER));
    }

    @Test
    public void answeredCallFromASipAccountComesBackFromTheHistoryAsAnsweredAndFree() throws Exception {
        // Signs up a fresh account and makes it the current one, so the SIP call and the history
        // sync below run as that user on the local server.
        String[] me = WebApiAccounts.signUp(app, "PL", "48", "600100500");
        WebApiAccounts.useAccount(me[0], me[1]);
        // CallHost registers this user and a second endpoint named sipbob. The finally block stops
        // both even when an assertion fails mid-call.
        CallHost sip = new CallHost().start(me[0], me[1], "sipbob");
        try {
            // sipbob calls this account, and the incoming call must open CallActivity. Its
            // EXTRA_CALL_ID is the handle passed to answerCall, which must return 0.
            int bobCall = PJSIPWrapper.makeCall(sip.bob, "sip:" + me[0] + "@sip.test", false, false);
            int call = sip.awaitStarted(CallActivity.class).getIntExtra("EXTRA_CALL_ID", -1);
            assertEquals(0, PJSIPWrapper.answerCall(call, 200, false));
            PJSIPWrapper.hangupCall(bobCall);
            SyncResult result = new SyncResult();
            // Runs the events sync directly, pulling the answered call from the server history
            // into the local events table. It must finish before the log is opened.
            new EventsSyncAdapter(app, true).onPerformSync(Authenticator.getAccount(app), null, null, null, result);
            assertTrue(!result.hasError());
        } finally {
            sip.stop();
        }

        TabsFragmentActivity tabs = openCallsLog(CallsLogCursorFragment.FILTER_ALL);
        ListView list = list(tabs);
        MainLooperWait.until("row", () -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        // The external marker stays hidden for a call between two app users.
        assertEquals(View.GONE, row.findViewById(R.id.callslog_list_row_external).getVisibility());
        // The synced event is stored with direction 1 and pay 0.
        assertEquals(1, MediaHost.rows(EventsContract.DataColumns.CONTENT_URI, "type=1 AND direction=1 AND pay=0").size());
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent callBack = shadowOf(tabs).getNextStartedActivity();
        assertEquals("sipbob", callBack.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // The default of true makes a missing extra fail, so the call back must be explicitly
        // marked non-external.
        assertFalse(callBack.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, true));
    }

    // ------------------------------------------------------------------

    private TabsFragmentActivity openCallsLog(int filter) {
        // Builds the same intent the app uses to open the tabs screen on the calls log with the
        // given filter. setup runs create through resume, and idling the main looper runs the work
        // posted during start-up.
        Intent intent = TabsFragmentActivity.newInstance(app, TabsFragmentActivity.Tabs.TAB_CALLSLOG, filter);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    private static ListView list(TabsFragmentActivity tabs) {
        // Finds the calls log fragment among the activity's fragments and requires it to be the
        // user-visible tab. An activity without one fails with an AssertionError.
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallsLogCursorFragment) {
                assertTrue(fragment.getUserVisibleHint());
                return ((CallsLogCursorFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no calls log tab");
    }

    /** A call as the call screen logs it when the call ends. */
    private void call(String number, String name, int direction, int seconds, long time, boolean isNew) {
        // The number and name are formatted into a SIP URI, and each event is attached to a thread
        // named after its display name before saving.
        CallEventData data = new CallEventData(new SipUri(number, name).buildFormattedUri(), direction, seconds, isNew);
        data.setTimestamp(time);
        data.setThread(new ThreadData(data, data.getDisplayName()));
        data.saveAndFinishProcessing(app);
    }

    /** A voicemail as the history sync brings it from the web API. */
    private void voicemail(String number, int seconds, int id, long time) throws Exception {
        // The timestamp is sent as UTC text with no zone marker, so the formatter is pinned to UTC
        // and Locale.US to keep the text the same on any machine.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The id goes into both "id" and "mid", the length in seconds into "cd", and the formatted
        // time into "sdt".
        JSONObject json = new JSONObject().put("s", "v").put("id", id).put("rs", number).put("sb", "in").put("sn", "on")
                .put("sdt", utc.format(new Date(time))).put("cd", seconds).put("mid", id).put("new", 1);
        // The parser returns a plain EventData, which is wrapped in VoicemailEventData so that
        // class's save is used.
        EventData parsed = new VoicemailEventDataParser().parse(json, false);
        new VoicemailEventData(parsed).saveAndFinishProcessing(app);
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh view with no recycled view, so the row can be read whether
        // or not the list has laid it out.
        View row = list.getAdapter().getView(position, null, list);
        assertNotNull(row);
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
