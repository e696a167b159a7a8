/*
 * Checks whether a string looks like an email address using the platform's EMAIL_ADDRESS pattern,
 * and exposes the string resource used when it does not.
 */
package unique.packagename.util;

import android.text.TextUtils;
import android.util.Patterns;

import unique.packagename.R;

public class EmailValidator {

	public static final int EMAIL_INVALID = R.string.registration_invalid_email;

	/**
	 * method is used for validation of e-mail address.
	 * @param email is the e-mail address.
	 * @return is the return value that is return as a boolean (i.e return true or false)
	 */

	public static final boolean isValidEmail(final String email) {

		// TextUtils.isEmpty covers both null and "", so neither reaches the matcher.
		if (TextUtils.isEmpty(email)) {
			return false;

		} else {
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();

		}
	}

}
