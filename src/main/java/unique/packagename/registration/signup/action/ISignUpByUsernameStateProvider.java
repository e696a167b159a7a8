package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/** --------------------------------------------------------------------------------------------------------------------
 * ISignUpByUsernameStateProvider is a interface representing all server states when sign up
 *  by username is executed.
 *
 * --------------------------------------------------------------------------------------------------------------------
 */
public interface ISignUpByUsernameStateProvider extends IBaseRegistrationProvider {

	/** sign up using username has  already started. */
	void onStart();
	
	/** causes when sign up using username is over. */
	void onEnd();
	
	/** causes when server returned account created by sign up with phone assigned to it. */
	void onAccount(String login, String password, String sipRealm, RegistrationNumber number);
	
	/** causes when sign up process is waiting for number to be activated. */
	void onWaitingForActivation(RegistrationParameters parameters, RegistrationNumber number);
	
	/** causes when server returned error about used email */
	void onUsedEmail(String email);
	
	/** causes when server returned error about used vippie id */
	void onUsedVippieId(String userName);
	
	/** causes when server returned error about device authorized before */
	void onTooManyDevices();
	
	/** causes when server returned error about wrong sip login and password. */
	void onWrongUserPass();
	
	/** causes when server returned error about account not being activated. */
	void onNotActivated();
	
	/** causes when email is in wrong format*/
	void onWrongEmail(String email);
}
