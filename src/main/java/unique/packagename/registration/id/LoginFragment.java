/*
 * Runs a login screen whose single username field takes either an email address or a digits-only
 * phone number. onCreateView wires the views, builds two server handlers (one for username and
 * password, one for phone numbers) and opens the inner state handler, which decides which rows,
 * icons and the country spinner are visible. A login click validates the fields, and logIn then
 * routes to one handler or the other depending on whether the cleaned input is all digits. Each
 * handler reports back through a state-provider callback that dismisses the progress dialog opened
 * by logIn. Separately, onResume looks for an activation link in the launching intent and posts
 * its code to the server on a background thread.
 */
package unique.packagename.registration.id;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.ChooseLocationCountryAdapter;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.DefocusableEditText;

@Deprecated
public class LoginFragment extends BaseRegistrationFragment {
    /**
     * Path that createUri joins to the server base address in makeHttpPostAuthorisation.
     */
    protected static final String AUTHORISATION_LINK = "/aa.ashx";
    /**
     * Compared as the decimal text "200" against the whole response body in handleSearchResponse.
     */
    private static final int CODE_OK = 200;
    /**
     * Query parameter read from the launching intent's data URI; its value is posted as the "ac"
     * field.
     */
    public static final String HTTP_QUERY_CODE = "code";
    private TextView mLostPass;
    private IOnLoginBtnListener mCallback;
    private DefocusableEditText mUsername;
    private DefocusableEditText mPassword;
    private LinearLayout mLoginBtn;
    private ImageView mLoginMailIcon;
    private ImageView mLoginPassword;
    private TableRow mPasswordRow;
    private TextView mCc;
    private SignUpByUsernameHandler mSignUpByUsernameHandler;
    private SignUpByNumberHandler mNumberLoginHandler;
    /**
     * Null until a phone-number login is sent; logIn stores the normalized number here so
     * onSmsPending can pass it on to the registration screen.
     */
    private RegistrationNumber mRegistrationNumber = null;

    /**
     * Intent extra keys read by setUserFromIntent to prefill the fields and the country spinner.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_PASSWROD = "user_password";
    public static final String COUNTRY_POSITION = "country_position";

    /**
     * Built when the fragment is constructed, before any view exists, through the overridable
     * getStateHandler so a subclass can supply its own handler.
     */
    private LoginActivityStateHandler mStateHandler = getStateHandler();

    @Override
    public void initCountriesSpiner() {
        // Replaces any adapter the spinner already had with a fresh one bound to the host
        // activity.
        mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        // Views must be found before the state handler runs, because setRegistrationState writes
        // to mCc, the icons and mPasswordRow that setupLoginComponent assigns.
        setupLoginComponent(baseView);
        setupLoginHandler();
        setupNumberLoginHandler();
        // open must come before the first setRegistrationState, which ignores every call while the
        // handler is not working.
        mStateHandler.open();

        mStateHandler.setRegistrationState(LoginActivityStateHandler.LOGIN_STATE_ZERO);

        // Runs after the zero state is set, so a COUNTRY_POSITION extra can move straight on to
        // the final step instead of being reset.
        setUserFromIntent(mActivity.getIntent());

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume while no account exists, so an intent that carries a link is
        // handled again each time the fragment resumes.
        if (!Authenticator.hasAccount(getActivity())) {
            Intent intent = mActivity.getIntent();
            handleRegistrationURL(intent);
        }
    }

    private void handleRegistrationURL(Intent intent) {
        Uri uri = intent.getData();
        // A normal launch has no data URI and does nothing here.
        if (uri != null) {
            // A link without the code parameter yields null, which is still posted as the "ac"
            // value.
            String id = uri.getQueryParameter(HTTP_QUERY_CODE);
            makeHttpPostAuthorisation(id);
        }
    }

