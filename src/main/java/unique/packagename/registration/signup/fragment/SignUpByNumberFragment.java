/*
 * Runs the phone-number sign-up screen: it preselects a country from the SIM and prefills the
 * number field with the device's line number, minus its country code. On continue, the typed
 * number is normalized with the chosen country code. If its length is within bounds, the host
 * SignUpActivity is asked to send an SMS; otherwise the field shows an inline error. Other links
 * switch the host to the login fragment or open legal pages. In onViewCreated the adapter must be
 * built before the prefill runs, because the prefill looks up the country code through it.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.signup.NumberCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class SignUpByNumberFragment extends Fragment {

    private static final String TAG = "SignUpByNumberFragment";

    /**
     * Inclusive bounds on the length of the normalized number checked in signUp.
     */
    public static final int NUMBER_MIN_LENGTH = 5;
    public static final int NUMBER_MAX_LENGTH = 15;

    private Spinner countriesSpinner;
    private NumberCountryAdapter countriesAdapter;
    private EditText number;

    public static SignUpByNumberFragment newInstance() {
        return new SignUpByNumberFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_number_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners(view);
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        // Creates countriesAdapter, which getPhoneNumberWithoutCc uses two lines later, so these
        // calls cannot be reordered.
        setupCountriesSpiner();
        number = (EditText) view.findViewById(R.id.phone_number);
        number.setText(getPhoneNumberWithoutCc());
    }

    /**
     * Reads the line number and the SIM's ISO code from TelephonyManager, and returns "" when
     * either is missing. Otherwise it removes every '+' and then a leading country code. For
     * example, "+48123456789" with an adapter code of "48" becomes "48123456789" and then
     * "123456789".
     */
    protected String getPhoneNumberWithoutCc() {
        TelephonyManager manager =
                (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String number = manager.getLine1Number();
        String countryIso = manager.getSimCountryIso();
        String countryCode = countriesAdapter.findCountryCodeByIso(countryIso);
        if (number == null || "".equals(countryIso)) {
            return "";
        }
        number = number.replace("+", "");
        // Only a leading match is removed, so a number that merely contains the code elsewhere
        // keeps those digits.
        if (number.startsWith(countryCode)) {
            number = number.replaceFirst(countryCode, "");
        }
        return number;
    }

    protected void setupCountriesSpiner() {
        countriesAdapter = new NumberCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);
        setCountryFromIso(((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso(), false);
    }

    protected void setCountryFromIso(String iso, boolean animate) {
        int countryPos = countriesAdapter.findCountryPosByIso(iso);
        countriesSpinner.setSelection(countryPos, animate);
    }

    private void setupListeners(View view) {
        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        ((TextView)view.findViewById(R.id.sign_up_login_with_email)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity)getActivity()).openLogInByUsernameFragment(new RegistrationParameters("", "", "", ""), new RegistrationNumber("", ""));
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
    }

    protected void openLegalWebView() {
        Intent webViewIntent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(webViewIntent, false);
        SimpleWebView.setWebViewUri(webViewIntent, "http://www.sample-dialer.example/eula");
        SimpleWebView.setWebZoomingForce(webViewIntent, true);
        startActivity(webViewIntent);
    }

    protected void openPrivacyPolicyWebView() {
        Intent webViewIntent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(webViewIntent, false);
        SimpleWebView.setWebViewUri(webViewIntent, "http://www.sample-dialer.example/privacy-policy");
        SimpleWebView.setWebZoomingForce(webViewIntent, true);
        startActivity(webViewIntent);
    }

    private void signUp() {
        // The length check applies to the normalized number, not to the raw text in the field. For
        // example, a 4-digit result shows the error and a 9-digit result triggers the SMS request.
        RegistrationNumber userNumber = new RegistrationNumber(getChosenCountryIso(), getChosenCountryCode(), getRawNumberNormalized());
        if (isNumberProperLength(userNumber.rawNumber)) {
            fireSendSms(userNumber);
        } else {
            showWrongLengthError();
        }
    }

    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }

    public static boolean isNumberProperLength(String number) {
        // Both ends are inclusive, so "12345" (5 digits) passes and a 16-character number fails.
        return !(number.length() < NUMBER_MIN_LENGTH || number.length() > NUMBER_MAX_LENGTH);
    }

    protected final String getRawNumberNormalized() {
        String numberStr = number.getText().toString();
        // Normalization is delegated to PhoneNumberUtil and depends on the country code currently
        // selected in the spinner.
        numberStr = PhoneNumberUtil.normalizeRawNumberForRegistration(numberStr, getChosenCountryCode());
        return numberStr;
    }

    private void showWrongLengthError() {
        Context context = number.getContext();
        // The error is set on the number field itself, using that view's own context for the
        // string.
        number.setError(context.getString(R.string.registration_wrong_number_length));
    }

    /**
     * The request is forwarded only when the host is a SignUpActivity; otherwise nothing happens.
     */
    private void fireSendSms(RegistrationNumber number) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).fireSendSms(number);
        }
    }
}
