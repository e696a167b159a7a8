/*
 * Callback contract: a login screen reports that its form, of kind EMAIL, is visible again.
 */
package unique.packagename.registration.fragment;

/**
 * Told by a login screen that its form is shown again after it was hidden.
 */
public interface IOnLoginBtnListener {

    /**
     * The kind of login form: by e-mail address or user id.
     */
    enum Type {
        EMAIL
    }

    void onHiddenChanged(Type type);
}
