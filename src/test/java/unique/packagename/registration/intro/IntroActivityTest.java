/*
 * Tests the intro, which has a single page whose button already shows the end text. Both skip and
 * Back end the intro: the shown flag is set, Main is started and the intro finishes, which
 * assertIntroEnded checks.
 */
package unique.packagename.registration.intro;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theOnePageEndsTheIntroAndReturnsToMain() {
        // The flag starts unset, which is what lets the test see it change.
        assertFalse(VippieApplication.getSettings().wasIntroShowed());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Idling lets the pager and its adapter fill in before the page count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((android.support.v4.view.ViewPager) intro.findViewById(R.id.viewpager)).getAdapter().getCount());
        // With only one page, the button shows the end text from the start.
        assertEquals(mApp.getString(R.string.intro_end), ((TextView) intro.findViewById(R.id.go)).getText().toString());

        intro.findViewById(R.id.skip).performClick();
        assertIntroEnded(intro);
    }

    @Test
    public void backAlsoEndsTheIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.onBackPressed();
        assertIntroEnded(intro);
    }

    private void assertIntroEnded(IntroActivity intro) {
        // The flag is what the welcome screen reads to skip the intro next time.
        assertTrue(VippieApplication.getSettings().wasIntroShowed());
        Intent main = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
