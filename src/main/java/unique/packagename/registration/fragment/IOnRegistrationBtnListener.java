package unique.packagename.registration.fragment;

/**
 * Implemented by the activity that hosts the number registration screen.
 */
public interface IOnRegistrationBtnListener {

    /**
     * The user left the first (zero) step by starting to enter a number; actualStep is the step
     * the screen moved to.
     */
    void onRegistrationZeroStep(int actualStep);
}
