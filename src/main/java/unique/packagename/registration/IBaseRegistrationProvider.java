package unique.packagename.registration;

/** --------------------------------------------------------------------------------------------------------------------
 * IBaseRegistrationProvider holds the server states that every registration flow can end in,
 * whether it signs up by phone number or by username.
 *
 * --------------------------------------------------------------------------------------------------------------------
 */
public interface IBaseRegistrationProvider {

	/**
	 * Causes when the server could not be reached or answered with the connection error code.
	 */
	void onConnectionError();

	/**
	 * Causes when the server answered with a code that no other state stands for.
	 */
	void onUnknownError();

	/**
	 * Causes when the server answered with its internal error code (500).
	 */
	void seServerInternalError();

	/**
	 * Causes when the server returned an account whose login or password is empty.
	 */
	void onBadlyDeactivatedAccount();
}
