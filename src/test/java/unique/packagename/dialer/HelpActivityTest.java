/*
 * Tests the help screen. The drawer's MenuHelp action starts HelpActivity from a plain
 * FragmentActivity, and the test then builds HelpActivity from that same intent. It checks the
 * version label and clicks each link in turn, reading the activity each click starts.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.menu.MenuHelp;
import unique.packagename.version.VParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, opened from the drawer: the FAQ page, feedback, the app's social pages and its version. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void drawerEntryOpensHelpWithItsLinks() {
        // A bare FragmentActivity is enough for the menu action to start activities from.
        FragmentActivity drawer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new MenuHelp().performAction(drawer);
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), open.getComponent().getClassName());

        // The screen is built from the exact intent the drawer started.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_version)).getText().toString()
                .contains(VippieApplication.getAppVersion()));
        help.findViewById(R.id.help_faq).performClick();
        Intent faq = shadowOf(help).getNextStartedActivity();
        assertEquals(SimpleWebView.class.getName(), faq.getComponent().getClassName());
        // The FAQ opens in the app's own SimpleWebView, with its address passed under "extra_uri".
        assertEquals(VParameters.HELP_LINK_FAQ, faq.getStringExtra("extra_uri"));
        help.findViewById(R.id.help_send_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.help_twitter).performClick();
        Intent twitter = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        // The social link opens outside the app through ACTION_VIEW with the link as data.
        assertEquals(Uri.parse(VParameters.HELP_LINK_TWITTER), twitter.getData());
    }
}
