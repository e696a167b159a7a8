/*
 * RegistrationFragment reused to change the number of an account that is already signed in. The
 * host must implement OnChangeNumberResult; this is checked on attach. On activation the fragment
 * stores the number, tells the host and removes itself instead of creating an account.
 */
package unique.packagename.registration.number;

import android.app.Activity;

import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * The number registration screen run in phone-number-add mode over the profile: the code goes to
 * the update-phone endpoint and the signed-in account keeps its credentials. The host activity is
 * told the new number and the screen closes.
 */
public class ChangeNumberFragment extends RegistrationFragment {

    /**
     * Implemented by the activity that opens the change of number.
     */
    public interface OnChangeNumberResult {
        /**
         * The number, with its calling code and without "+", is now the account's number.
         */
        void onChangeNumberSuccess(String newNumber);

        /**
         * The user asked to change the number by another kind of registration.
         */
        void onRegistrationTypeChangeClicked();
    }

    /**
     * The host activity, set in onAttach; showAccountActivated uses it.
     */
    private OnChangeNumberResult mResultListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is made at attach time, so a host that does not implement the interface
            // fails at once, with a message naming it, rather than when the first result arrives.
            mResultListener = (OnChangeNumberResult) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChangeNumberResult");
        }
    }

    @Override
    protected boolean isPhoneNumberAdd() {
        // Returning true puts the inherited registration flow into its phone-number-add mode.
        return true;
    }

    /**
     * The code was accepted: the number becomes the registration number of the account already
     * signed in, instead of creating an account.
     */
    @Override
    protected void showAccountActivated(String login, String password, String screenName,
                                        RegistrationNumber registrationNumber) {
        // The credentials passed in are not used. Only the prepared number is kept, and the
        // settings hold it before the host is told.
        VippieApplication.getSettings().setRegistrationNumber(registrationNumber.preparedNumber);
        mResultListener.onChangeNumberSuccess(registrationNumber.preparedNumber);
        // Called last, so the fragment leaves only after the number is stored and reported.
        onBackPressed();
    }

    /**
     * Closes the screen and shows the profile under it again.
     */
    public void onBackPressed() {
        // The keyboard is hidden first, because the field it serves goes away with the fragment.
        hideKeyboard();
        // commitAllowingStateLoss lets the removal run even after the host has saved its state.
        // Such a removal may be lost if that state is later restored.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
