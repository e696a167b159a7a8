/*
 * A fragment base that wires the country spinner, prefills the country and number from the SIM and
 * line number, and completes a registration by writing the account into the settings. onAttach
 * sets the activity and the udid before onCreateView. onCreateView then inflates the subclass
 * layout, sets the adapter, attaches the selection listener and selects the SIM country. From then
 * on every pick reaches onCountryPicked. The existing-account dialog and the activation toast both
 * end in setUserDataAndGo, which clears the task and restarts Main.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.FragmentHandler;

/**
 * Base of the number registration and id login screens. It owns the country spinner with its
 * frame, the terms section, the progress dialog and the last step, which stores the account and
 * starts the app. The layout of a subclass holds registration_country_spinner,
 * registration_country_spinner_frame and registration_terms_section.
 */
public abstract class BaseRegistrationFragment extends VippieFragment {

    /**
     * Set in onAttach; every helper here uses it, so none of them may run before the fragment is
     * attached.
     */
    protected Activity mActivity;
    /**
     * Handler callbacks arrive on worker threads; posting through this drops the work once the
     * fragment is no longer added.
     */
    protected FragmentHandler mHandler = new FragmentHandler(this);
    /**
     * Created by subclasses; cancelProgressDialog dismisses it and sets it back to null, so a null
     * check tells whether one exists.
     */
    protected ProgressDialog mProgress;
    /**
     * The udid sent with every registration request; set when the fragment is attached.
     */
    protected String mDeviceId;
    protected Spinner mCountriesSpinner;
    protected View mCountriesSpinnerFrame;
    protected View mTermsSection;
    protected CountryAdapter mCountriesAdapter;
    /**
     * The last position picked in the spinner or set through setCountryFromIso; it stays 0, the
     * first entry, until then.
     */
    protected int mCurrentPosition = 0;

    /**
     * The layout inflated by onCreateView; if it lacks the spinner, the setAdapter call in
     * initCountriesSpiner throws a NullPointerException.
     */
    public abstract int getLayoutID();

