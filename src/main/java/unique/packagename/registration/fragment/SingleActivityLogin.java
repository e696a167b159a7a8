/*
 * Activity shell for the login screen. It supplies a new LoginFragment and can open activation by
 * an operator code.
 */
package unique.packagename.registration.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.activation.ActivationViaOperatorCodeActivity;
import unique.packagename.registration.id.LoginFragment;

/**
 * Hosts the login by user id, e-mail or number. Extras of the starting intent (user id, password,
 * country position) are read by the fragment itself.
 */
public class SingleActivityLogin extends InnerActivity {

    @Override
    public Fragment getFragment() {
        // A new fragment is made on each call; it reads the intent extras on its own.
        return LoginFragment.newInstance();
    }

    /**
     * Opens provisioning: the account is set up from the code given by the operator.
     */
    public void showProvisioningFragment() {
        // The login screen stays below, so Back from provisioning returns to it.
        startActivity(new Intent(this, ActivationViaOperatorCodeActivity.class));
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser() {
        return false;
    }
}
