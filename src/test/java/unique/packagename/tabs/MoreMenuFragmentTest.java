package unique.packagename.tabs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.registration.signup.action.WebApiAccounts;
import unique.packagename.settings.SettingsActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of the home screen: the user's name from the profile and the menu entries. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuFragmentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        VippieApplication.setHelloCheck(false);
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mApp, "PL", "48", "600100200");
        WebApiAccounts.useAccount(account[0], account[1]);
        Authenticator.registerAppAccount(mApp, account[0], account[1], account[1]);
        final AtomicBoolean uploaded = new AtomicBoolean();
        UserProfileProvider.getMyProfile().edit().setFirstName("Ada").setLastName("Lovelace")
                .commitAndUpload(mApp, new UserProfileProvider.OnProfileListener() {
                    @Override
                    public void onProfileDownloaded(IUserProfile profile) {
                        uploaded.set(true);
                    }

                    @Override
                    public void onProfileError() {
                    }
                });
        MainLooperWait.until("the profile upload", uploaded::get);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void drawerShowsTheUserAndOpensEachEntry() throws Exception {
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.newInstance(mApp)).setup().get();
        ShadowLooper.idleMainLooper();
        final View drawer = tabs.findViewById(R.id.left_drawer);
        MainLooperWait.until("the user's name", () -> "Ada\nLovelace".equals(
                ((TextView) drawer.findViewById(R.id.profile_top_username)).getText().toString()));

        ViewGroup entries = drawer.findViewById(R.id.main_menu);
        String[] titles = {mApp.getString(R.string.more_my_profile), mApp.getString(R.string.more_account),
                mApp.getString(R.string.more_tell_friends), mApp.getString(R.string.more_settings),
                mApp.getString(R.string.more_help)};
        Class<?>[] screens = {MyProfileActivity.class, AccountFragmentActivity.class, TellFriendActivity.class,
                SettingsActivity.class, HelpActivity.class};
        assertEquals(titles.length, entries.getChildCount());
        ShadowActivity shadow = shadowOf(tabs);
        for (int i = 0; i < titles.length; i++) {
            View entry = entries.getChildAt(i);
            assertEquals(titles[i], ((TextView) entry.findViewById(R.id.main_menu_entry_label)).getText().toString());
            entry.findViewById(R.id.main_menu_entry).performClick();
            if (i == 0) {
                ShadowActivity.IntentForResult profile = shadow.getNextStartedActivityForResult();
                assertEquals(MyProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
                assertEquals(MoreMenuFragment.REQUEST_CODE_PROFILE, profile.requestCode);
            } else {
                assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            }
        }

        // Back closes the open drawer before it leaves the home screen
        DrawerLayout layout = tabs.findViewById(R.id.drawer_layout);
        tabs.setDrawerState(true);
        frames(tabs);
        assertEquals(mApp.getString(R.string.more_menu), tabs.getSupportActionBar().getTitle().toString());
        tabs.onBackPressed();
        frames(tabs);
        assertFalse(layout.isDrawerOpen(drawer));
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    /** Half a second of display frames, which run the drawer's slide. */
    private static void frames(TabsFragmentActivity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
        ShadowLooper.idleMainLooper();
    }
}
