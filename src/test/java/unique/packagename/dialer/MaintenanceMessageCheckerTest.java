/*
 * Tests MaintenanceMessageChecker against the local web API server. The test starts the server,
 * announces a maintenance text on it, and checks that the checker passes exactly that text once to
 * the callback given to its constructor. The server is stopped after each test.
 */
package unique.packagename.dialer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;

/** The maintenance message document on the app's host (fixed in the code, answered by the stand-in on 127.0.0.1:80). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceMessageCheckerTest {

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void messageOfTheDocumentIsHandedOn() throws Exception {
        WebApiServer.start(0);
        WebApiServer.announceMaintenance("Calls may drop tonight from 01:00 to 02:00 UTC.");
        List<String> messages = new ArrayList<>();
        // The list is checked straight after the call, so the text has to have been delivered by
        // the time checkForMessages returns.
        new MaintenanceMessageChecker(messages::add).checkForMessages();
        assertEquals(Collections.singletonList("Calls may drop tonight from 01:00 to 02:00 UTC."), messages);
    }
}
