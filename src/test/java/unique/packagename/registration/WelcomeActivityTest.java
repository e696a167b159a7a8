/*
 * Drives the welcome screen. On a first launch it hands over to the intro and finishes; once the
 * intro flag is set, its two buttons open SignUpActivity with the number sign-up or the username
 * log-in fragment. It also checks that an AccountAuthenticatorResponse passed in the intent is
 * answered when the activity ends: cancelled if no account exists, otherwise with the account's
 * name and type. introShown writes the flag the welcome screen reads during setup, and
 * openedScreen builds the screen from the next started intent.
 */
package unique.packagename.registration;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void introComesFirstThenSignUpOrLogIn() {
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With the intro flag still unset, the welcome screen starts IntroActivity and finishes
        // itself.
        assertEquals(IntroActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The flag has to be set before the next build, because the screen decides during setup.
        introShown();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_sign_up).performClick();
        // openedScreen consumes the next started intent, so each click must be followed by exactly
        // one call.
        assertTrue(openedScreen() instanceof SignUpByNumberFragment);
        welcome.findViewById(R.id.welcome_log_in).performClick();
        assertTrue(openedScreen() instanceof LogInByUsernameFragment);
    }

    @Test
    public void accountManagerRequestIsAnsweredWhenTheFlowEnds() {
        introShown();
        // Slot 0 receives onResult's bundle and slot 1 the onError code; a slot that no callback
        // filled stays null.
        final Object[] answer = new Object[2];
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                answer[1] = code;
            }
        });
        Intent intent = new Intent(mApp, WelcomeActivity.class).putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // left without an account: cancelled
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // Finishing and then taking the lifecycle down to destroy is what makes the screen answer
        // the pending response.
        left.get().finish();
        left.pause().stop().destroy();
        // No account was registered, so the request is cancelled and no result is sent.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, answer[1]);
        assertNull(answer[0]);

        // sign-up ends with the account made
        ActivityController<WelcomeActivity> signedUp = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // The account is created while this screen is open, so when it ends it answers with a
        // result instead of a cancel.
        Authenticator.registerAppAccount(mApp, "48600100200", "pass", "pass");
        signedUp.get().finish();
        signedUp.pause().stop().destroy();
        // Only slot 0 is read here, because slot 1 still holds the cancel code from the first
        // part.
        Bundle result = (Bundle) answer[0];
        assertEquals("48600100200", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(mApp.getString(R.string.account_type), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    private static void introShown() {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get(SettingsEditor.KEY_INTRO_SHOWED).setValue(true);
        // commit makes the flag visible to the next welcome screen.
        editor.commit();
    }

    /** Opens the screen the welcome screen started and returns the fragment it shows. */
    private Fragment openedScreen() {
        Intent started = shadowOf(mApp).getNextStartedActivity();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, started).setup().get();
        // Idling runs the fragment transaction SignUpActivity posted, so the content fragment can
        // be found.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }
}
