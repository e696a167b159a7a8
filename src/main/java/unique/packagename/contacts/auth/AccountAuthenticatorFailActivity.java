/*
 * Launched by the authenticator's addAccount when an account already exists; it shows a long
 * failure toast and finishes at once.
 */
package unique.packagename.contacts.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import unique.packagename.R;

public class AccountAuthenticatorFailActivity extends AccountAuthenticatorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, getString(R.string.account_sth_failed), Toast.LENGTH_LONG).show();
		finish();
	}
}
