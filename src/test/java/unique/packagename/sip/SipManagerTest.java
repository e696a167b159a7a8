package unique.packagename.sip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The manifest's SIP service receiver hands each broadcast's action to the handler that is bound to it. */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SipManager.SipServiceReceiver.handler = null;
    }

    @Test
    public void serviceBroadcastReachesTheBoundHandler() {
        final List<Object> actions = new ArrayList<>();
        send("com.dalromex.whizxpress.SERVICE_INITED"); // no handler yet: dropped
        SipManager.SipServiceReceiver.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                actions.add(msg.what + " " + msg.obj);
            }
        };

        send("com.dalromex.whizxpress.SERVICE_ALREADY_INITED");

        assertEquals(1, actions.size());
        assertEquals("0 com.dalromex.whizxpress.SERVICE_ALREADY_INITED", actions.get(0));
    }

    private void send(String action) {
        mContext.sendBroadcast(new Intent(action).setComponent(new ComponentName(mContext, SipManager.SipServiceReceiver.class)));
        ShadowLooper.idleMainLooper();
    }
}
