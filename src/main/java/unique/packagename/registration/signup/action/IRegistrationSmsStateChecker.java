package unique.packagename.registration.signup.action;

/** --------------------------------------------------------------------------------------------------------------------
 * IRegistrationSmsStateChecker is an interface which allows handling events regarding
 *  checking registration sms state.
 * 
 * --------------------------------------------------------------------------------------------------------------------
 */
public interface IRegistrationSmsStateChecker {
	
	/**
	 * method called on sms state received for particual udid (number).
	 * 
	 * @param udid identificator regarding to which sms state should be checked.
	 * @param state state.
	 */
	void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state);
}
