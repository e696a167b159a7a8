/*
 * Takes over AccountManager.addAccount in tests that list it as a shadow. It looks up the app's
 * own authenticator service, creates it and calls its binder's addAccount directly on the calling
 * thread. When the authenticator answers with an intent under KEY_INTENT, the given activity
 * starts it, so a host loop can open that screen. The call then still goes through the parent's
 * addAccount, so the returned future and callbacks behave as Robolectric's do.
 */
package unique.packagename;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android's account manager service that Robolectric leaves out: addAccount binds the
 * authenticator service that the app's manifest declares and starts the screen it answers with.
 */
@Implements(AccountManager.class)
public class AuthenticatorHostShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // The authenticator is found by its standard action, limited to this package so that only
        // the app's own service can match.
        Intent bind = new Intent("android.accounts.AccountAuthenticator")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0);
        // If no authenticator is declared, the method falls through to the parent alone.
        if (info != null) {
            // Granted before the authenticator runs, so any account manager calls it makes are
            // permitted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                // The service is built with the same intent it is bound with, and its onBind
                // result is used in-process, with no real binding.
                IBinder binder = Robolectric.buildService(service, bind).create().get().onBind(bind);
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
                authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle result) {
                        // A null bundle, or one without KEY_INTENT, starts nothing; errors and
                        // continued requests are ignored as well.
                        Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
                        if (intent != null && activity != null) {
                            activity.startActivity(intent);
                        }
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                }, accountType, authTokenType, requiredFeatures,
                        addAccountOptions == null ? new Bundle() : addAccountOptions);
            } catch (ClassNotFoundException | RemoteException e) {
                // A manifest class that fails to load, or a remote failure, ends the test with the
                // cause kept.
                throw new IllegalStateException(e);
            }
        }
        return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity,
                callback, handler);
    }
}
