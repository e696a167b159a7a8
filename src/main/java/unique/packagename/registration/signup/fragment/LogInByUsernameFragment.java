/*
 * Shows a username and password login form pre-filled from the objects in its arguments, forces
 * the username to lower case as it is typed, and selects a country in a spinner from the passed
 * number or else the SIM. On continue it builds a country-only RegistrationNumber from the spinner
 * and hands username, password and that number to the hosting SignUpActivity, which performs the
 * login. Other buttons ask the activity to switch fragments or open a password-reset page in a
 * browser. Each activity call is skipped when the host is not a SignUpActivity.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import unique.packagename.R;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {

    private static final String TAG = LogInByUsernameFragment.class.getSimpleName();

    private static final String KEY_REGISTRATION_PARAMETERS = "KEY_REGISTRATION_PARAMETERS";
    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    private EditText username;
    private EditText password;
    private Spinner countriesSpinner;

    private LoginCountryAdapter countriesAdapter;

    /**
     * Use this instead of the constructor: both objects go into the arguments Bundle that
     * onViewCreated reads back. Both must be non-null, since onViewCreated reads their fields
     * directly.
     */
    public static LogInByUsernameFragment newInstance(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_REGISTRATION_PARAMETERS, registrationParameters);
        bundle.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);

        LogInByUsernameFragment fragment = new LogInByUsernameFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on newInstance having set both keys; a fragment made with the bare constructor
        // has no arguments here.
        final RegistrationParameters registrationParameters = getArguments().getParcelable(KEY_REGISTRATION_PARAMETERS);
        final RegistrationNumber registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);

        username = (EditText) view.findViewById(R.id.username);
        username.setText(registrationParameters.user);
        // Forces the username to lower case while keeping the cursor position
        username.addTextChangedListener(new TextWatcher() {

            // changeCase marks the edit caused by the watcher's own setText, so the saved cursor
            // position is not overwritten during that edit and is restored in the nested
            // afterTextChanged that setText triggers.
            public boolean changeCase = false;
            int start = 0;

            @Override
            public void onTextChanged(CharSequence s, int cursorPosition, int cursorPosition2, int arg3) {
                if (!changeCase) {
                    start = username.getSelectionStart();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (changeCase) {
                    // Runs inside that nested call, putting the cursor back where the user had it,
                    // since setText resets the selection.
                    username.setSelection(start);
                    changeCase = false;
                }

                // The first letter whose lower-case form differs replaces the whole text with its
                // lower-case form and ends the loop. Digits and lower-case letters never trigger a
                // rewrite, so the nested call finds nothing to change and the recursion stops.
                for (char ch : s.toString().toCharArray()) {
                    if (!String.valueOf(ch).equals(String.valueOf(ch).toLowerCase())
                            && Character.isLetter(ch)) {
                        changeCase = true;
                        username.setText(s.toString().toLowerCase());
                        break;
                    }
                }
            }
        });

        password = (EditText) view.findViewById(R.id.password);
        password.setText(registrationParameters.password);

        View button = view.findViewById(R.id.button_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the spinner's current country is sent; the number from the arguments is not
                // reused, and the result has isEmailRegister true.
                RegistrationNumber preparedRegistrationNumber = getRegistrationNumber();
                // Lower-casing again here ensures the value passed on is lower case regardless of
                // the field's state.
                logIn(username.getText().toString().toLowerCase(), password.getText().toString(), preparedRegistrationNumber);
            }
        });

        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        setupCountriesSpiner(registrationNumber);

        View loginByPhoneNumberButton = view.findViewById(R.id.sign_up_by_phone_number);
        loginByPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).openSignUpByNumberFragment();
                }
            }
        });

        View loginByEmailButton = view.findViewById(R.id.login_by_email);
        loginByEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).openSignUpByLoginFragment();
                }
            }
        });

        View forgotPasswordButton = view.findViewById(R.id.sign_up_by_forgot_password);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://voip.provider.example/VUP/forgot-password";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    protected void setupCountriesSpiner(RegistrationNumber registrationNumber) {
        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);

        // An empty or null countryIso, as from the no-argument RegistrationNumber, falls back to
        // the SIM country. That code can itself be empty, and how it maps to a position is left to
        // the adapter.
        if (TextUtils.isEmpty(registrationNumber.countryIso)) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String isoCode = tm.getSimCountryIso();
            setCountryFromIso(isoCode, false);
        } else {
            setCountryFromIso(registrationNumber.countryIso, false);
        }
    }

    protected void setCountryFromIso(String countryIso, boolean notifyListeners) {
        int countryPosition = countriesAdapter.findCountryPosByIso(countryIso);
        // The boolean goes to Spinner.setSelection, whose second parameter controls animation.
        countriesSpinner.setSelection(countryPosition, notifyListeners);
    }

    /**
     * getActivity returns null once detached, and null fails instanceof, so nothing happens then
     * or under another host activity.
     */
    private void logIn(String username, String password, RegistrationNumber registrationNumber) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).logIn(username, password, registrationNumber);
        }
    }

    /**
     * Rebuilt from the spinner position at click time with the two-argument constructor, so
     * rawNumber and preparedNumber are empty.
     */
    private RegistrationNumber getRegistrationNumber() {
        String countryCode = getChosenCountryCode();
        String countryIso = getChosenCountryIso();
        return new RegistrationNumber(countryIso, countryCode);
    }

    /**
     * This getter and the next read the same selected position, so the code and ISO refer to the
     * same spinner row.
     */
    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }
}
