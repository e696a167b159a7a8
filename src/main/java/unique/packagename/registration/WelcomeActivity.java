/*
 * Entry screen for a user with no account. It keeps the AccountManager callback from its intent
 * and first sends a user who has not seen the intro to the intro screen. Otherwise it offers two
 * ways into SignUpActivity. The pending request is answered only once, in onDestroy, from whatever
 * account exists by then.
 */
package unique.packagename.registration;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragmentActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.intro.IntroActivity;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * First screen of a new user, opened by the account authenticator when the app has no account.
 * The intro is shown once before it; then the user signs up by phone number or logs in. When the
 * welcome flow ends, the AccountManager request that opened it gets the account, or is cancelled
 * if none was made.
 */
public class WelcomeActivity extends VippieFragmentActivity {

    /**
     * The callback of the AccountManager request that opened this screen. It is null when the
     * intent carried none, and it is set back to null once answered so it is never answered twice.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells the AccountManager the request is still being handled by this screen's UI.
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        if (!VippieApplication.getSettings().wasIntroShowed()) {
            // The intro ends by starting Main, which finds no account and opens this screen again.
            startActivity(new Intent(this, IntroActivity.class));
            // This finish also runs onDestroy with isFinishing true. If no account exists yet, the
            // request is therefore answered as cancelled before the intro runs.
            finish();
            // Returning here skips the layout, whose views were never set up for this path.
            return;
        }

        setContentView(R.layout.welcome);
        findViewById(R.id.welcome_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone-number sign-up starts in its own activity; this screen stays below it.
                startActivity(SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this));
            }
        });
        findViewById(R.id.welcome_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SignUpActivity.newInstanceSignUpByEmailOrUsername(WelcomeActivity.this));
            }
        });
    }

    /**
     * Sign-up ends with finishAffinity, which destroys this screen without calling finish(), so the
     * request is answered here.
     */
    @Override
    public void onDestroy() {
        // isFinishing is false when the screen is only being recreated, for example after
        // rotation. The request then stays open, and the new instance continues it from the same
        // intent.
        if (isFinishing() && mAccountAuthenticatorResponse != null) {
            // The account is looked up at destroy time, so an account created during sign-up is
            // reported.
            Account account = Authenticator.getAccount(this);
            if (account != null) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                mAccountAuthenticatorResponse.onResult(result);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so a later pass cannot answer the same request again.
            mAccountAuthenticatorResponse = null;
        }
        super.onDestroy();
    }
}
