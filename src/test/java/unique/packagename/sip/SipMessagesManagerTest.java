package unique.packagename.sip;

import android.app.Application;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;

/** A SIP INFO, broadcast as PJSIPManager does, reaches the info listeners through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class SipMessagesManagerTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void infoXmlReachesTheListeners() {
        final List<String> received = new ArrayList<>();
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(new IOnSipInfoListener() {
            @Override
            public void onSipInfo(SipUri uri, String message) {
                received.add(uri.getUser() + " " + message);
            }
        });

        info("sip:bob@sip.test", "Content-Type: application/xml\r\n\r\n<?xml version=\"1.0\"?><info><gc id=\"7\"/></info>\r\n");
        info("sip:bob@sip.test", "no xml here");

        assertEquals(1, received.size());
        assertEquals("bob <?xml version=\"1.0\"?><info><gc id=\"7\"/></info>", received.get(0));
    }

    private void info(String from, String body) {
        Intent intent = new Intent("com.dalromex.whizxpress.SIP_INFO_MSG");
        intent.putExtra("EXTRA_URI", from);
        intent.putExtra("EXTRA_SIP_INFO_BODY", body);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }
}