    /**
     * Called with the position and calling code (e.g. "48") of every country picked in the
     * spinner, including the one set when the screen opens.
     */
    public abstract void onCountryPicked(int position, String prefix);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Computed here, before any view exists, so it is ready by the time the subclass builds
        // its screen.
        mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutID(), container, false);
        mCountriesSpinner = (Spinner) view.findViewById(R.id.registration_country_spinner);
        mCountriesSpinnerFrame = view.findViewById(R.id.registration_country_spinner_frame);
        mTermsSection = view.findViewById(R.id.registration_terms_section);

        // The adapter must exist before the listener and setupCountriesSpiner run, because both
        // look up entries through it.
        initCountriesSpiner();
        // The listener goes first, so the country chosen when the screen opens is reported too.
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Updated for programmatic selections as well as user picks, so it always follows
                // the spinner.
                mCurrentPosition = position;
                onCountryPicked(position, mCountriesAdapter.getCountryCode(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // The spinner always keeps a selection once its adapter is set.
            }
        });
        // The selection made here reaches the listener once the spinner is laid out, so subclasses
        // get their first onCountryPicked without any user action.
        setupCountriesSpiner();
        return view;
    }

    /**
     * Sets the adapter of the country spinner. By default the list without its "choose location"
     * entry, so a real country is always chosen.
     */
    public void initCountriesSpiner() {
        // Subclasses can override this to set another adapter such as
        // ChooseLocationCountryAdapter; mCountriesAdapter must still be set, because every lookup
        // goes through it.
        mCountriesAdapter = new LoginCountryAdapter(mActivity);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
    }

    /**
     * Chooses the country of the SIM card; with no SIM country the first entry stays chosen.
     */
    protected void setupCountriesSpiner() {
        TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lower-case code such as "pl", or an empty string when there is
        // no SIM; findCountryPosByIso maps both empty and unknown codes to 0.
        setCountryFromIso(manager.getSimCountryIso(), false);
    }

    protected void setCountryFromIso(String iso, boolean animate) {
        // Stored before setSelection, so the field is right even before the listener runs.
        mCurrentPosition = findCountryPosByIso(iso);
        mCountriesSpinner.setSelection(mCurrentPosition, animate);
    }

    protected int findCountryPosByIso(String iso) {
        return mCountriesAdapter.findCountryPosByIso(iso);
    }

    protected String getChosenCountryPrefix() {
        // Reads the spinner's own selection, not mCurrentPosition; a spinner with nothing chosen
        // reports -1, which gives an empty prefix.
        return mCountriesAdapter.getCountryCode(mCountriesSpinner.getSelectedItemPosition());
    }

    protected String getChosenCountryIso() {
        return mCountriesAdapter.getCountryIso(mCountriesSpinner.getSelectedItemPosition());
    }

    /**
     * The country a number typed with an international prefix belongs to, or null.
     */
    protected PhoneNumberUtil.Country checkNumberCountry(String number) {
        // Needs no chosen country; the country comes only from the number's own international
        // prefix.
        return PhoneNumberUtil.findCountry(number);
    }

    /**
     * The device's own line number without "+" and without the calling code of the chosen
     * country, e.g. "+48600100200" with Poland chosen gives "600100200". Empty when the line
     * number is unknown or may not be read.
     */
    protected String getPhoneNumberWithoutCc() {
        String number;
        // getLine1Number needs the phone-state permission; without it the call throws
        // SecurityException, which is treated as an unknown number.
        try {
            TelephonyManager manager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            number = manager.getLine1Number();
        } catch (SecurityException e) {
            Log.w("BaseRegistrationFragment: no permission to read the line number");
            number = null;
        }
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // Removing "+" first lets the prefix check match: "+48600100200" becomes "48600100200",
        // then "600100200" when Poland is chosen.
        number = number.replace("+", "");
        String countryCode = getChosenCountryPrefix();
        // A number from another country keeps all its digits, e.g. "+4915112345678" with Poland
        // chosen is returned as "4915112345678".
        if (!countryCode.isEmpty() && number.startsWith(countryCode)) {
            number = number.substring(countryCode.length());
        }
        return number;
    }

    protected void hideKeyboard() {
        // With no focused view there is no window token to close the keyboard from, so nothing is
        // done.
        View focus = mActivity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void cancelProgressDialog() {
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // Cleared even when the dialog was already hidden, so the next progress dialog is
            // created fresh.
            mProgress = null;
        }
    }

    /**
     * The text of the dialog shown when the server answers with an existing account.
     */
    public String provideExistingAccountText() {
        // Subclasses override this to word the message for their own flow.
        return getString(R.string.registration_account_exists);
    }

    /**
     * The server gave the credentials of an account that already exists; once the user has read
     * the message, the app goes on with that account.
     */
    protected void showExistingAccountDialog(final String login, final String password, final String screenName,
                                             final RegistrationNumber registrationNumber) {
        // The dialog can't be cancelled, so the only way out is OK, which always continues into
        // the app with the returned account.
        new AlertDialog.Builder(mActivity)
                .setMessage(provideExistingAccountText())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setUserDataAndGo(login, password, screenName, registrationNumber);
                    }
                })
                .show();
    }

    /**
     * The new account was activated with the code; the app goes on with it.
     */
    protected void showAccountActivated(String login, String password, String screenName,
                                        RegistrationNumber registrationNumber) {
        // The toast is shown first; setUserDataAndGo then finishes this activity, so nothing more
        // is shown on this screen.
        Toast.makeText(mActivity, getText(R.string.registration_activated_account), Toast.LENGTH_LONG).show();
        setUserDataAndGo(login, password, screenName, registrationNumber);
    }

    /**
     * Stores the credentials and number in the settings, names the profile, creates the app
     * account and restarts Main without the registration screens. An empty screen name falls back
     * to the registered number, and that to the login.
     */
    protected void setUserDataAndGo(String login, String password, String screenName,
                                    RegistrationNumber registrationNumber) {
        // E.g. an empty screen name with prepared number "48600100200" gives "48600100200"; if
        // both are empty, the login is stored as the display name.
        String displayName = TextUtils.isEmpty(screenName) ? registrationNumber.preparedNumber : screenName;

        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(registrationNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(registrationNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(registrationNumber.preparedNumber);
        editor.get("settings_key_display_name").setValue(TextUtils.isEmpty(displayName) ? login : displayName);
        // Committed before the account is created and Main is started, so Main finds the new
        // values.
        editor.commit();

        UserProfileProvider.getMyProfile().edit().setLogin(login).commit();

        Authenticator.registerAppAccount(mActivity, login, password, password);
        Intent intent = new Intent(mActivity, Main.class);
        // CLEAR_TOP together with finishAffinity removes the registration screens, so Back from
        // Main does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityCompat.finishAffinity(mActivity);
    }
}
