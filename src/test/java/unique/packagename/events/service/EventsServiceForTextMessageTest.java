/*
 * Signs in and registers a peer through ChatHost, takes the active network away, starts
 * EventsServiceForTextMessage and saves an outgoing message as the conversation would, then checks
 * its row stays at state 0. It then restores a connected network, broadcasts the connectivity
 * change and polls the provider until the state rises; ChatHost is stopped after each test.
 */
package unique.packagename.events.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvatra.sip.SipUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.ChatHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message written while offline waits in the events provider and goes out once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class EventsServiceForTextMessageTest {

    private final ChatHost mHost = new ChatHost();

    @After
    public void tearDown() throws Exception {
        mHost.stop();
    }

    @Test
    public void messageQueuedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        mHost.signIn();
        mHost.registerPeer();
        ConnectivityManager connectivity = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the restored network has the same type as the original.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device offline before the service starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        EventsServiceForTextMessage.startService(mHost.app);

        // as the conversation sends a typed message
        MessageEventData message = MessageEventData.newOutgoingMessage(
                new SipUri(mHost.peer, ChatHost.SERVER, null, "").buildFormattedUri(), "Written offline", null);
        message.saveForProcessing(mHost.app);
        // Two seconds of looper time and a real pause give the service every chance to send; state
        // 0 proves it held the message back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(0, state());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                online.getType(), 0, true, NetworkInfo.State.CONNECTED));
        // Setting the network alone notifies nobody; this broadcast is what the service reacts to.
        mHost.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls for up to 20 real seconds, advancing the looper a second at a time so scheduled
        // work runs between checks.
        long end = System.currentTimeMillis() + 20000;
        while (state() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        // Any state past 0 counts, since the message may move beyond sent before the check.
        assertTrue("state " + state(), state() >= 1);
    }

    private int state() {
        Cursor c = mHost.app.getContentResolver().query(EventsContract.Message.CONTENT_URI, null,
                "data1='Written offline' AND direction=0", null, null);
        assertTrue(c.moveToFirst());
        int state = c.getInt(c.getColumnIndex("state"));
        c.close();
        return state;
    }
}
