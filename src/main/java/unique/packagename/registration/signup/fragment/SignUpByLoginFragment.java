/*
 * Runs the username sign-up screen, which collects a username, password, password confirmation,
 * email and a country. Views are looked up and wired in onViewCreated, so every helper that reads
 * the fields must run after it. Each text field is checked when it loses focus and gets an inline
 * error, which is cleared once the value passes. The continue button takes a snapshot of all
 * fields, validates it with toasts, and passes it with the chosen country to the hosting
 * SignUpActivity. Other links switch the host to another fragment or open a legal page in
 * SimpleWebView.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;

public class SignUpByLoginFragment extends Fragment {

    private static final String TAG = "SignUpByLoginFragment";

    private EditText username;
    private EditText password;
    private EditText confirmPassword;
    private EditText email;
    private Spinner countriesSpinner;
    private LoginCountryAdapter countriesAdapter;

    public static SignUpByLoginFragment newInstance() {
        return new SignUpByLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.sign_up_by_username_fragment, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        email = (EditText) view.findViewById(R.id.email);
        username = (EditText) view.findViewById(R.id.username);
	// Forces the username to lower case while keeping the cursor position
	username.addTextChangedListener(new TextWatcher() {
            // Set just before the watcher's own lower-casing setText, so the nested callbacks it
            // triggers can tell that change apart from a user edit.
            public boolean changeCase = false;
	    // Cursor index captured during the user's last edit, restored after the text is rewritten.
	    int selection = 0;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // During the programmatic rewrite the cursor index is not captured again, so the
                // value from the user's edit survives and can be restored.
                if(!changeCase) {
		    selection = username.getSelectionStart();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextView.setText calls its watchers synchronously, so this branch runs inside
                // the setText call below, restores the cursor and clears the flag before the outer
                // pass continues.
                if(changeCase) {
		    username.setSelection(selection);
                    changeCase = false;
                }

                String string = s.toString();
                // A char counts as upper case when it is a letter that differs from its own
                // lower-case form, so digits, symbols and caseless letters never trigger a rewrite.
                // Example: "Ab1" becomes "ab1", then the nested pass finds no capitals and stops.
                for(char c : string.toCharArray()){
                    if((!String.valueOf(c).equals(String.valueOf(c).toLowerCase())) && Character.isLetter(c) ){
                        changeCase = true;
                        // The whole string is lower-cased in one go, so the loop can stop at the
                        // first capital it finds.
                        username.setText(s.toString().toLowerCase());
                        break;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        password = (EditText) view.findViewById(R.id.password);
        confirmPassword = (EditText) view.findViewById(R.id.confirm_password);
        setupInputFieldsListeners();
        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true validates the fields and shows a toast for the first failure; the
                // country is read even when the result is then unused.
                RegistrationParameters params = getRegistrationParams(true);
                RegistrationNumber number = getRegistrationNumber();
                if (params.isValid) {
                    register(params, number);
                }
            }
        });
        view.findViewById(R.id.sign_up_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });
        view.findViewById(R.id.sign_up_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicyWebView();
            }
        });
        ((TextView)view.findViewById(R.id.sign_up_by_phone_number)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing unless the host is a SignUpActivity.
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity)getActivity()).openSignUpByNumberFragment();
                }
            }
        });
        view.findViewById(R.id.login_by_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity)getActivity()).openLogInByUsernameFragment(getRegistrationParams(false), getRegistrationNumber());
                }
            }
        });
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        // countriesSpinner must be assigned before this call because the method sets its adapter.
        setupCountriesSpiner();
    }

    /**
     * Creates a new adapter and preselects the country whose ISO code the SIM reports, without
     * animation.
     */
    protected void setupCountriesSpiner() {
        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);
        setCountryFromIso(((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso(), false);
    }

    protected void setCountryFromIso(String iso, boolean animate) {
        int countryPos = countriesAdapter.findCountryPosByIso(iso);
        countriesSpinner.setSelection(countryPos, animate);
    }

    private void setupInputFieldsListeners() {
        // Focus listeners validate only when a field loses focus, and they use the checks that
        // show no toast, so feedback stays inline.
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // isVippieIdValid returns a string resource id, and only the "username
                    // correct" id means success; any other id is the explanation shown as the
                    // error.
                    boolean isValid = isVippieIdValid(getRegistrationParams(false).user) == R.string.set_username_msg_username_correct;
                    if (!isValid) {
                        int validityCode = isVippieIdValid(getRegistrationParams(false).user);
                        String message = getValidityStringFormated(validityCode);
                        username.setError(message);
                    } else {
                        username.setError(null);
                    }
                }
            }
        });
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = isValidPassword(getRegistrationParams(false).password, false);
                    if (!isValid) {
                        password.setError(getString(R.string.registration_password_bad));
                    } else {
                        password.setError(null);
                    }
                }
            }
        });
        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Both values are read fresh from the fields through a snapshot taken without
                    // validation.
                    String passwordString = getRegistrationParams(false).password;
                    String confirmPasswordString = getRegistrationParams(false).passwordConf;
                    boolean isMatching = arePasswordsMatching(passwordString, confirmPasswordString);
                    if (!isMatching) {
                        confirmPassword.setError(getString(R.string.registration_password_not_match));
                    } else {
                        confirmPassword.setError(null);
                    }
                }
            }
        });
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String emailString = getRegistrationParams(false).email;
                    boolean isValid = isValidEmail(emailString);
                    if (!isValid) {
                        email.setError(getString(R.string.registration_invalid_email));
                    } else {
                        email.setError(null);
                    }
                }
            }
        });
    }

    /**
     * Snapshots the four fields' text. With validate true the full check runs with toasts and its
     * result is stored through setValidity, which the continue handler reads as isValid. With
     * false no validity is set.
     */
    private RegistrationParameters getRegistrationParams(boolean validate) {
        String user = username.getText().toString();
        String password = this.password.getText().toString();
        String confirmPassword = this.confirmPassword.getText().toString();
        String email = this.email.getText().toString();
        RegistrationParameters params = new RegistrationParameters(user, password, confirmPassword, email);
        if (validate) {
            params.setValidity(areRegistrationParamsValid(params, true));
        }
        return params;
    }

    private RegistrationNumber getRegistrationNumber() {
        String countryCode = getChosenCountryCode();
        String countryIso = getChosenCountryIso();
        return new RegistrationNumber(countryIso, countryCode);
    }

    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }

    protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean showErrors) {
        // The && chain short-circuits, so checks run in the order user, password, match, email and
        // at most one toast appears. For example, with a bad password and a bad email only the
        // password toast is shown.
        return isValidUser(params.user, showErrors) &&
                isValidPassword(params.password, showErrors) &&
                arePasswordsMatching(params.password, params.passwordConf, showErrors) &&
                isValidEmail(params.email, showErrors);
    }

    /**
     * Returns true only for the "correct" resource id; any other id is turned into a formatted
     * message for the toast.
     */
    private boolean isValidUser(String user, boolean showErrors) {
        int validationCode = isVippieIdValid(user);
        if (validationCode == R.string.set_username_msg_username_correct) {
            return true;
        }
        if (showErrors) {
            showInvalidToast(getValidityStringFormated(validationCode));
        }
        return false;
    }

    /**
     * Static, so it can be called without a fragment instance; the int it returns is a string
     * resource id, not a boolean code.
     */
    public static int isVippieIdValid(String userId) {
        return VippieUserUtil.isVippieIdValidWithExplain(userId);
    }


    /**
     * Fills the message resource's format arguments with the app name, passed twice, so a message
     * can mention it in up to two places.
     */
    protected String getValidityStringFormated(int resource){
        String appName;
        appName = getString(R.string.app_name);
        return getString(resource, appName, appName);
    }

    private boolean isValidPassword(String password, boolean showErrors) {
        if (VippieUserUtil.isValidPassword(password)) {
	    return true;
	}
	if (showErrors) {
            showInvalidToast(getString(R.string.registration_password_bad));
        }
        return false;
    }

    private void showInvalidToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the optional toast on top of the plain equality check below.
     */
    private boolean arePasswordsMatching(String password, String passwordConf, boolean showErrors) {
        if (arePasswordsMatching(password, passwordConf)) {
            return true;
        }
        if (showErrors) {
            showInvalidToast(getString(R.string.registration_password_not_match));
        }
        return false;
    }

    private boolean arePasswordsMatching(String password, String passwordConf) {
        // Comparison is exact and case-sensitive; both arguments come from getText().toString(),
        // so they are not null here.
        return password.equals(passwordConf);
    }

    private boolean isValidEmail(String email) {
        return EmailValidator.isValidEmail(email);
    }

    /**
     * Adds the optional toast on top of EmailValidator's check.
     */
    private boolean isValidEmail(String email, boolean showErrors) {
        if (isValidEmail(email)) {
            return true;
        }
        if (showErrors) {
            showInvalidToast(getString(R.string.registration_invalid_email));
        }
        return false;
    }

    /**
     * Validation has already happened; this only hands the data to the host, if the host is a
     * SignUpActivity.
     */
    private void register(RegistrationParameters params, RegistrationNumber number) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).register(params, number);
        }
    }

    /**
     * Opens the terms page in SimpleWebView, marked as outside the registered-user scope and with
     * zooming forced on.
     */
    protected void openLegalWebView() {
        Intent webViewIntent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(webViewIntent, false);
        SimpleWebView.setWebViewUri(webViewIntent, "http://www.sample-dialer.example/eula");
        SimpleWebView.setWebZoomingForce(webViewIntent, true);
        startActivity(webViewIntent);
    }

    /**
     * Uses the same SimpleWebView setup as openLegalWebView, with the privacy policy page.
     */
    protected void openPrivacyPolicyWebView() {
        Intent webViewIntent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(webViewIntent, false);
        SimpleWebView.setWebViewUri(webViewIntent, "http://www.sample-dialer.example/privacy-policy");
        SimpleWebView.setWebZoomingForce(webViewIntent, true);
        startActivity(webViewIntent);
    }
}
