/*
 * Activity shell for number registration. It passes its intent extras to a new
 * RegistrationFragment and, as IOnRegistrationBtnListener, hides its header once entry starts. An
 * intent extra decides whether Back returns to the login or leaves.
 */
package unique.packagename.registration.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.registration.number.RegistrationFragment;

/**
 * Hosts the registration by phone number. The extras of the starting intent (predefined number
 * and state) are handed to the fragment.
 */
public class SingleActivityRegistration extends InnerActivity implements IOnRegistrationBtnListener {

    /**
     * Read only by onBackPressed; when it is absent, Back returns to the login.
     */
    private static final String EXTRA_TOTAL_SINGLE_TYPE = "extra_total_single_type";

    /**
     * Registration is the only screen of the task: Back leaves it instead of returning to the
     * login.
     */
    public static final int TOTAL_SINGLE_TYPE_REGISTRATION = 1;

    /**
     * Returns the same intent so the call can be chained while building it.
     */
    public static Intent setTotalSingleTypeExtra(Intent intent, int type) {
        return intent.putExtra(EXTRA_TOTAL_SINGLE_TYPE, type);
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.single_activity_registration);
    }

    @Override
    public Fragment getFragment() {
        RegistrationFragment fragment = new RegistrationFragment();
        // Every extra, including the total-single-type flag, becomes a fragment argument. When the
        // intent has no extras, the fragment gets no arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * Once the user starts entering the number the header gives its room to the form and the
     * keyboard.
     */
    @Override
    public void onRegistrationZeroStep(int actualStep) {
        // The header is hidden whatever step is passed, and nothing here shows it again.
        findViewById(R.id.registration_header).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A missing extra reads as 0. So Back opens the login and then closes this screen, while
        // value 1 only closes it.
        if (getIntent().getIntExtra(EXTRA_TOTAL_SINGLE_TYPE, 0) != TOTAL_SINGLE_TYPE_REGISTRATION) {
            startActivity(new Intent(this, SingleActivityLogin.class));
        }
        finish();
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser() {
        return false;
    }
}
