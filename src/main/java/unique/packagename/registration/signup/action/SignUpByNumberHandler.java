/*
 * Drives phone-number sign-up against a web service in two steps. Step one posts the number with a
 * mode code and reacts to either a short numeric status or a JSON login/password pair. Step two
 * posts the code the user entered together with a password generated on the device. Each number's
 * last status is stored in private shared preferences, keyed by the prepared number, and
 * registerStepOne reads it to decide whether to resend, resume polling or report a stored error.
 * While an SMS is pending, a Handler schedules status checks with growing delays until a
 * two-minute budget runs out. Every outcome goes to an ISignUpByNumberStateProvider; open must run
 * before any call that touches saved states, and close commits and cancels pending checks.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.util.StringUtils;

public class SignUpByNumberHandler {
	/**
	 * Name of the private preferences file opened in open; its keys are prepared numbers and its
	 * values are status strings.
	 */
	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";
	private static final String REGISTRATION_CURRENT_NUMBER="registration_current_number";
	/**
	 * Default that getNumberState returns for a number with no saved status; registerStepOne
	 * treats it as a fresh number and always sends step one.
	 */
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";
	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;
	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;
	/**
	 * The next four public values are sent as the "code" parameter of step one to choose the mode,
	 * e.g. "-2" asks for a callback instead of an SMS; registerStepOne compares incoming codes
	 * against "-2".
	 */
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
	public static final String REGISTRATION_CREATE_CODE_CALLBACK= "-2";
	private static final int REGISTRATION_NO_ACCOUNT= 427;
    public static final String REGISTRATION_CREATE_EMAIL="-3";
	public static final String REGISTRATION_LOGIN_NUMBER = "-4";
	public static final String REGISTRATION_LOGIN_CODE = "0";

	/**
	 * Keys read from the JSON body that step one returns instead of a numeric status.
	 */
	private static final String JSON_RESPONSE_LOGIN = "l";
	private static final String JSON_RESPONSE_PASSWORD = "p";
	
	
	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	private static final String WS_CREATE_LINK = "/register.ashx";
	private static final String WS_UPDATE_PHONE_LINK = "/spn.ashx";
	private static final String WS_NEVER_GOT_LINK = "/nc.ashx";
	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;
	/**
	 * Total delay the SMS polling may accumulate, 120000 ms; checked against mHandlerAliveTime
	 * before each new check is scheduled.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 1000*60*2;

	
	private ISignUpByNumberStateProvider stateProvider;
	/**
	 * Last delay handed out by getProperSmsDelay; it only takes the values 1000, 2000, 5000 and
	 * 10000.
	 */
	private int mHandlerLastDelay=1000;
	/**
	 * Sum of all delays scheduled since the last resetHandler, compared with
	 * SMS_STATE_CHECKER_ALIVE_TIME.
	 */
	private int mHandlerAliveTime=0;
	/**
	 * Created in open; null until then, so saveSmsState and clearSavedStates need open to have run
	 * first.
	 */
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPreferences;
	private String mDeviceId;
	private Context mContext;
	
	/**
	 * Number and code from the latest registerStepOne call; handleCheckSmsState builds its polling
	 * callback from these rather than from its own parameters.
	 */
	RegistrationNumber mRegistrationNumber;
	private String mCode;
	
	/**
	 * Uses <= so one more check is still scheduled when the budget is exactly reached.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		return mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME; 
	}
	/**
	 * Drops any queued check and restarts both the budget and the back-off, so checks from an
	 * earlier number stop before a new registration begins.
	 */
	private void resetHandler() {
		mHandler.removeMessages(
				REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mHandlerAliveTime=0;
		mHandlerLastDelay=1000;
	}
	private void resetSmsDelay() {
		mHandlerLastDelay = 1000;
	}
	
	/**
	 * Steps the back-off 1000 -> 2000 -> 5000 -> 10000 and then stays at 10000. The value stored
	 * at 1000 is not returned itself, so the first check waits 2000 ms. Traced from a reset, the
	 * cumulative times are 2000, 7000, 17000, 27000 ... 127000 ms, which gives 14 checks before
	 * isSmsCheckHandlerStillAlive fails.
	 */
	private int getProperSmsDelay() {
		switch (mHandlerLastDelay) {
		case 1000:
			mHandlerLastDelay = 2000;
			return 2000;
		case 2000:
			mHandlerLastDelay = 5000;
			return 5000;
		// No break here, so 5000 falls through and also returns 10000.
		case 5000:
			mHandlerLastDelay = 10000;
		default:
			return 10000;
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor, so messages are handled on the looper of
	 * the thread that builds this object. The network check itself is moved to a new thread below.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == REGISTRATION_HANDLER_MSG_CHECK_SMS) {
				// The message object carries the callback that prepareSmsCheckerProvider built;
				// checkSmsState puts it there.
				final IRegistrationSmsStateChecker stateCheckerProvider = (IRegistrationSmsStateChecker) msg.obj;
				
				final RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(stateCheckerProvider);
				// A fresh thread per check keeps the blocking status request off the handler's
				// thread. Its result comes back through onSmsState into doHandleSmsState.
				new Thread(new Runnable() {
					public void run() {
						checker.check(mDeviceId);
					}
				}).start();
			}
		}
	};
	/**
	 * Uses a provider whose methods do nothing, so callbacks can be invoked without null checks
	 * until setStateProvider supplies a real one.
	 */
	public SignUpByNumberHandler(Context context) {
		mContext=context;
		stateProvider = getEmptyStateProvider();
	}
	public SignUpByNumberHandler(Context context, ISignUpByNumberStateProvider provider) {
		mContext=context;
		stateProvider = provider;
	}
	
	/**
	 * Must be called before registerStepOne, wasSmsSent, clearSavedStates or any response
	 * handling. They read mPreferences, write through mEditor and send mDeviceId as "udid".
	 */
	public void open(String deviceId) {
		mPreferences = mContext.getSharedPreferences(REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;
	}
	
	/**
	 * Commits any pending edits and cancels scheduled SMS checks. The null test lets close run
	 * even when open never did.
	 */
	public void close() {
		if (null != mEditor) {
			mEditor.commit();
		}
		resetHandler();
	}
	
	public void setStateProvider(ISignUpByNumberStateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}
	
	/**
	 * Removes the saved status of every number at once; it returns the result of commit.
	 */
	public Boolean clearSavedStates() {
		mEditor.clear();
		return mEditor.commit();
	}

	/**
	 * Returns the raw stored string, or "-1" when the number has never been saved.
	 */
	private String getNumberState(String  number) {
		return mPreferences.getString(number, REGISTRATION_NUMBER_STATE_NONE);
	}

	/**
	 * Compares against 201, the status saved when step one reported the SMS as sent.
	 * Integer.parseInt throws on a non-numeric stored value.
	 */
	public boolean wasSmsSent(String number) {
		return REGISTRATION_NUMBER_STATE_SENT == Integer.parseInt(getNumberState(number));
	}
	
	/**
	 * Starts registration of a number. Depending on the state saved for
	 * the number it handles a callback request or the saved state, then
	 * sends the register request to the server, which replies with
	 * a state code or login/pass data.
	 * @param registrationNumber
	 * @param code
	 * @param isUpdatedPhone
	 */
	public void registerStepOne(RegistrationNumber registrationNumber, String code, boolean isUpdatedPhone) {
		// These two fields are kept so that later polling callbacks, which have no access to this
		// call's arguments, report against the same number and code.
		mRegistrationNumber = registrationNumber;
		mCode = code;
		// Cancels any polling left over from an earlier attempt before the saved state is
		// examined.
		resetHandler();
		String state = getNumberState(mRegistrationNumber.preparedNumber);
		Boolean sendStepOne = false;

		// With no saved status the request always goes out, whatever the code.
		if(REGISTRATION_NUMBER_STATE_NONE.equals(state)) {
			resetSmsDelay();
			sendStepOne = true;
		} else if (code.equals(REGISTRATION_CREATE_CODE_CALLBACK)) {
			// A callback request ("-2") for a number with a saved status is filtered separately,
			// so a used or rejected callback is not repeated.
			sendStepOne = hadleCallbackRequest(state, registrationNumber);
		} else {
			// the request is sent only when the saved state allows it
			sendStepOne = handleSavedNumberState(state, registrationNumber);
		}
		// Only this branch contacts the server. Every other path has already reported through the
		// state provider or started polling.
		if (sendStepOne) {
			sendRegisterStepOneRequest (mRegistrationNumber,code, isUpdatedPhone);
		}
	}

	/**
	 * Decides whether a callback request may be sent. A saved 202 reports the callback as already
	 * used and sends nothing; a saved 421 sends nothing silently. Any other status, including one
	 * that fails to parse and is left at 0, logs and returns true so the request goes out.
	 */
	private Boolean hadleCallbackRequest(String state, RegistrationNumber registrationNumber) {
		int numberState = 0;
		try {
			numberState = Integer.valueOf(state);
		} catch (Exception e) {
			Log.e("SignUpByNumberHandler: error parsing saved state (int convertison error): "+String.valueOf(state));
		}
		switch (numberState) {
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackUsed(registrationNumber);
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			return false;
		default: 
			Log.e("SignUpByNumberHandler: starting callback, last state was: "+String.valueOf(state));
			return true;
		} 
		return false;
	}

	/**
	 * According to passed <code>String state</code> we show dialog
	 * window or do nothing
	 * @param state
	 * @param registrationNumber 
	 */
	private boolean handleSavedNumberState(String state, RegistrationNumber registrationNumber) {
		// An unparsable saved value leaves 0, which reaches the default branch and allows the
		// request.
		int numberState = 0;
		try {
			numberState = Integer.parseInt(state);
			Log.d("SignUpActivity: on saved state "+String.valueOf(numberState));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// 1100 and 202 send again; 422, 421 and 414 only report the stored error and return false.
		// Statuses not listed, such as a saved 403, also send again.
		switch (numberState) {
		case REGISTRATION_NUMBER_STATE_ACTIVE:
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			return true;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog(registrationNumber);
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			break;
		// A pending SMS does not resend: it reports pending and resumes polling, and
		// handleCheckSmsState returns false.
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending(registrationNumber);
			return handleCheckSmsState();
		default:
			return true;
		}
		return false;
	}

	/**
	 * Schedules the next status check only while the budget allows. It returns false in every
	 * case, which keeps registerStepOne from sending once a check has been scheduled.
	 */
	private boolean handleCheckSmsState() {
		boolean ret = false; 
		if (isSmsCheckHandlerStillAlive()) {
			// The callback is built from mRegistrationNumber and mCode, i.e. the last
			// registerStepOne arguments.
			checkSmsState(prepareSmsCheckerProvider(mRegistrationNumber, mCode), getProperSmsDelay());
		}
		return ret;
	}
	
	/**
	 * Wraps the number and code in a callback so the asynchronous checker can route its result to
	 * doHandleSmsState with that context.
	 */
	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(
			final RegistrationNumber registrationNumber, final String code) {
		return new IRegistrationSmsStateChecker() {

			@Override
			public void onSmsState(String deviceId,
					RegistrationSmsStateChecker.RegistrationSmsState smsState) {
				doHandleSmsState(deviceId, smsState, registrationNumber, code);
			}
		};
	}

	/**
	 * Maps the checker's numeric state to callbacks. 0 reports success, 4 and 6 report failure,
	 * and 9, 11 and 15 report a wrong number. Any other value schedules another check, so polling
	 * continues until a final state or the budget runs out.
	 */
	private void doHandleSmsState(String deviceId,
				RegistrationSmsStateChecker.RegistrationSmsState smsState,
				final RegistrationNumber registrationNumber,
				final String code) {
		Log.e("Registration test: "+deviceId + " " + smsState.toString());
		switch (smsState.code) {
		case 0:
			stateProvider.onSmsState(true , registrationNumber);
			break;
		case 4:
		case 6:
			stateProvider.onSmsState(false , registrationNumber);
			break;
		case 9:
		case 11:
		case 15:
			showWrongNumberDialog();
			break;
		default: 
			handleCheckSmsState();
			break;
		}
	}
	
	private void showTooManySmsDialog(RegistrationNumber number) {
		stateProvider.onTooManySmsRequests(number);
	}
	
	private void showCallbackLanguageDialog(RegistrationNumber number) {
		stateProvider.onBlacklistedNumberSmsSentError(number);
	}
	
	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}
	
	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}
	
	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}
	
	/**
	 * Adds the delay to the budget before posting, so the budget counts scheduled time and not
	 * elapsed time.
	 */
	private void checkSmsState(IRegistrationSmsStateChecker p, int checkDelay) {
		Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS, p);
		mHandlerAliveTime += checkDelay;
		mHandler.sendMessageDelayed(msg, checkDelay);
	}

    /**
     * Runs on a new thread, so the result callbacks fire off the caller's thread. Updating a phone
     * uses the authenticated request and the update endpoint; a new registration uses the plain
     * request and the create endpoint.
     */
    private void sendRegisterStepOneRequest(final RegistrationNumber number, final String code, final boolean isUpdatePhone) {
        new Thread() {
            @Override
            public void run() {

                List<NameValuePair> params = createRegistrationStepOneParameters(number, mDeviceId,
                        code);

                String answer;

                Log.d("SignUpByNumberHandler: step 1" + params.toString());
                FastPostHttp httpRequest;
                String wsUri;
                if (isUpdatePhone) {
                    httpRequest = new FastPostHttpUserAuth();
                    wsUri = VippieApplication.getWAServersProvider().createUri(
                            WS_UPDATE_PHONE_LINK);
                } else {
                    httpRequest = new FastPostHttp();
                    wsUri = VippieApplication.getWAServersProvider()
                            .createUri(WS_CREATE_LINK);
                }
                try {
                    answer = httpRequest.request(params, wsUri);
                    // An empty reply and a thrown exception both become "001", which
                    // handleStepOneResponse later parses to 1 and reports as a connection error.
                    if (StringUtils.isNullOrEmpty(answer)) {
                        answer = handleResponseAsError();
                    }
                } catch (Exception ex) {
                    Log.e("Error sending registration set one request ", ex);
                    answer = handleResponseAsError();
                }
                // Called only after answer has been set on every path, so answer is never null
                // here.
                handleStepOneResponse(number, answer);
            }
        }.start();
    }

	/**
	 * Same flow as step one, but it always uses the create endpoint and the login mode code "-4".
	 */
	public void sendLoginRequest(final RegistrationNumber number) {
		new Thread() {
			@Override
			public void run() {

				List<NameValuePair> params = createRegistrationStepOneParameters(number, mDeviceId,
                        REGISTRATION_LOGIN_NUMBER);

				String answer;

				FastPostHttp httpRequest;
				httpRequest = new FastPostHttp();
				String wsUri = VippieApplication.getWAServersProvider()
                        .createUri(WS_CREATE_LINK);
						
				try {
					answer = httpRequest.request(params, wsUri);
					if (StringUtils.isNullOrEmpty(answer)) {
						answer = handleResponseAsError();
					}
				} catch (Exception ex) {
					Log.e("Error sending login set one request ", ex);
					answer = handleResponseAsError();
				}
				handleStepOneResponse(number, answer);
			}
		}.start();
	}

	/**
	 * Chooses the parser by length: up to 3 characters is a numeric status such as "201" or "001",
	 * and anything longer is parsed as a JSON object.
	 */
	private void handleStepOneResponse(RegistrationNumber registrationNumber,
            String answer) {
        if (answer.length() > 3)
            handleCreateResponseAsJson(answer, registrationNumber);
        else
            handleCreateResponseAsCode(answer, registrationNumber);
    }
	
	/**
	 * The order of the parameters does not matter to the code; each field of RegistrationNumber
	 * maps to a short key the service expects.
	 */
	private List<NameValuePair> createRegistrationStepOneParameters(RegistrationNumber number, String deviceId, 
			String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("code", code));
		return params;
	}

	/**
	 * Parses the status and dispatches it. Statuses that describe the number (201, 202, 403, 421,
	 * 422) are saved so registerStepOne can react to them next time. Transient errors such as 414,
	 * 1 and 500 are reported but leave the previously saved state unchanged.
	 */
	private void handleCreateResponseAsCode(String answer,
			RegistrationNumber registrationNumber) {
		int codeInt = 0;
		try {
			// A non-numeric short reply leaves codeInt at 0 and ends in onUnknownError.
			codeInt = Integer.parseInt(answer);
			Log.d("SignUpActivity: step 1 response code "+String.valueOf(answer));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		switch (codeInt) {
		// Polling starts before the state is saved. The check runs only after the delay has
		// passed, so the save happens first in practice.
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending(registrationNumber);
			handleCheckSmsState();
			saveSmsState(registrationNumber, answer);
			break;

		case REGISTRATION_NUMBER_STATE_CALLBACK:
			showCallbackStarted();
			saveSmsState(registrationNumber, answer);
			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			showTooManySmsDialog(registrationNumber);
			saveSmsState(registrationNumber, answer);
			break;

		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			break;

		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			saveSmsState(registrationNumber, answer);
			break;

		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog(registrationNumber);
			saveSmsState(registrationNumber, answer);
			break;

		// 1 is the parsed form of the "001" produced by handleResponseAsError.
		case 1:
			stateProvider.onConnectionError();
			break;

		case 500:
			stateProvider.seServerInternalError();
			break;
			
		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;

		case REGISTRATION_NO_ACCOUNT:
			stateProvider.onNoAccountForNumber(registrationNumber);
			break;

		default:
			stateProvider.onUnknownError();
			break;
		}
	}

	/**
	 * Stores the raw reply string, e.g. "201", under the prepared number and commits immediately
	 * so the state survives if close is never called.
	 */
	private void saveSmsState(RegistrationNumber registrationNumber,
			String answer) {
		mEditor.putString(registrationNumber.preparedNumber, answer);
		mEditor.commit();
	}
	
	/**
	 * Reads "l" and "p" from the reply. A missing key or malformed JSON throws JSONException,
	 * which is only logged, so no provider callback fires in that case.
	 */
	private void handleCreateResponseAsJson(String answer,
			RegistrationNumber registrationNumber) {
		JSONObject jsonArray = null;
		try {
			jsonArray = new JSONObject(answer);
			String login = jsonArray.getString(JSON_RESPONSE_LOGIN);
			// The password is read before the call and the login earlier; both must be non-empty
			// for the account to count as existing.
			handleCreateResponseAsExisting(jsonArray.getString(JSON_RESPONSE_PASSWORD), login, registrationNumber);
		} catch (JSONException e) {
			// Reached for any reply longer than 3 characters that is not a JSON object with both
			// keys.
			Log.d("Registration Activity: error or not a JsonObject "+String.valueOf(answer));
			e.printStackTrace();
		}
	}
	
	/**
	 * Both values must be non-empty; otherwise the account is reported as badly deactivated and
	 * nothing is saved.
	 */
	private void handleCreateResponseAsExisting(String pass, String login, RegistrationNumber registrationNumber) {
		if (!(StringUtils.isNullOrEmpty(pass) || StringUtils.isNullOrEmpty(login))) {
			stateProvider.onAccountAlreadyExists(login, pass, registrationNumber);
			saveSmsState(registrationNumber, String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));
		} else {
			stateProvider.onBadlyDeactivatedAccount();
			Log.d("SignUpByNumberHandler: login:"+login);
		}
	}
	
	/**
	 * When the code was entered by a user, this method sends
	 * the code to server for verification.
	 * @param number
	 * @param code
	 * @param isUpdatePhone
	 */
	public void registerStepTwo(RegistrationNumber number, String code, boolean isUpdatePhone) {
		// Runs asynchronously; results arrive through the state provider from a background thread.
		sendRegisterStepTwoRequest(number, code, isUpdatePhone);
	}
	
	private void sendRegisterStepTwoRequest(final RegistrationNumber registrationNumber, final String code, final boolean isUpdatePhone) {
		new Thread() {
			@Override
			public void run() {
				// The password is generated here and sent as "p". On success the same value is
				// reported to onAccountActivated, so the device and the server end up holding the
				// same password.
				String pass = RegistrationUtils.generatePass();
				List<NameValuePair> params = createRegistrationStepTwoParameters(pass, mDeviceId, registrationNumber, code);

                FastPostHttp httpRequest;

                // Endpoint and request type are chosen exactly as in step one.
                String wsUri = "";
				String answer;

				Log.d("SignUpByNumberHandler step 2");
				if (isUpdatePhone) {
					httpRequest = new FastPostHttpUserAuth();
					wsUri = VippieApplication.getWAServersProvider()
							.createUri(WS_UPDATE_PHONE_LINK);
				} else {
					httpRequest = new FastPostHttp();
					wsUri = VippieApplication.getWAServersProvider()
							.createUri(WS_CREATE_LINK);
				}
				try {
					answer = (httpRequest.request(params, wsUri));
					Log.d("response: " +String.valueOf(answer));
					if (StringUtils.isNullOrEmpty(answer)) {
						answer = handleResponseAsError();
					}
				} catch (Exception ex) {
					Log.e("Error sending registration set one request ", ex);
					answer = handleResponseAsError();
				}
				// A reply of 7 or more characters is taken as the login itself. "200", after
				// trimming, means success with the credentials already stored in settings.
				// Anything else is an error code; for example "001" from a failure is 3 characters
				// long and ends as connection error 1.
				if (answer.length() >= 7) {
					handleFinalizeResponseAsSucces(pass, answer, registrationNumber);
				} else {
					if ("200".equals(answer.trim())) {
						handleRegisterNewNumberAsSuccess(registrationNumber);
					} else {
						handleFinalizeResponseAsCode(answer);
					}
				}
			}
		}.start();
    }
	
	/**
	 * Like step one's parameters, plus OS version, device manufacturer and model, and the
	 * generated password.
	 */
	private List<NameValuePair> createRegistrationStepTwoParameters(
			String pass,
			String deviceId,
			RegistrationNumber number, String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("osvn", android.os.Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("d", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("p", pass));
		params.add(new BasicNameValuePair("code", code));
		return params;
	}
	
	/**
	 * Always reports onAccountActivationError first and then one specific error, so the provider
	 * receives two calls per failed step two.
	 */
	private void handleFinalizeResponseAsCode(String answer) {
		int codeInt = 0;
		try {
			codeInt = Integer.parseInt(answer);
			Log.d("SignUpActivity: step 2 response code "+String.valueOf(answer));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// This runs before the switch regardless of codeInt, including when parsing failed and
		// left 0.
		stateProvider.onAccountActivationError();
		switch (codeInt) {

		case 1:
			stateProvider.onConnectionError();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;

		case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
			stateProvider.onWrongAuthorizationCode();
			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
			stateProvider.onTooManyAuthorizationAttempts();
			break;

		case 500:
			stateProvider.seServerInternalError();
			break;

		default:
			stateProvider.onUnknownError();
			break;
		}
	}
	
	/**
	 * Here the answer is the login. It is passed as the login argument of setAccountActivated,
	 * next to the generated password.
	 */
	private void handleFinalizeResponseAsSucces(String pass, String answer, RegistrationNumber number) {
		if (!StringUtils.isNullOrEmpty(pass) && !StringUtils.isNullOrEmpty(answer)) {
			setAccountActivated(pass, answer, number);
		} else 
		stateProvider.onBadlyDeactivatedAccount();
	}

	/**
	 * The login and password come from the application settings rather than from the reply; they
	 * are whatever was stored before this call.
	 */
	private void handleRegisterNewNumberAsSuccess(RegistrationNumber number) {
		String login = VippieApplication.getSettings().getUserName();
		
		 String password = VippieApplication.getSettings().getPassword();
		
		setAccountActivated(password, login, number);
	}
	
	/**
	 * Reports activation, then saves 1100 so a later registerStepOne for this number goes to the
	 * branch that sends again.
	 */
	private void setAccountActivated(String pass, String login, RegistrationNumber registrationNumber) {
		stateProvider.onAccountActivated(login, pass, registrationNumber);
		saveSmsState(registrationNumber, String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));
	}
	/**
	 * Posts a report that no code arrived, including the number, device, app version and email.
	 * Only an exact "200" reply, without trimming, counts as sent. An exception is logged without
	 * any provider callback.
	 */
	public void doNeverGot(final String preparedNumber, final String deviceId, final String email){
		new Thread() {
			@Override
			public void run() {
				// Seven parameters are added, so the list grows past its initial capacity of 6;
				// ArrayList handles that.
				List<NameValuePair> postParams = new ArrayList<NameValuePair>(6);

				postParams.add(new BasicNameValuePair("pn", preparedNumber));
				postParams.add(new BasicNameValuePair("os", "and"));
				 postParams.add(new BasicNameValuePair("osvn",
				 android.os.Build.VERSION.RELEASE));
				postParams.add(new BasicNameValuePair("d", android.os.Build.DEVICE));
				postParams.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				postParams.add(new BasicNameValuePair("udid", deviceId));	
				postParams.add(new BasicNameValuePair("em", email));
				
				FastPostHttp httpRequest = new FastPostHttp();
				String wsUri;
				String answer;
				
				try {
					wsUri = VippieApplication.getWAServersProvider().createUri(WS_NEVER_GOT_LINK);
					answer = httpRequest.request(postParams, wsUri);
					Log.d("FeedbackActivity: feedback send response"+String.valueOf(answer));
					if ("200".equals(answer)) {
						stateProvider.onFeedbackSent(true);
					} else {
						stateProvider.onFeedbackSent(false);
					}
				} catch (Exception ex) {
					Log.e("Error setting voicemail attachmend send email ", ex);
				}
			}
		}.start();
	}
	/**
	 * Every method is empty except onAccountAlreadyExists, which writes an empty debug log line.
	 * Results are silently dropped until a real provider is set.
	 */
	private ISignUpByNumberStateProvider getEmptyStateProvider() {
		return new ISignUpByNumberStateProvider() {
			
			@Override
			public void onWrongNumberSmsSentError() {}
			
			@Override
			public void onUnknownError() {}
			
			@Override
			public void onTooManySmsRequests(RegistrationNumber number) {}
			
			@Override
			public void onSmsState(Boolean smsState, RegistrationNumber registrationNumber) {}
			
			@Override
			public void onSmsPending(RegistrationNumber registrationNumber) {}
			
			@Override
			public void onRegistrationStepOneResponse() {}
			
			@Override
			public void onRedistrationStepTwoResponse() {}
			
			@Override
			public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {}
			
			@Override
			public void onApiErrorSmsSentError() {}
			
			@Override
			public void onAccountActivationError() {}
			
			@Override
			public void onAccountActivated(String logIn, String password, RegistrationNumber user) {}
			
			@Override
			public void onWrongAuthorizationCode() {}
			
			@Override
			public void onTooManyAuthorizationAttempts() {}
			
			@Override
			public void seServerInternalError() {}
			
			@Override
			public void onNoAccountForNumber(RegistrationNumber number) {}
			
			@Override
			public void onConnectionError() {}
			
			@Override
			public void onCallbackStarted() {}
			
			@Override
			public void onCallbackUsed(RegistrationNumber number) {}
			
			@Override
			public void onBadlyDeactivatedAccount() {}
			
			@Override
			public void onAlreadyExistNumberError() {}
			
			@Override
			public void onAlreadyAssignedNumberError() {}
			
			@Override
			public void onAccountAlreadyExists(String logIn, String password, RegistrationNumber registrationNumber) {
				Log.d("");
			}

			@Override
			public void onFeedbackSent(boolean feedbackState) {
			}
		};
	}
	/**
	 * The fixed failure reply. Its length of 3 routes it to the numeric parsers, where it parses
	 * to 1.
	 */
	private String handleResponseAsError() {
		return "001";
	} 
}
