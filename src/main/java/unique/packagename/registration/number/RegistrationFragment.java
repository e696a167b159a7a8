/*
 * Runs a phone-number sign-up screen: the user enters a number, confirms an SMS or call-back
 * request, then types or receives a verification code that is submitted for activation. Button
 * clicks build a RegistrationNumber from the chosen country prefix and the normalized typed digits
 * and hand it to SignUpByNumberHandler. Its replies arrive through the state provider, and most of
 * them are posted to mHandler for UI work. RegistrationActivityStateHandler switches which widgets
 * are shown for each step, but only while it is open, from onCreateView or onResume until onPause.
 * A one-minute CountDownTimer moves a sent request to the timeout step, which offers a call-back.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.widget.DefocusableEditText;

/**
 * The host activity must implement IOnRegistrationBtnListener or onAttach throws. The views bound
 * in setupActivityLayout must exist before any state is applied, since the state branches touch
 * them directly.
 */
@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

    public static final String ACTION_LOGIN = "action_login";
    /**
     * Intent action that onCreateView turns into isPhoneNumberAdd, which both registration steps
     * send along.
     */
    public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";
    private static final String dialogTextFormat = "%s +%s %s";

    /**
     * Inclusive bounds on the normalized number length checked by isNumberProperLength, so a
     * number of 5 to 15 characters passes.
     */
    public static final int NUMBER_MIN_LENGTH = 5;
    public static final int NUMBER_MAX_LENGTH = 15;

    // Country codes that are kept at the start of the normalized number
    private static final String KAZAKHSTAN_CC = "7";
    private static final String NORWAY_CC = "47";
    private static final String ITALY_CC = "39";
    private static List<String> mSpecificCC = Arrays.asList(KAZAKHSTAN_CC, NORWAY_CC, ITALY_CC);

    /**
     * Created with the fragment but starts closed, so setRegistrationState does nothing until
     * open() is called in onCreateView or onResume.
     */
    protected RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();

    /**
     * Key for a parcelable RegistrationNumber. setPredefinedNumberExtra writes it to an Intent,
     * while setupRegistrationData reads it from the Bundle it is given: the fragment arguments, or
     * one passed to setRegistrationArguments.
     */
    private static final String REGISTRATION_NUMBER_EXTRA = "registration_number_extra";
    /**
     * Key for an int start state read from the host activity's Intent in onCreateView; when it is
     * absent, REGISTRATION_STATE_ZERO is used.
     */
    private static final String REGISTRATION_STATE_EXTRA = "registration_state_extra";
    /**
     * Countdown length of 1 × 60 × 1000 = 60000 ms with a 1000 ms tick, so the label counts down
     * in whole seconds over one minute.
     */
    private static final int REGISTRATION_TIMEOUT = 1 * 60 * 1000;
    private static final int REGISTRATION_TIMEOUT_TICK = 1000;
    private DefocusableEditText mNumber;
    private LinearLayout mNumberFrame;
    private LinearLayout mRequestCall;
    private DefocusableEditText mCode;
    private ViewGroup mContainer;
    private TextView mCc;
    private LinearLayout mCreateSend;
    private TableRow mCodeSection;
    private LinearLayout mActivateSend;
    private TextView mCodeSent;
    private TextView mCountdown;
    private TextView mInfo;
    private SignUpByNumberHandler mSignUpByNumberHandler;
    private RegistrationTimeoutCounter mCounter;
    private IOnRegistrationBtnListener mCallback;
    private boolean isCallbackUsed = false;
    /**
     * Set by the countdown's onFinish when the state handler is closed, so the timeout that
     * setRegistrationState then drops is applied again in onResume.
     */
    private boolean mTimeoutPending = false;
    /**
     * Computed once in onCreateView from the intent action or the overridable isPhoneNumberAdd(),
     * then forwarded unchanged to registerStepOne and registerStepTwo.
     */
    private boolean isPhoneNumberAdd = false;
    /**
     * Prefill number and country ISO, set through setNumber and setCountry. An empty string means
     * none was given, so setupPhoneNumber falls back and setupCountryArgument skips.
     */
    private String mInitNumberValue = "";
    private String mInitIsoValue = "";

    /**
     * Attaches a number to an Intent and returns that same Intent, so calls can be chained.
     */
    public static Intent setPredefinedNumberExtra(Intent intent, RegistrationNumber number) {
        return intent.putExtra(REGISTRATION_NUMBER_EXTRA, number);
    }

    /**
     * Stores the step that onCreateView applies first, as one of the REGISTRATION_STATE constants.
     */
    public static Intent setPredefinedStateExtra(Intent intent, int state) {
        return intent.putExtra(REGISTRATION_STATE_EXTRA, state);
    }

    /**
     * The order of setup matters. The sign-up handler must exist before the listeners and onResume
     * use it. Views must be looked up before listeners attach and before any state is applied. The
     * state handler must be opened before setRegistrationState, which is ignored while it is
     * closed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Kept so replaceFragment can swap content inside this same container, using its id.
        mContainer = container;

        // Keeps the keyboard hidden on entry, and pans the window rather than resizing it when the
        // keyboard appears.
        mActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Log.d("ANdorid version: " + Build.VERSION.RELEASE +
                ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL +
                ", device Id is: " + mDeviceId);

        isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(mActivity.getIntent().getAction()) || isPhoneNumberAdd();
        setupRegistrationHandler();
        setupActivityLayout(v);
        // Only records the prefill number and ISO from the arguments. They reach the views later:
        // through setupPhoneNumber when START is applied, and through setupCountryArgument in
        // onViewCreated.
        setupRegistrationData(getArguments());
        setupListeners();
        mStatehandler.open();
        int predefinedState = mActivity.getIntent().getIntExtra(REGISTRATION_STATE_EXTRA, RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);
        mStatehandler.setRegistrationState(predefinedState);
        setupFieldsActions();
        return v;
    }


    /**
     * Applies a new Bundle after creation. If the Bundle holds a RegistrationNumber, the stored
     * number and country are pushed into the views at once, and a screen still in ZERO moves to
     * START. A Bundle without one changes nothing.
     */
    public void setRegistrationArguments(Bundle args) {
        if (this.setupRegistrationData(args)) {
            setupPhoneNumber();
            setupCountryArgument();
            if (mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
                mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies a stored country ISO once the view exists; an empty ISO leaves the current
        // country choice alone.
        setupCountryArgument();
    }

    private void setupCountryArgument() {
        if (mInitIsoValue.length() > 0) {
            setCountryFromIso(mInitIsoValue, false);
        }
    }

    /**
     * Returns true only when the Bundle is non-null and carries a RegistrationNumber. Its values
     * are stored, not shown.
     */
    private boolean setupRegistrationData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            RegistrationNumber registrationNumber = savedInstanceState.getParcelable(REGISTRATION_NUMBER_EXTRA);
            if (registrationNumber != null) {
                setNumber(registrationNumber.rawNumber);
                setCountry(registrationNumber.countryIso);
                return true;
            }

        }
        return false;
    }

    private void setupFieldsActions() {
        // The first focus on the number field while in ZERO reveals the START layout and tells the
        // host activity through the callback. Later focus changes do nothing once the state has
        // left ZERO.
        mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
                    mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
                    mCallback.onRegistrationZeroStep(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
                }
            }
        });
        mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next key on the number field acts as a tap on the register
                // button. Returning true consumes the action, so focus does not move on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mCreateSend.performClick();
                    return true;
                }
                return false;
            }
        });
        mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the code field submits through the activate button's listener, so typed
                // and tapped submissions share one validation path.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    mActivateSend.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reopens the state handler first, so the pending timeout and any later replies can change the
     * layout. wasSmsSent is asked with the chosen prefix joined to the normalized number; if it
     * reports a sent SMS, the code is read from the inbox. The SMS retriever is started again on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mStatehandler.open();
        if (mTimeoutPending) {
            mTimeoutPending = false;
            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
        }
        if (mSignUpByNumberHandler.wasSmsSent(getChosenCountryPrefix() + getRawNumberNormalized())) {
            readActivationCodeFromInbox();
        }
        registerActivationCodeReceiver();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity doubles as the callback that setupFieldsActions notifies. A host of
        // another type fails here with a message naming the interface.
        try {
            mCallback = (IOnRegistrationBtnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
        }
    }

    /**
     * Closing the state handler means replies or timer finishes that arrive while paused do not
     * change the layout.
     */
    @Override
    public void onPause() {
        super.onPause();
        mStatehandler.close();
        mSignUpByNumberHandler.close();

    }

    private void setupListeners() {
        setupCreateSendListener();
        setupActivateSendListener();
    }

    /**
     * Replaces whatever is in the parent container with a new SignUpByLoginFragment, using the
     * child fragment manager, and adds the change to the back stack.
     */
    protected void replaceFragment() {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.replace(mContainer.getId(), new unique.packagename.registration.signup.fragment.SignUpByLoginFragment());
        mFragmentTransaction.commit();
    }

    private void setupCreateSendListener() {
        mCreateSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkInputCountry runs before the RegistrationNumber is built because it can
                // switch the chosen country and rewrite the typed text. Both of these feed the
                // prefix and the normalized digits.
                hideKeyboard();
                checkInputCountry();
                mNumber.clearFocus();
                final RegistrationNumber registrationNumber = new RegistrationNumber(getChosenCountryIso(), getChosenCountryPrefix(), getRawNumberNormalized());
                // Only a number of valid length opens the SMS confirmation. The call-back button
                // is bound to this same number, so a later call-back uses the values captured
                // here, not whatever is typed afterwards.
                if (isNumberProperLength(registrationNumber.rawNumber)) {
                    showSmsAskDialog(registrationNumber);
                    setupCallbackBtnListener(registrationNumber);
                } else {
                    showWrongLengthError();
                }
            }
        });
    }

    /**
     * Each call replaces the earlier click listener, so the call-back targets the most recently
     * submitted number.
     */
    protected void setupCallbackBtnListener(final RegistrationNumber registrationNumber) {
        mRequestCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallbackAskDialog(registrationNumber);
            }
        });
    }

    /**
     * checkNumberCountry inspects the typed text. When it recognizes a country, that country is
     * selected and the field is rewritten with PhoneNumberVippie.getRawNumber for its calling
     * code. A null result leaves both untouched.
     */
    private void checkInputCountry() {
        PhoneNumberUtil.Country checkedCc = checkNumberCountry(getNumberFromTextView());
        if (checkedCc != null) {
            setCountryFromIso(checkedCc.getIso(), true);
            mNumber.setText(PhoneNumberVippie.getRawNumber(getNumberFromTextView(), String.valueOf(checkedCc.getCountryCode())));
        }
    }

    /**
     * Sets the shared wrong-length message as the inline error of any given EditText.
     */
    public static void setWrongLenghtError(EditText et) {
        et.setError(et.getContext().getString(R.string.registration_wrong_number_length));
    }

    private void showWrongLengthError() {
        setWrongLenghtError(mNumber);
    }

    /**
     * Counts the characters of the string as given, so callers pass the normalized digits. For
     * example, "123456789" (9) passes, while "1234" (4) and a 16-digit string fail.
     */
    public static boolean isNumberProperLength(String number) {
        return number.length() >= NUMBER_MIN_LENGTH && number.length() <= NUMBER_MAX_LENGTH;
    }


    private void setupActivateSendListener() {
        mActivateSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // isCodeValid decides the format; an invalid code only shows an inline error and
                // sends nothing. A valid code first switches to CODE_BTN_PRESSED, which stops the
                // countdown and disables the button. A progress dialog is then shown, and the
                // provider's callbacks dismiss it.
                final String code = mCode.getText().toString();
                if (RegistrationUtils.isCodeValid(code)) {
                    mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
                    // Rebuilt from the current field and country choice, which are hidden from
                    // editing in the code-entry states.
                    RegistrationNumber registrationNumber = new RegistrationNumber(getChosenCountryIso(), getChosenCountryPrefix(), getRawNumberNormalized());
                    mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title), getText(R.string.please_wait));
                    mSignUpByNumberHandler.registerStepTwo(registrationNumber, code, isPhoneNumberAdd);
                } else {
                    mCode.setError(getText(R.string.registration_invalid_verification_code));
                }
            }
        });
    }

    /**
     * Prefers the stored prefill number and falls back to getPhoneNumberWithoutCc when there is
     * none. It runs on every START transition, so it replaces whatever the field holds at that
     * moment.
     */
    private void setupPhoneNumber() {
        String number = mInitNumberValue;
        if (number.length() == 0) {
            number = getPhoneNumberWithoutCc();
        }
        mNumber.setText(number);
    }

    /**
     * Binds the views that the listeners and state branches use; it must run before either of
     * them.
     */
    private void setupActivityLayout(View v) {
        mNumber = (DefocusableEditText) v.findViewById(R.id.registration_phone_number_value);
        mNumberFrame = (LinearLayout) v.findViewById(R.id.registration_phone_number_frame);
        mCode = (DefocusableEditText) v.findViewById(R.id.verification_code_value);
        mCc = (TextView) v.findViewById(R.id.registration_country_code_value);
        mCreateSend = (LinearLayout) v.findViewById(R.id.registration_register_button);
        mActivateSend = (LinearLayout) v.findViewById(R.id.registration_send_code_button);
        mRequestCall = (LinearLayout) v.findViewById(R.id.registration_start_callback);
        mCodeSection = (TableRow) v.findViewById(R.id.verification_code_section);
        mCodeSent = (TextView) v.findViewById(R.id.registration_code_sent);
        mCountdown = (TextView) v.findViewById(R.id.registration_countdown);
        mInfo = (TextView) v.findViewById(R.id.registration_create_info);
    }

    /**
     * The handler is opened with the device id before any request is made; replies arrive through
     * the provider built below.
     */
    private void setupRegistrationHandler() {
        ISignUpByNumberStateProvider stateProvider = createStateProvider();
        mSignUpByNumberHandler = new SignUpByNumberHandler(mActivity, stateProvider);
        mSignUpByNumberHandler.open(mDeviceId);
    }

    /**
     * Most callbacks post their work to mHandler under a label naming the event, and start by
     * dismissing the progress dialog shown when the request was sent. Replies that cannot deliver
     * an SMS, such as a blacklisted number or too many requests, offer the call-back dialog
     * instead.
     */
    private ISignUpByNumberStateProvider createStateProvider() {
        return new ISignUpByNumberStateProvider() {

            @Override
            public void onRegistrationStepOneResponse() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onRegistrationStepOneResponse");
            }

            @Override
            public void onRedistrationStepTwoResponse() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onRegistrationStepTwoResponse");
            }

            @Override
            public void onAccountAlreadyExists(final String username, final String password, final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        showExistingAccountDialog(username, password, "", registrationNumber);
                    }
                }, "onAccountAlreadyExists");
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
                    }
                }, "onBadlyDeactivatedAccount");
            }

            @Override
            public void onApiErrorSmsSentError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
                    }
                }, "onApiErrorSmsSentError");
            }

            @Override
            public void onWrongNumberSmsSentError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
                    }
                }, "onWrongNumberSmsSentError");

            }

            @Override
            public void onBlacklistedNumberSmsSentError(final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        showCallbackAskDialog(registrationNumber);
                    }
                }, "onBlacklistedNumberSmsSentError");

            }

            @Override
            public void onConnectionError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");

            }

            @Override
            public void seServerInternalError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUnknownError");

            }

            @Override
            public void onUnknownError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUnknownError");
            }

            // Shows the limit message first, then offers a call-back for the same number.
            @Override
            public void onTooManySmsRequests(final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
                        showCallbackAskDialog(registrationNumber);
                    }
                }, "onTooManySmsRequests");

            }

            @Override
            public void onWrongAuthorizationCode() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
                    }
                }, "onWrongAuthorizationCode");

            }

            @Override
            public void onTooManyAuthorizationAttempts() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
                    }
                }, "onTooManyAuthorizationAttempts");

            }

            @Override
            public void onNoAccountForNumber(RegistrationNumber registrationNumber) {

            }

            // With sent true, this moves to SENT, as onSmsPending also does. SENT shows the code
            // entry and starts a fresh countdown.
            @Override
            public void onSmsState(final Boolean sent, final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        if (sent) {
                            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                        } else {
                            // A failed send offers a call-back instead.
                            showCallbackAskDialog(registrationNumber);
                        }

                    }
                }, "onSmsState");
            }

            @Override
            public void onSmsPending(RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                }, "onSmsPending");

            }

            @Override
            public void onAccountActivated(final String username, final String password, final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        showAccountActivated(username, password, "", registrationNumber);
                    }
                }, "onAccountActivated");
            }

            // Records that a call-back was used and opens the feedback dialog, whose text goes to
            // sendNeverGot.
            @Override
            public void onCallbackUsed(RegistrationNumber registrationNumber) {
                cancelProgressDialog();
                isCallbackUsed = true;
                showFeedbackSendDialog(registrationNumber);
            }

            // Leaves the progress dialog alone and only reports by toast whether the feedback was
            // delivered.
            @Override
            public void onFeedbackSent(final boolean sent) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (sent) {
                            Toast.makeText(mActivity, getText(R.string.registration_we_will_get), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity, getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, "onFeedbackSent");
            }

            // PENDING shares the SENT branch, so a started call-back also shows the code entry and
            // a new one-minute countdown.
            @Override
            public void onCallbackStarted() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
                    }
                }, "onCallbackStarted");

            }

            // Returns to SENT, which re-enables the activate button and restarts the countdown
            // from a full minute, because fireCountdown cancels any running counter first.
            @Override
            public void onAccountActivationError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
                    }
                }, "onAccountActivationError");

            }

            @Override
            public void onAlreadyExistNumberError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
                    }
                }, "onAlreadyExistNumberError");
            }

            @Override
            public void onAlreadyAssignedNumberError() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
                    }
                }, "onAlreadyAssignedNumberError");
            }
        };
    }

    private String getNumberFromTextView() {
        return mNumber.getText().toString();
    }

    /**
     * Returns the typed number normalized against the chosen country prefix.
     * The prefix is removed unless the country code is one of the specific ones.
     *
     * @return normalized raw number
     */
    protected final String getRawNumberNormalized() {
        // The chosen country's prefix is what normalizeRawNumber receives as iso.
        String rawNumber = getNumberFromTextView();
        String iso = getChosenCountryPrefix();
        return normalizeRawNumber(rawNumber, iso);
    }

    /**
     * Example with prefix "48", which is not specific: "0123 456 789" becomes digits "0123456789",
     * the leading 0 turns it into "48123456789", and stripping "48" leaves "123456789". With the
     * specific prefix "7", "+7 701 123 4567" becomes "77011234567" and keeps its leading 7.
     */
    public static String normalizeRawNumber(String rawNumber, String iso) {
        rawNumber = prepareNumberForRegistration(rawNumber, iso);
        if (rawNumber.startsWith(iso) && !isSpecificCC(iso)) {
            // Removes just the one leading copy of the prefix.
            rawNumber = rawNumber.replaceFirst(iso, "");
        }
        return rawNumber;
    }

    /**
     * Reduces the text to digits, then either drops an international prefix ("00" or "011") or
     * replaces a single leading "0" with the country prefix. "00" and "011" are tested before "0",
     * so the international forms are not treated as a single zero. For example, "0048 600 111 222"
     * gives "48600111222", and "0111234" gives "1234".
     */
    private static String prepareNumberForRegistration(String rawNumber, String iso) {
        rawNumber = rawNumber.replaceAll("\\D", "");
        if (rawNumber.startsWith("+")) {
            rawNumber = rawNumber.substring(1);
        } else if (rawNumber.startsWith("00")) {
            rawNumber = rawNumber.substring(2);
        } else if (rawNumber.startsWith("011")) {
            rawNumber = rawNumber.substring(3);
        } else if (rawNumber.startsWith("0")) {
            rawNumber = iso + rawNumber.substring(1);
        }
        return rawNumber;
    }

    /**
     * Compares exact strings against mSpecificCC, so "7" matches while "77" and "+7" do not.
     */
    public static boolean isSpecificCC(String cc) {
        for (String code : mSpecificCC) {
            if (code.equals(cc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The confirmation shows "+prefix number". Confirming sends step one for an SMS and shows a
     * progress dialog that the provider's callbacks dismiss; cancelling does nothing. The dialog
     * window is stretched to its parent's width after it is shown.
     */
    protected void showSmsAskDialog(final RegistrationNumber registrationNumber) {
        final String smsAskNumberText = prepareSmsAskNumber(registrationNumber);
        RegistrationDialogProvider.getSmsSendAlertDialog(mActivity, smsAskNumberText, new RegistrationDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, Object... params) {
                fireSendSms(registrationNumber);
                mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title), getText(R.string.please_wait));
                dialog.cancel();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
            }
        }).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * For countryCode "48" and rawNumber "123456789" this yields "+48 123456789".
     */
    public String prepareSmsAskNumber(RegistrationNumber rn) {
        return "+" + rn.countryCode + " " + rn.rawNumber;
    }

    /**
     * Sends step one with "-1" as its second argument, while registrationCall sends "-2"; both
     * pass the same number and isPhoneNumberAdd.
     */
    protected final void fireSendSms(RegistrationNumber registrationNumber) {
        mSignUpByNumberHandler.registerStepOne(registrationNumber, "-1", isPhoneNumberAdd);
    }

    /**
     * Follows the same dialog pattern as the SMS confirmation, but confirming starts the call-back
     * request and shows no progress dialog here.
     */
    protected void showCallbackAskDialog(final RegistrationNumber registrationNumber) {
        final String smsAskNumberText = prepareSmsAskNumber(registrationNumber);
        RegistrationDialogProvider.getCallbackStartDialog(mActivity, smsAskNumberText, new RegistrationDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, Object... params) {
                registrationCall(registrationNumber);
                dialog.cancel();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
            }
        }).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected final void registrationCall(RegistrationNumber registrationNumber) {
        mSignUpByNumberHandler.registerStepOne(registrationNumber, "-2", isPhoneNumberAdd);
    }

    /**
     * The provider passes the typed feedback as the first extra parameter, which is cast to
     * String. Cancelling sends nothing.
     */
    private void showFeedbackSendDialog(final RegistrationNumber registrationNumber) {
        AlertDialog dialog = RegistrationDialogProvider.getFeedbackDialog(mActivity, new RegistrationDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, Object... params) {
                String feedback = (String) params[0];
                sendNeverGot(feedback, registrationNumber);
                dialog.cancel();
            }

            @Override
            public void onNegative(DialogInterface dialog) {
            }
        });
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Sends the number's preparedNumber, not rawNumber, together with the device id and the
     * feedback text.
     */
    private void sendNeverGot(String feedback, RegistrationNumber registrationNumber) {
        mSignUpByNumberHandler.doNeverGot(registrationNumber.preparedNumber, mDeviceId, feedback);
    }


    /**
     * When a code is found, this only fills the code field and shows a short toast; the user still
     * submits it with the activate button. A null result leaves the field as it was.
     */
    private void readActivationCodeFromInbox() {
        ActivationCodeFromSms activationCodeFromSms = new ActivationCodeFromSms();
        String code = activationCodeFromSms.readActivationCodeFromInbox(getActivity());
        if (code != null) {
            mCode.setText(code);
            Toast.makeText(mActivity, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * From KitKat on, starts the Play services SMS Retriever for this activity. The success and
     * failure listeners take no action, and any exception from starting it is logged as a warning,
     * so onResume carries on.
     */
    private void registerActivationCodeReceiver() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
            }
        } catch (Exception e) {
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    /**
     * Cancels any running counter first, so only one countdown updates the label and fires a
     * timeout. Each call starts a fresh one-minute count.
     */
    protected void fireCountdown() {
        if (mCounter != null) {
            mCounter.cancel();
        }
        mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
        mCounter.start();
    }

    /**
     * Stops the counter but keeps the reference. A counter that was never started (null) is
     * skipped, and a failure while cancelling is only logged.
     */
    protected void finishCounter() {
        if (mCounter != null) {
            try {
                mCounter.cancel();
            } catch (Exception e) {
                Log.w("RegistrationActivityStepTwo error finish counter: ", e);
            }
        }
    }


    /**
     * Maps each step of the flow to a set of visible and enabled widgets. ZERO (10) is the initial
     * step, before the number field is touched.
     */
    protected class RegistrationActivityStateHandler {

        public static final int REGISTRATION_STATE_ZERO = 10;
        public static final int REGISTRATION_STATE_START = 1;
        public static final int REGISTRATION_STATE_SENT = 2;
        public static final int REGISTRATION_STATE_SENT_TIMEOUT = 3;
        public static final int REGISTRATION_STATE_PENDING = 7;
        public static final int REGISTRATION_STATE_PROBLEM = 8;
        public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;
        public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
        public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 5;
        public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;

        /**
         * Gate for setRegistrationState: opened in onCreateView and onResume, closed in onPause.
         * The countdown reads it directly to detect a paused screen.
         */
        private boolean mWorking = false;
        private int mRegistrationState = REGISTRATION_STATE_ZERO;

        public void open() {
            mWorking = true;
        }

        public void close() {
            mWorking = false;
        }


        public int getRegistrationState() {
            return mRegistrationState;
        }

        public void showErrorMessagePopup(String errorMessage) {

        }

        /**
         * State changes are ignored entirely while the handler is closed (between onPause and the
         * next open()), including the stored state value, so callbacks or timer ticks arriving
         * after pause are dropped rather than queued; only the countdown's timeout is kept, and
         * onResume applies it.
         */
        public void setRegistrationState(int mRegistrationState) {
            if (mWorking) {
                this.mRegistrationState = mRegistrationState;
                switch (this.mRegistrationState) {
                    case REGISTRATION_STATE_START:
                        setNumberSectionEnabled(true);
                        // Refills the number field on every START, replacing any typed text with
                        // the prefill number or the fallback number.
                        setupPhoneNumber();
                        mCreateSend.setVisibility(View.VISIBLE);
                        mCodeSection.setVisibility(View.GONE);
                        mActivateSend.setVisibility(View.GONE);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        mCc.setVisibility(View.VISIBLE);
                        break;
                    case REGISTRATION_STATE_ZERO:
                        // Shows only the number field, with the inactive background. The country
                        // picker, the code entry and all the buttons stay hidden until focus moves
                        // the screen to START.
                        setNumberSectionEnabled(true);
                        mCountriesSpinnerFrame.setVisibility(View.GONE);
                        mCc.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mCodeSection.setVisibility(View.GONE);
                        mActivateSend.setVisibility(View.GONE);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        mCc.setVisibility(View.GONE);
                        setTextBg(mNumber, false);
                        break;
                    case REGISTRATION_STATE_SENT:
                    case REGISTRATION_STATE_PENDING:
                        // Entering SENT or PENDING restarts the countdown from one minute even if
                        // one is already running. It then hides the number section and shows the
                        // code entry with an enabled activate button.
                        fireCountdown();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        mActivateSend.setEnabled(true);
                        mCodeSent.setVisibility(View.VISIBLE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.VISIBLE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                    case REGISTRATION_STATE_SENT_TIMEOUT:
                        // Timeout stops the counter and hides the countdown and the code-sent
                        // text. It reveals the call-back button, which setupCallbackBtnListener
                        // bound to the last submitted number.
                        finishCounter();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        mActivateSend.setEnabled(true);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.VISIBLE);
                        mCountdown.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                    case REGISTRATION_STATE_PROBLEM:
                        break;
                    case REGISTRATION_STATE_CODE_BTN_PRESSED:
                        // While a code is being verified, the countdown stops and the activate
                        // button stays visible but disabled.
                        finishCounter();
                        setNumberSectionEnabled(false);
                        mCodeSection.setVisibility(View.VISIBLE);
                        mActivateSend.setVisibility(View.VISIBLE);
                        mActivateSend.setEnabled(false);
                        mCodeSent.setVisibility(View.GONE);
                        mRequestCall.setVisibility(View.GONE);
                        mCountdown.setVisibility(View.GONE);
                        mCreateSend.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mInfo.setVisibility(View.GONE);
                        break;
                }
            }
        }

        /**
         * One switch for the number frame, the country picker frame and its spinner. They are
         * hidden, disabled and drawn in the disabled colour while a code is pending, and visible
         * and active otherwise.
         */
        private void setNumberSectionEnabled(boolean enabled) {
            int numberLayoutVisibility = enabled ? View.VISIBLE : View.GONE;
            mNumberFrame.setVisibility(numberLayoutVisibility);
            mCountriesSpinnerFrame.setVisibility(numberLayoutVisibility);

            setTextBg(mNumber, enabled);
            setTextBg(mCc, enabled);

            if (enabled) {
                mCountriesSpinner.setEnabled(enabled);
                mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number));
            } else {
                mCountriesSpinner.setEnabled(enabled);
                mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number_disabled));
            }
        }

        private void setTextBg(TextView tv, boolean active) {
            if (active) {
                tv.setBackgroundResource(R.drawable.textfield_default_pink);
            } else {
                tv.setBackgroundResource(R.drawable.textfield_default_holo_light);
            }
        }
    }

    /**
     * One-minute countdown that writes whole seconds to the countdown label and ends in the
     * timeout state. It is started only by fireCountdown and cancelled only there or in
     * finishCounter.
     */
    class RegistrationTimeoutCounter extends CountDownTimer {

        public RegistrationTimeoutCounter(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Reaching the end of the countdown moves the screen to SENT_TIMEOUT; if the handler
            // is closed at that moment, this is applied on the next resume.
            mTimeoutPending = !mStatehandler.mWorking;
            mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59500 ms left shows "59s" and 999 ms shows "0s".
            mCountdown.setText(convertToTime2((int) (millisUntilFinished / 1000)));
        }


        private String convertToTime2(int seconds) {
            return seconds + "s";
        }

        private String convertToTime(int seconds) {
            String timeFull = null;
            if (seconds < 60) {
                if (seconds < 10) {
                    return "00:0".concat(String.valueOf(seconds));
                } else {
                    return "00:".concat(String.valueOf(seconds));
                }
            } else {
                Integer minutes = seconds / 60;
                if (minutes < 10) {
                    timeFull = "0" + minutes + ":";
                } else {
                    timeFull = minutes + ":";
                }
                Integer secondsLeft = seconds % 60;
                if (secondsLeft < 10) {
                    timeFull += "0" + secondsLeft;
                } else {
                    timeFull += secondsLeft;
                }
                return timeFull;
            }
        }
    }

    /**
     * Only updates the country code label, so prefix "48" shows "+48"; the number field is left as
     * it is.
     */
    @Override
    public void onCountryPicked(int position, String prefix) {
        mCc.setText("+".concat(String.valueOf(prefix)));
    }

    /**
     * Stores the value only; it reaches the field on the next setupPhoneNumber call.
     */
    public void setNumber(String initNumberValue) {
        this.mInitNumberValue = initNumberValue;
    }

    /**
     * Stores the value only; setupCountryArgument applies it from onViewCreated or
     * setRegistrationArguments.
     */
    public void setCountry(String initIsoValue) {
        this.mInitIsoValue = initIsoValue;
    }

    /**
     * Subclasses can override this to turn on the same mode that ACTION_UPDATE_PHONE_NUMBER
     * enables.
     */
    protected boolean isPhoneNumberAdd() {
        return false;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    /**
     * Layout whose views setupActivityLayout looks up by id.
     */
    @Override
    public int getLayoutID() {
        return R.layout.registration_activity_number;
    }
}
