package unique.packagename.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.AndroidHost;
import unique.packagename.Main;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.tabs.TabsFragmentActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** vippie:// links as Main hands them on when the app is opened through one. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksHandlerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A bare activity built through its full lifecycle serves as the caller the handler launches
     * from.
     */
    private final Activity mMain = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void callLinksPlaceFreePaidAndVideoCalls() {
        Intent free = follow("vippie://call?number=2222&type=free", CallActivity.class);
        assertEquals("2222", free.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // Passing true as the default means the assertion fails if the extra is missing, so the
        // handler must set it and set it to false.
        assertFalse(free.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, true));
        assertFalse(free.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, true));

        Intent paid = follow("vippie://call?number=48600100200&type=paid", CallActivity.class);
        assertEquals("48600100200", paid.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // Here the default is false, so a paid call must carry the external flag set to true.
        assertTrue(paid.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, false));

        Intent video = follow("vippie://video?number=3333", CallActivity.class);
        assertEquals("3333", video.getStringExtra(CallActivity.EXTRA_CALL_USER));
        assertTrue(video.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));
    }

    @Test
    public void messageLinkOpensTheConversationWithItsText() {
        // The number's plus, spaces and hyphens are reduced to digits, and each "AMP" in the query
        // values comes out as an ampersand in the text.
        Intent chat = follow("vippie://message?number=+48 600-100-200&text=hiAMPbye&type=freeAMPsip",
                TabsFragmentActivity.class, MessagesFragmentActivity.class);
        SipUri to = (SipUri) chat.getParcelableExtra("EXTRA_URI");
        assertEquals("48600100200", to.getUser());
        assertFalse(to.isExternal());
        assertEquals("hi&bye", chat.getStringExtra("EXTRA_TEXT"));

        Intent sms = follow("vippie://message?number=600100200&text=hi&type=sms",
                TabsFragmentActivity.class, MessagesFragmentActivity.class);
        // An "sms" type gives an external SIP uri, unlike the free type above.
        assertTrue(((SipUri) sms.getParcelableExtra("EXTRA_URI")).isExternal());
    }

    @Test
    public void screenLinksOpenTheirScreenOverTheHomeTabs() {
        follow("vippie://profile_details", TabsFragmentActivity.class, DetailsActivity.class);
        follow("vippie://profile", TabsFragmentActivity.class, MyProfileActivity.class);

        Intent voicemail = follow("vippie://voicemail", TabsFragmentActivity.class);
        assertEquals(TabsFragmentActivity.Tabs.TAB_CALLSLOG.getValue(), voicemail.getIntExtra("start_tab_extra", -1));
        // The voicemail link opens the calls-log tab with filter value 4 passed in the start
        // extra.
        assertEquals(4, voicemail.getIntExtra("start_filter_extra", -1));
        Intent texts = follow("vippie://text_history", TabsFragmentActivity.class);
        assertEquals(TabsFragmentActivity.Tabs.TAB_MESSAGES.getValue(), texts.getIntExtra("start_tab_extra", -1));
        // CLEAR_TOP lets an existing home screen be brought forward instead of stacking a new one.
        assertTrue((texts.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        follow("vippie://dialpad", TabsFragmentActivity.class, DialerFragmentActivity.class);
        // the user is signed in already: sign-up and log-in links open the home screen
        follow("vippie://signup", TabsFragmentActivity.class);
        follow("vippie://login", TabsFragmentActivity.class);

        // other links are left to Main
        assertFalse(DeepLinksHandler.handleIntent(mMain, link("vippie://nothing")));
        // An intent with no data is also refused.
        assertFalse(DeepLinksHandler.handleIntent(mMain, new Intent(mApp, Main.class)));
        // Neither refused intent may start anything.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void linkSentToMainWithAnAccountOpensItsScreenOverOneHomeScreen() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running for later tests.
        WebApiAccounts.startServer();
        try {
            WebApiAccounts.useAccount("48600100200", "secret");
            Authenticator.registerAppAccount(mApp, "48600100200", "secret", "secret");
            AndroidHost host = new AndroidHost(null);
            host.deliver(link("vippie://help"));
            // waitFor gives the chain up to twenty seconds to reach the help screen before the
            // test fails.
            assertNotNull(host.waitFor(HelpActivity.class, Duration.ofSeconds(20)));
            host.run(1000);
            List<String> reached = new ArrayList<>();
            for (Activity activity : host.reached()) {
                reached.add(activity.getClass().getSimpleName());
            }
            // The exact list proves that only one home screen sits between Main and the help
            // screen.
            assertEquals(Arrays.asList("Main", "TabsFragmentActivity", "HelpActivity"), reached);
        } finally {
            WebApiServer.stop();
        }
    }

    /**
     * Every link is an ACTION_VIEW intent whose data is the parsed uri.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Hands the link on as Main does, checks the screens it opened in turn and returns the last one. */
    private Intent follow(String uri, Class<?>... screens) {
        // A true return means the handler took the link and Main need not go on with it.
        assertTrue(DeepLinksHandler.handleIntent(mMain, link(uri)));
        Intent last = null;
        // the most recent start comes first
        for (int i = screens.length - 1; i >= 0; i--) {
            Intent started = shadowOf(mApp).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The first intent popped is the most recent start, which matches the last expected
            // screen, so that one is kept and returned.
            last = last == null ? started : last;
        }
        // Once every expected screen has been matched, no further start may remain queued.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        return last;
    }
}
