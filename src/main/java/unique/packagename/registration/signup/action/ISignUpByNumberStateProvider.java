package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;

/** --------------------------------------------------------------------------------------------------------------------
 * ISignUpByNumberStateProvider is a interface representing all server states when sign up
 *  by phone set one is executed.
 *
 * --------------------------------------------------------------------------------------------------------------------
 */
public interface ISignUpByNumberStateProvider extends IBaseRegistrationProvider {

	/**
	 * Causes when server returned response to sign up step one execution.
	 */
	void onRegistrationStepOneResponse();
	
	/**
	 * Causes when the user is already registered to given phone number, so the automatic log in process has been successfully done.
	 * @param number
	 */
	void onAccountAlreadyExists(String userName, String password, RegistrationNumber number);
	
	/**
	 * Causes when server returned response to sign up step two execution. It indicates
	 * that user has received sms on the device number.
	 */
	void onRedistrationStepTwoResponse();

	/**
	 * Causes when server returned response that number that is already in use was given during sign up step one.
	 */
	void onAlreadyAssignedNumberError();

	
	/**
	 * Causes when server returned response that number that is still occupied is given during sign up step one.
	 */
	void onAlreadyExistNumberError();
	
	/**
	 * Causes when server returned response that number that was given during sign up step one 
	 * doesn't exists or has been wrongly parsed.
	 */
	void onWrongNumberSmsSentError();
	
	/**
	 * Causes when server returned response that number belonging to the black of numbers cannot be used
	 * to get register.
	 */
	void onBlacklistedNumberSmsSentError(RegistrationNumber number);

	/**
	 * Causes when server returned response that wrong authorization code was given during sign up step two. 
	 */
	void onWrongAuthorizationCode();
	
	/**
	 * Causes when assuming that <code>token</code> and <code>tokenCountry</code> values are correct, 
	 * there is no account already created for that number (default account hasn't already been assigned for that number).
	 * 
	 * @param number
	 */
	void onNoAccountForNumber(RegistrationNumber number);

	/**
	 * Causes when server returned response that too many registration requests are being sent by the user
	 * during <code>timeFrame</code> so further request must wait.
	 *  
	 * @param number
	 */
	void onTooManySmsRequests(RegistrationNumber number);
	
	/**
	 * Causes when activation process was finished successfully.
	 * @param login
	 * @param password
	 * @param number
	 */
	void onAccountActivated(String login, String password, RegistrationNumber number);
	
	/**
	 * Causes when activation process was finished successfully but further login process failed.
	 */
	void onAccountActivationError();

	/**
	 * Causes when sent feedback gave result response.
	 * @param result
	 */
	void onFeedbackSent(boolean result);
	
	/**
	 * Causes when server returned response during checking for callback existance.
	 * @param number
	 */
	void onSmsState(Boolean callbackUsed, RegistrationNumber number);
	
	/**
	 * Called when there is and callback state round check is in progress.
	 */
	void onCallbackStarted();
	
	/**
	 * Causes when server returned response during checking for callback existance.
	 * @param number
	 */
	void onCallbackUsed(RegistrationNumber number);
	
	/**
	 * Causes when server returned error when it tried to create a sms
	 */
	void onApiErrorSmsSentError();
	
	/**
	 * Caused when server returned response that specially formed key of unique sign up state wasn't match by the server.
	 */
	void onTooManyAuthorizationAttempts();
	
	/**
	 * Called when server returns response representing that state of sms has not been yet determined 
	 */
	void onSmsPending(RegistrationNumber number);
	
}
