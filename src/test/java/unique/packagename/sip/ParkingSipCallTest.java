package unique.packagename.sip;

import android.content.Intent;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallHost;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A call announced by push: answering it on the call screen picks up the parked call. */
@RunWith(RobolectricTestRunner.class)
public class ParkingSipCallTest {

    private final CallHost mHost = new CallHost();

    @Before
    public void setUp() throws Exception {
        mHost.start("alice", "secret");
    }

    @After
    public void tearDown() throws Exception {
        mHost.stop();
    }

    @Test
    public void answeringAPushedCallCallsTheParkingWithItsReplacesHeader() throws Exception {
        push("key", "ic", "cl", "bob", "cdn", "Bob", "ci", "call-7;to-tag=1;from-tag=2");
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));
        CallActivity activity = controller.get();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.active_call_uri)).getText().toString());
        assertEquals("Incoming", ((TextView) activity.findViewById(R.id.active_call_time)).getText().toString());
        assertTrue(activity.findViewById(R.id.active_main_accept_call).performClick());

        final int[] parked = {-1};
        MainLooperWait.until("parked call picked up", () -> (parked[0] = CallHost.findCall("<sip:9999@sip.test", "state 5")) >= 0);
        assertTrue(PJSIPWrapper.getCallInfo(parked[0]).contains("replaces call-7;to-tag=1;from-tag=2"));
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void missedCallPushEndsThePushedCall() throws Exception {
        push("key", "ic", "cl", "bob", "cdn", "Bob");
        ActivityController<CallActivity> controller = CallHost.open(mHost.awaitStarted(CallActivity.class));

        push("key", "mc", "cl", "bob", "cdn", "Bob");
        Intent missed = mHost.awaitStarted(CallActivity.class);
        assertTrue(missed.getBooleanExtra(CallActivity.EXTRA_END_PUSH_CALL, false));
        controller.newIntent(missed);
        MainLooperWait.until("pushed call ended", () -> controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private static void push(String... keysAndValues) {
        // as onMessageReceived hands on the message's data (RemoteMessage.getData needs androidx.collection, which
        // the build does not bring)
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).handlePushEvent(data);
    }
}
