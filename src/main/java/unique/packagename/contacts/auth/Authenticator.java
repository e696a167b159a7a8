/*
 * Connects the app to the Android account framework for the single account type named by the
 * account_type string resource. The system calls addAccount, getAuthToken and
 * getAccountRemovalAllowed. addAccount sends the user to the welcome screen, or to a screen that
 * only reports failure when an account already exists. The static helpers let app code create the
 * account with registerAppAccount and read it back with hasAccount and getAccount. The remaining
 * callbacks return null.
 */
package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.WelcomeActivity;

public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "Authenticator";

    private Context mContext;

    public Authenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {

        final Bundle result = new Bundle();
        // Only one app account is allowed; when one already exists the returned bundle opens the
        // screen that says so.
        if (hasAccount(mContext)) {
            final Bundle bundle = new Bundle();
            final Intent i = new Intent(mContext, AccountAuthenticatorFailActivity.class).putExtra(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            bundle.putParcelable(AccountManager.KEY_INTENT, i);
            return bundle;
        }

        // With no account yet, the returned intent opens the welcome screen and carries the
        // framework's response object under the standard extra key.
        final Intent i = new Intent(mContext, WelcomeActivity.class);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, i);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    /**
     * Passing the empty name means any account of the app type counts.
     */
    public static Boolean hasAccount(Context ctx) {
        return hasAccount(ctx, "");
    }

    /**
     * With auth empty this returns true as soon as one account exists; otherwise it walks the
     * accounts and matches by exact name. Example: with accounts a and b, auth b gives true and
     * auth c gives false. Any exception from the lookup is logged and read as false.
     */
    private static Boolean hasAccount(Context ctx, String auth) {
        try {
            Account accountArray[] = AccountManager.get(ctx).getAccountsByType(ctx.getString(R.string.account_type));
            if (accountArray != null && accountArray.length > 0 && "".equals(auth)) return true;
            for (int i = 0; i < accountArray.length; i++) {
                if (accountArray[i].name.equals(auth)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "hasAccount error: " + e);
        }
        return false;
    }

    /**
     * Returns the first account of the app type, or null when there is none or the lookup throws.
     */
    public static Account getAccount(Context ctx) {
        try {
            Account accountArray[] = AccountManager.get(ctx).getAccountsByType(ctx.getString(R.string.account_type));
            if (accountArray != null && accountArray.length > 0) return accountArray[0];
        } catch (Exception e) {
            Log.w(TAG, "getAccount error: " + e);
        }
        return null;
    }

    /**
     * id is stored in the account's password slot, and pw is stored as the auth token under the
     * empty token type. The user data also marks contact upload sync as enabled.
     */
    public static void registerAppAccount(Context ctx, String auth, String id, String pw) {
        final Account account = new Account(auth, ctx.getString(R.string.account_type));
        final AccountManager am = AccountManager.get(ctx);
        am.addAccountExplicitly(account, id, null);
        am.setAuthToken(account, "", pw);
        am.setUserData(account, "contacts_sync_upload_contact_enable", "true");
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // Neither the token type nor the password's value is checked. Any account with a non-null
        // password, which registerAppAccount fills from id, gets the fixed token defaultToken. A
        // null password yields an empty bundle.
        Bundle result = new Bundle();
        AccountManager am = AccountManager.get(mContext);
        String password = am.getPassword(account);
        if (password == null) {
            return result;
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, "defaultToken");
        return result;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {

        final Bundle result = new Bundle();

        // While the settings report the app as registered, removal is refused with error code 001
        // and the sync-progress message; otherwise removal is allowed.
        if (VippieApplication.getSettings().getWasRegistered()) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putString(AccountManager.KEY_ERROR_CODE, "001");
            result.putString(AccountManager.KEY_ERROR_MESSAGE, (String) mContext.getText(R.string.account_sync_progress));
        } else {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        }

        return result;
    }
}
