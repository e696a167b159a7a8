/*
 * Callbacks for a password request: its start and end, whether a password exists, set or change
 * success, and failures.
 */
package unique.packagename.features.profile;

public interface IUserPasswordManager {

	void onRequestStart();

	void onRequestEnd();

	void onPasswordExistResult(boolean haveExist);

	void onPasswordSetResult();

	void onPasswordChangedResult();

	void onPasswordErrorWrongOldPassword();

	void onPasswordErrorNewPassEqualsOld();

	void onPasswordErrorUnknown();

	void onCommunicationError();

}
