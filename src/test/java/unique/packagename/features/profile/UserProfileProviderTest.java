/*
 * Round-trips the user's profile through the server. Fields are edited and uploaded, the local
 * copy is wiped, and a forced fetch must bring the same values back along with the phone from
 * sign-up. The upload and the fetch both report through Listener, whose await pumps the main
 * looper until one of its callbacks has run.
 */
package unique.packagename.features.profile;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import unique.packagename.MainLooperWait;
import unique.packagename.registration.signup.action.WebApiAccounts;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserProfileProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WebApiAccounts.startServer();
        String[] account = WebApiAccounts.signUp(mContext, "PL", "48", "600200300");
        WebApiAccounts.useAccount(account[0], account[1]);
    }

    @After
    public void tearDown() {
        WebApiServer.stop();
    }

    @Test
    public void profileIsSavedAndReadBack() throws Exception {
        Listener saved = new Listener();
        UserProfileProvider.getMyProfile().edit().setFirstName("Ada").setLastName("Lovelace").setCity("London")
                .commitAndUpload(mContext, saved);
        // await returns false when onProfileError was called, and the assertion then fails with
        // this message.
        assertTrue("upload refused", saved.await());

        // After clearing, the first name is empty, which proves the values checked later come from
        // the server and not from the local copy.
        UserProfileProvider.clearAllData();
        assertEquals("", UserProfileProvider.getMyProfile().getFirstName());

        Listener fetched = new Listener();
        UserProfileProvider.fetchMyProfileIfNeeded(mContext, fetched, true);
        assertTrue("download failed", fetched.await());
        IUserProfile profile = UserProfileProvider.getMyProfile();
        assertEquals("Ada", profile.getFirstName());
        assertEquals("Lovelace", profile.getLastName());
        assertEquals("London", profile.getCity());
        // The phone is the country code and the number given to signUp, 48 followed by 600200300.
        assertEquals("48600200300", profile.getPhone());
    }

    /** Waits for the profile task, whose result comes back on the main looper. */
    private static class Listener implements UserProfileProvider.OnProfileListener {
        /**
         * Stays null until either callback runs, so await can tell no answer yet from a failure.
         */
        private final AtomicReference<Boolean> mResult = new AtomicReference<>();

        @Override
        public void onProfileDownloaded(IUserProfile user) {
            mResult.set(true);
        }

        @Override
        public void onProfileError() {
            mResult.set(false);
        }

        boolean await() throws Exception {
            MainLooperWait.until("an answer", () -> mResult.get() != null);
            // Unboxes to true after a download and to false after an error.
            return mResult.get();
        }
    }
}
