/*
 * Reads the device's Google accounts through AccountManager and returns the name of the first,
 * which for that account type is the email address.
 */
package unique.packagename.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the user's email address among the device accounts, to prefill email fields.
 */
public class UserEmailFetcher {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * The name of the first Google account, or null when the device has none.
	 */
	public static String getEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		// Which account counts as first is the order AccountManager returns.
		if (accounts.length == 0) {
			return null;
		}
		return accounts[0].name;
	}
}
