/*
 * Checks that the image loader's downloader sends the active account's Basic credentials only to
 * the host set as the web API server. A local HTTP server records each request's path and
 * Authorization header. The test points the web server setting at that server, selects an account,
 * then fetches one URL on the configured host and one under a different host name.
 */
package unique.packagename;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;

/** The image loader's downloader: pictures from the app's web API server and from other hosts (link previews, place icons). */
@RunWith(RobolectricTestRunner.class)
public class CommonDownloaderTest {

    @Test
    public void accountCredentialsGoToTheWebApiServerOnly() throws Exception {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's threads, hence the synchronized list; a missing
            // header is recorded as "null".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            SettingsEditor editor = VippieApplication.getSettings().getEditor();
            // Makes the local server the web API server, so the first fetch counts as one to the
            // app's own server.
            editor.setSetting(SettingsEditor.KEY_WEB_SERVER_URL, "http://127.0.0.1:" + port);
            editor.commit();
            WebApiAccounts.useAccount("ada", "secret");
            Application app = RuntimeEnvironment.getApplication();

            fetch(new CommonDownloader(app), "http://127.0.0.1:" + port + "/avatar/ada");
            // www.example.com is this machine too, but another host to the app
            fetch(new CommonDownloader(app), "http://www.example.com:" + port + "/icon.png");
            // The expected header is "Basic " followed by the Base64 of login, colon and password
            // in UTF-8.
            String basic = "Basic " + Base64.getEncoder().encodeToString("ada:secret".getBytes(StandardCharsets.UTF_8));
            assertEquals("/avatar/ada " + basic, requests.get(0));
            assertEquals("/icon.png null", requests.get(1));
        } finally {
            server.stop(0);
        }
    }

    private static void fetch(CommonDownloader downloader, String url) throws Exception {
        // The stream is read to the end so the request finishes before the recorded requests are
        // checked.
        InputStream in = downloader.getStream(url, null);
        while (in.read() >= 0) {
            // the whole picture
        }
        in.close();
    }
}