    private void makeHttpPostAuthorisation(final String id) {
        // The request runs off the main thread; if it throws, result stays null and
        // handleSearchResponse shows the server error toast.
        Thread th = new Thread() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair("ac", id));
                FastPostHttp rrsRequest = new FastPostHttp();
                String result = null;
                try {
                    result = rrsRequest.request(params,
                            VippieApplication.getWAServersProvider().createUri(AUTHORISATION_LINK));
                } catch (Exception e) {
                    Log.e("Error during activating account ", e);
                }
                handleSearchResponse(result);
                Log.d("Response: " + result);
            }
        };
        th.start();
    }

    private void handleSearchResponse(final String response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only an exact "200" body counts as success; for example "200\n", "OK" or null
                // all fall to the error toast.
                if (!StringUtils.isNullOrEmpty(response) && response.equals(CODE_OK + "")) {
                    Toast.makeText(mActivity, getString(R.string.registration_activated_with_link), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, "handleSearchResponse");
    }

    /**
     * Both validators run (the username one unless the username is a phone number), so both fields
     * get their error marks in one pass instead of stopping at the first failure.
     */
    protected boolean checkFieldsValidity() {

        // The username validator runs only for non-numeric input, so an email-style error mark is
        // never set on a phone number.
        boolean isUserValid = isPhoneNumberAsUserName() || validateUsernameField();
        // a phone number login needs no password
        boolean isPassValid = validatePasswordField() || isPhoneNumberAsUserName();

        // Example: username "bob" with an empty password gives isUserValid false (incorrect email
        // mark) and isPassValid false (cannot-leave mark), so the login is not sent.
        return isPassValid && isUserValid;
    }

    private void setupLoginComponent(View parentView) {
        mUsername = (DefocusableEditText)parentView.findViewById(R.id.registration_user_login);
        mPassword = (DefocusableEditText)parentView.findViewById(R.id.registration_vippie_pass_value);

        mLoginBtn = (LinearLayout)parentView.findViewById(R.id.registration_vippie_pass_button);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The keyboard is hidden whether or not validation passes.
                hideKeyboard();
                // Raw text is passed on untrimmed; logIn decides the route by reading the field
                // again rather than from these values.
                String username = mUsername.getText().toString();
                String password = mPassword.getText().toString();
                if (checkFieldsValidity()) {
                    logIn(username, password);
                }
            }
        });

        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving a digits-only entry, the country is detected from the number and the
                // spinner moves to match it.
                if (!hasFocus && isPhoneNumberAsUserName()) {
                    checkNumberCountry();
                }

                // An empty field is not flagged just because focus left it. It is only flagged on
                // a login attempt. A phone number is not checked as an email address.
                if (!hasFocus && !StringUtils.isNullOrEmpty(mUsername.getText().toString())
                        && !isPhoneNumberAsUserName()) {
                    validateUsernameField();
                }

                // Uses the view's current focus rather than the hasFocus argument; gaining focus
                // moves the state handler to the final step, which here shows the password row.
                if (v.hasFocus()) {
                    switchToAllFromZero();
                }
            }

        });
        mUsername.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Covers taps on a field that already has focus, when no focus change fires; the
                // same final step is applied.
                mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
            }
        });

        mPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());

            }
        });
        mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the username keyboard logs in directly only in the number state, which
                // is reached when an override of getFragmentSwitchFinalStep returns it; otherwise
                // false lets the default action move focus on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (canPerformNoPassLogin()) {
                        mLoginBtn.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        // One watcher is shared by both fields, so any edit in either clears both error marks,
        // including the shared wrong-credentials mark set by onWrongUserPass.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                mUsername.setError(null);
                mPassword.setError(null);
            }
        };
        mUsername.addTextChangedListener(watcher);
        mPassword.addTextChangedListener(watcher);

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the username, an empty password is flagged as soon as focus leaves it.
                if (!hasFocus) {
                    validatePasswordField();
                }

                if (v.hasFocus()) {
                    switchToAllFromZero();
                }
            }
        });

        mLostPass = (TextView)parentView.findViewById(R.id.registration_login_password_lost);
        mLostPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the lost-password page in an external browser through an implicit view
                // intent.
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri
                        .parse("http://voip.provider.example/VUP/forgot-password"));
                startActivity(browser);

            }
        });

        // The terms section inherited from the base layout is hidden on this login screen.
        mTermsSection.setVisibility(View.GONE);
        setLoginEditTextDoneAction();

        mPasswordRow = (TableRow)parentView.findViewById(R.id.login_password);
        mCc = (TextView)parentView.findViewById(R.id.registration_country_code_value);

        mLoginMailIcon = (ImageView)parentView.findViewById(R.id.login_mail_icon);
        mLoginPassword = (ImageView)parentView.findViewById(R.id.login_password_icon);

        // The provisioning button only acts when the host activity is SingleActivityLogin; under
        // any other host the click does nothing.
        View btnProvisioning = parentView.findViewById(R.id.button_provisioning);
        btnProvisioning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SingleActivityLogin) {
                    SingleActivityLogin activity = (SingleActivityLogin)getActivity();
                    activity.showProvisioningFragment();
                }
            }
        });
    }

    private boolean validatePasswordField() {
        // Empty text sets the cannot-leave mark and fails; any non-empty text passes with no
        // length or character rule.
        if (StringUtils.isNullOrEmpty(mPassword.getText().toString())) {
            mPassword.setError(getString(R.string.registration_cant_leave));
            return false;
        } else {
            return true;
        }
    }

    private boolean validateUsernameField() {
        // A valid email passes without touching the error mark; otherwise empty text gets the
        // cannot-leave mark and anything else, such as "bob", gets the incorrect-email mark.
        if (EmailValidator.isValidEmail(mUsername.getText().toString())) {
            return true;
        } else {
            if (TextUtils.isEmpty(mUsername.getText().toString())) {
                mUsername.setError(getString(R.string.registration_cant_leave));
                return false;
            } else {
                mUsername.setError(getString(R.string.registration_email_incorect));
                return false;
            }
        }
    }

    private boolean isUsernameValueValid() {
        // True only when the static checker returns the string id that marks a correct username.
        return unique.packagename.registration.signup.fragment.SignUpByLoginFragment.isVippieIdValid(mUsername.getText().toString())
                == R.string.set_username_msg_username_correct;
    }

    private boolean isNumberValueValid() {
        // Delegates the length rule to the number registration fragment's static check.
        return unique.packagename.registration.number.RegistrationFragment.isNumberProperLength(mUsername.getText()
                .toString());
    }

    private void logIn(final String mail, final String pass) {
        // The country prefix and ISO code come from the spinner's current choice and are sent on
        // both routes.
        String countryCode = getChosenCountryPrefix();
        String countryISOCode = getChosenCountryIso();

        boolean isPhoneNumber = isPhoneNumberAsUserName();
        // This dialog stays up until a provider callback calls cancelProgressDialog.
        mProgress = ProgressDialog.show(mActivity,
                getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));

        if (isPhoneNumber) {
            // The typed number is normalized against the chosen prefix before it is wrapped with
            // the country, and the result is kept in mRegistrationNumber for onSmsPending.
            String cleanUsername = unique.packagename.registration.number.RegistrationFragment.normalizeRawNumber(mail,
                    countryCode);
            mRegistrationNumber = new RegistrationNumber(countryISOCode, countryCode, cleanUsername);
            // The number route sends no password; pass is used only on the username route below.
            mNumberLoginHandler.sendLoginRequest(mRegistrationNumber);
        } else {
            // The username route still carries the chosen country, built without a number.
            RegistrationNumber number = new RegistrationNumber(countryISOCode, countryCode);
            mSignUpByUsernameHandler.loginWithVippieIdFP(getActivity(), mail, pass, number);
        }
    }

    public void resetToStartView() {
        // Disables the spinner and hides the lost-password link and the spinner frame; the fields
        // and their text are left unchanged.
        mCountriesSpinner.setEnabled(false);
        mLostPass.setVisibility(View.GONE);
        mCountriesSpinnerFrame.setVisibility(View.GONE);
    }

    private void setLoginEditTextDoneAction() {
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send and Go all go through the login button, so the same validation runs
                // as on a click; other actions return false and keep default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    mLoginBtn.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isPhoneNumberAsUserName() {
        String cleanNumber = cleanString(getUsernameFromEt());
        boolean isPhoneNumberAsUserName;

        if (cleanNumber.matches("\\d+")) {
            isPhoneNumberAsUserName = true;
        } else {
            isPhoneNumberAsUserName = false;
        }
        return isPhoneNumberAsUserName;
    }

    private String cleanString(String entry) {
        // Removes every character other than ASCII letters, digits, dot, asterisk and underscore,
        // so "12*34" keeps its asterisk and is not taken as a number.
        return entry.replaceAll("[^a-zA-Z0-9.*_]", "");
    }

    private void checkNumberCountry() {
        // Calls the one-argument overload with the raw field text; a null result leaves the
        // spinner where it is.
        PhoneNumberUtil.Country detectedCountry = checkNumberCountry(getUsernameFromEt());
        if (detectedCountry != null) {
            int countrySpinnerPos = findCountryPosByIso(detectedCountry.getIso());
            mCountriesSpinner.setSelection(countrySpinnerPos, true);
        }
    }

    private String getUsernameFromEt() {
        return mUsername.getText().toString();
    }

    public void setUserFromIntent(Intent intent) {
        // Either extra may be absent; only non-empty values overwrite the fields, and each setText
        // also fires the watcher that clears error marks.
        String username = intent.getStringExtra(USER_ID);
        String password = intent.getStringExtra(USER_PASSWROD);

        // With a position extra, the spinner is set to it and the state moves to the final step;
        // without it the spinner is set up by setupCountriesSpiner.
        if (intent.hasExtra(COUNTRY_POSITION)) {
            mCurrentPosition = intent.getIntExtra(COUNTRY_POSITION, 0);
            mCountriesSpinner.setSelection(mCurrentPosition);
            switchToAllFromZero();
        } else {
            setupCountriesSpiner();
        }

        if (!StringUtils.isNullOrEmpty(username)) {
            mUsername.setText(username);
        }
        if (!StringUtils.isNullOrEmpty(password)) {
            mPassword.setText(password);
        }
    }

    private void setupLoginHandler() {
        // The handler owns the network login; its results come back through the provider built
        // below.
        ISignUpByUsernameStateProvider loginStateProvider = createLoginStateProvider();
        mSignUpByUsernameHandler = new SignUpByUsernameHandler(mActivity, loginStateProvider);
    }

    private ISignUpByUsernameStateProvider createLoginStateProvider() {
        // Every callback that does work posts it to mHandler and first dismisses the progress
        // dialog opened by logIn; onStart does nothing.
        return new ISignUpByUsernameStateProvider() {
            @Override
            public void onTooManyDevices() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getString(R.string.registration_too_many_devices, getString(R.string.app_name)),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onTooManyDevices");

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onEnd");
            }

            @Override
            public void onConnectionError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");

            }

            @Override
            public void onAccount(final String login, final String password, final String email, final RegistrationNumber unusedRegistrationNumber) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // The returned credentials and email go to showExistingAccountDialog once
                        // the progress dialog is closed.
                        showExistingAccountDialog(login, password, email, unusedRegistrationNumber);
                    }
                }, "onAccount");
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onBadlyDeactivatedAccount");
            }

            @Override
            public void onNotActivated() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();

                        Toast.makeText(mActivity, getText(R.string.registration_not_activated), Toast.LENGTH_LONG).show();
                    }
                }, "onNotActivated");
            }

            @Override
            public void onWrongUserPass() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();

                        // Both fields get the same mark and focus returns to the username; the
                        // shared text watcher clears both marks on the next edit.
                        mUsername.setError(getString(R.string.registration_wrong_user_pass));
                        mPassword.setError(getString(R.string.registration_wrong_user_pass));
                        mUsername.requestFocus();
                    }
                }, "onWrongUserPass");
            }

            @Override
            public void onWrongEmail(String email) {
                // A rejected email only closes the progress dialog; no message is shown, as with
                // the callbacks below it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onWrongEmail");

            }

            @Override
            public void onWaitingForActivation(RegistrationParameters params, RegistrationNumber unused) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onWaitingForActivation");
            }

            @Override
            public void onUsedVippieId(String vippieId) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUsedVippieId");
            }

            @Override
            public void onUsedEmail(String email) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onUsedEmail");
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

            @Override
            public void seServerInternalError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "seServerInternalError");
            }
        };
    }

    private void setupNumberLoginHandler() {
        ISignUpByNumberStateProvider numberStateProvider = createNumberLoginStateProvider();
        // Opened once here with mDeviceId during onCreateView; every later logIn sends its number
        // request through this same instance.
        mNumberLoginHandler = new SignUpByNumberHandler(mActivity, numberStateProvider);
        mNumberLoginHandler.open(mDeviceId);
    }

    private ISignUpByNumberStateProvider createNumberLoginStateProvider() {
        // Only some callbacks react; those that do close the progress dialog inside a Runnable
        // posted to mHandler.
        return new ISignUpByNumberStateProvider() {

            @Override
            public void onConnectionError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");
            }

            @Override
            public void onSmsPending(final RegistrationNumber number) {
                // Only the dialog dismissal is posted; the navigation below runs directly on
                // whatever thread delivers this callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "onSmsPending");

                Intent intent = new Intent(mActivity, SingleActivityRegistration.class);

                intent = SingleActivityRegistration.setTotalSingleTypeExtra(intent, 1);
                // Passes mRegistrationNumber stored by logIn, not the number argument of this
                // callback, together with the fixed single-type and state extras.
                intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedNumberExtra(intent,
                        mRegistrationNumber);
                intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedStateExtra(intent, 2);
                mActivity.startActivity(intent);
                // Closes this activity and those below it in the same task, so Back does not
                // return to the login screen.
                ActivityCompat.finishAffinity(mActivity);
            }

            @Override
            public void onAccountAlreadyExists(final String vippieUsername, final String vippieUserPassword, final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();

                        // A number login has no email, so an empty string fills that argument.
                        showExistingAccountDialog(vippieUsername, vippieUserPassword, "", registrationNumber);
                    }
                }, "onConnectionError");
            }

            @Override
            public void onNoAccountForNumber(final RegistrationNumber registrationNumber) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();

                        // The positive choice opens registration with the number prefilled but
                        // without the predefined-state extra that onSmsPending adds; the negative
                        // choice does nothing.
                        RegistrationDialogProvider.DialogListener dialogListener = new RegistrationDialogProvider.DialogListener() {
                            @Override
                            public void onPositive(DialogInterface dialog, Object... values) {
                                Intent intent = new Intent(mActivity, SingleActivityRegistration.class);
                                intent = SingleActivityRegistration.setTotalSingleTypeExtra(intent, 1);
                                intent = unique.packagename.registration.number.RegistrationFragment
                                        .setPredefinedNumberExtra(intent, registrationNumber);
                                mActivity.startActivity(intent);
                                ActivityCompat.finishAffinity(mActivity);
                            }

                            @Override
                            public void onNegative(DialogInterface dialog) {
                            }
                        };
                        // The dialog shows the prepared number after a "+" and is widened to full
                        // width once show() has created its window.
                        RegistrationDialogProvider.getNotRegisteredNumberDialog(
                                mActivity, "+" + registrationNumber.preparedNumber, dialogListener).show().getWindow()
                                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }, "onNoAccountError");
            }

            @Override
            public void seServerInternalError() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                    }
                }, "seServerInternalError");
            }

            // This and the other empty callbacks below take no action, so the screen, including
            // any open progress dialog, stays as it is for those events.
            @Override
            public void onWrongAuthorizationCode() {

            }

            @Override
            public void onWrongNumberSmsSentError() {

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

            @Override
            public void onTooManyAuthorizationAttempts() {

            }

            @Override
            public void onTooManySmsRequests(RegistrationNumber number) {

            }

            @Override
            public void onSmsState(Boolean result, RegistrationNumber number) {
            }

            @Override
            public void onRedistrationStepTwoResponse() {
            }

            @Override
            public void onRegistrationStepOneResponse() {
            }

            @Override
            public void onFeedbackSent(boolean result) {
            }

            @Override
            public void onCallbackUsed(RegistrationNumber number) {
            }

            @Override
            public void onCallbackStarted() {
            }

            @Override
            public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {
            }

            @Override
            public void onApiErrorSmsSentError() {
            }

            @Override
            public void onAlreadyExistNumberError() {
            }

            @Override
            public void onAlreadyAssignedNumberError() {
            }

            @Override
            public void onAccountActivationError() {
            }

            @Override
            public void onAccountActivated(String unusedLogin, String unusedPassword, RegistrationNumber unusedRegistrationNumber) {
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        // Uses fixed English text rather than a string resource, unlike the other
                        // messages here.
                        Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");
            }
        };
    }

    protected LoginActivityStateHandler getStateHandler() {
        // Called from a field initializer while the fragment is being constructed, so an override
        // must not depend on views or state set in onCreateView.
        return new LoginActivityStateHandler();
    }

    protected boolean isNumberFragment() {
        // With false, the zero state keeps the password row visible; returning true hides it in
        // that state.
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // mCallback is not assigned in this class, so it may still be null when the fragment
            // is shown again after being hidden.
            if (mCallback != null) {
                mCallback.onHiddenChanged(IOnLoginBtnListener.Type.EMAIL);
            }
        }
    }

    private boolean canPerformNoPassLogin() {
        // True only in the number state; the username keyboard's Next then acts as the login
        // button.
        return mStateHandler.getLoginState() == LoginActivityStateHandler.LOGIN_STATE_NUMBER;
    }

    protected int getFragmentSwitchFinalStep() {
        // State applied by taps and focus gains; here it shows the password row, and subclasses
        // can return another state.
        return LoginActivityStateHandler.LOGIN_STATE_PASS;
    }

    @Override
    public String provideExistingAccountText() {
        return getString(R.string.registration_logged_in);
    }

    @Override
    public void onCountryPicked(int position, String prefix) {
        // Guards calls that arrive before setupLoginComponent has assigned mCc; a prefix of "48"
        // is shown as "+48".
        if (mCc != null) {
            mCc.setText("+" + prefix);
        }
    }

    /**
     * Keeps the current login state and applies it to the fragment's views, so it can only run
     * once the views have been found.
     */
    protected class LoginActivityStateHandler {

        public static final int LOGIN_STATE_ZERO = 0;
        public static final int LOGIN_STATE_PASS = 2;
        public static final int LOGIN_STATE_NUMBER = 3;

        /**
         * Stays false until open(); while false, setRegistrationState neither records the state
         * nor changes any view.
         */
        private boolean mWorking = false;
        private int mLoginState = LOGIN_STATE_ZERO;

        public void open() {
            mWorking = true;
        }

        public void close() {
            mWorking = false;
        }

        public int getLoginState() {
            return mLoginState;
        }

        public void setRegistrationState(int state) {
            if (mWorking) {
                // The state is recorded before the switch, so a value outside the three constants
                // is stored but changes no view.
                mLoginState = state;

                switch (state) {
                    case LOGIN_STATE_ZERO:
                        mCc.setVisibility(View.GONE);
                        mLoginMailIcon.setVisibility(View.VISIBLE);
                        mLoginPassword.setVisibility(View.VISIBLE);
                        mCountriesSpinnerFrame.setVisibility(View.GONE);
                        // The zero and password states differ only in this row, which the zero
                        // state hides when isNumberFragment returns true.
                        mPasswordRow.setVisibility(isNumberFragment() ? View.GONE : View.VISIBLE);
                        mTermsSection.setVisibility(View.GONE);
                        mLostPass.setVisibility(View.GONE);
                        break;
                    case LOGIN_STATE_PASS:
                        mCc.setVisibility(View.GONE);
                        mLoginMailIcon.setVisibility(View.VISIBLE);
                        mLoginPassword.setVisibility(View.VISIBLE);
                        mCountriesSpinnerFrame.setVisibility(View.GONE);
                        mPasswordRow.setVisibility(View.VISIBLE);
                        mTermsSection.setVisibility(View.GONE);
                        mLostPass.setVisibility(View.GONE);
                        break;
                    case LOGIN_STATE_NUMBER:
                        mCc.setVisibility(View.VISIBLE);
                        mLoginMailIcon.setVisibility(View.GONE);
                        mLoginPassword.setVisibility(View.GONE);
                        // The username text is replaced by the number without its country code
                        // before the spinner frame is shown, and the text watcher then clears any
                        // error marks.
                        setupPhoneNumber();
                        mCountriesSpinnerFrame.setVisibility(View.VISIBLE);
                        mPasswordRow.setVisibility(View.GONE);
                        mTermsSection.setVisibility(View.GONE);
                        mLostPass.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    private void switchToAllFromZero() {
        // Applies the final step whatever the current state is, so a focus gain in any state moves
        // to it.
        int registrationFinalState = getFragmentSwitchFinalStep();

        mStateHandler.setRegistrationState(registrationFinalState);
    }
    private void setupPhoneNumber() {
        // Overwrites whatever the user typed with the base class's number without its country
        // code.
        String number = getPhoneNumberWithoutCc();
        mUsername.setText(number);
    }

    @Override
    public int getLayoutID() {
        return R.layout.registration_activity_id_login;
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
