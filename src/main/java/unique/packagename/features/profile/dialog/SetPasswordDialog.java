/*
 * Shows a dialog that either sets a new password or changes an existing one, depending on the flag
 * given at construction, and passes the result to a UserPasswordManager. In change mode the
 * old-password field is made visible and OK runs the change handler; otherwise OK runs the set
 * handler. Each field has its own watcher that flags entries shorter than six characters while
 * typing. The click handlers repeat their own checks before calling the manager. The dialog
 * dismisses itself only after the manager has been called.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import unique.packagename.R;
import unique.packagename.features.profile.UserPasswordManager;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

/**
 * Set password dialog is used to show dialog to set password and to change password
 */
public class SetPasswordDialog extends CustomAlertDialog {

    private Activity mContext;

    private EditText password;

    private EditText confirmPassword;

    private EditText oldPassword;

    private TextInputLayout passwordInputLayout;

    private TextInputLayout confirmPasswordInputLayout;

    private TextInputLayout oldPasswordInputLayout;

    private UserPasswordManager passManager;

    /**
     * Formatted minimum-length message, built on first use and reused after that.
     */
    private String minPassLengthMsg;

    public SetPasswordDialog(Activity context, boolean isChange, UserPasswordManager passManager) {
        super(context);
        mContext = context;
        this.passManager = passManager;
        initView(isChange);
    }

    private void initView(boolean isChangePassword) {
        View layout = setView(R.layout.password_dialog);
        passwordInputLayout = (TextInputLayout)layout.findViewById(R.id.tilPassword);
        password = (EditText)layout.findViewById(R.id.password);
        confirmPasswordInputLayout = (TextInputLayout)layout.findViewById(R.id.tilConfirmPassword);
        confirmPassword = (EditText)layout.findViewById(R.id.confirm_password);
        oldPasswordInputLayout = (TextInputLayout)layout.findViewById(R.id.tilOldPassword);
        oldPassword = (EditText)layout.findViewById(R.id.old_password);

        // The mode picks both the OK handler and the title; the handler is chosen once here.
        if (isChangePassword) {
            oldPasswordInputLayout.setVisibility(View.VISIBLE);
            buttonOK.setOnClickListener(changePasswordListener());
            setCustomTitle(R.string.change_password);
        } else {
            buttonOK.setOnClickListener(setPasswordListener());
            setCustomTitle(R.string.set_password);
        }

        setDialogActionsVisibility(true);
        //initialize watchers
        passwordInputLayout.getEditText().addTextChangedListener(passwordTextWatcher());
        // The watchers react only to edits, so a field left untouched shows no error until the OK
        // checks run.
        confirmPasswordInputLayout.getEditText().addTextChangedListener(confirmPasswordTextWatcher());
        // The old-password watcher is attached in both modes; it fires only when text changes in
        // that field.
        oldPasswordInputLayout.getEditText().addTextChangedListener(oldPasswordTextWatcher());

    }

    private TextWatcher passwordTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Flags lengths 0 to 5 and puts the current length into the message, so typing abc
                // shows the message with 3. Six or more characters clear the error, and deleting
                // back to empty shows it again with 0.
                if (s.length() >= 0 && s.length() < 6) {
                    passwordInputLayout.setError(
                            mContext.getString(R.string.dialog_pass_min_length, String.valueOf(s.length())));
                    passwordInputLayout.setErrorEnabled(true);
                } else {
                    passwordInputLayout.setError(null);
                    passwordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private TextWatcher confirmPasswordTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same length rule as the new-password field; whether the two entries match is
                // checked only by the OK handlers.
                if (s.length() >= 0 && s.length() < 6) {
                    confirmPasswordInputLayout.setError(
                            mContext.getString(R.string.dialog_pass_min_length, String.valueOf(s.length())));
                    confirmPasswordInputLayout.setErrorEnabled(true);
                } else {
                    confirmPasswordInputLayout.setError(null);
                    confirmPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private TextWatcher oldPasswordTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same six-character rule, applied to the old password while typing.
                if (s.length() >= 0 && s.length() < 6) {
                    oldPasswordInputLayout.setError(
                            mContext.getString(R.string.dialog_pass_min_length, String.valueOf(s.length())));
                    oldPasswordInputLayout.setErrorEnabled(true);
                } else {
                    oldPasswordInputLayout.setError(null);
                    oldPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private View.OnClickListener setPasswordListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is checked through VippieUserUtil first, then equality. Every error is
                // shown under the confirm field. On success the manager receives the new password
                // before the dialog closes; on failure the dialog stays open.
                String passStr = password.getText().toString();
                String confPassStr = confirmPassword.getText().toString();

                if (!VippieUserUtil.isPasswordLongEnough(passStr)) {
                    confirmPasswordInputLayout.setError(getPassMinLengthString());
                    return;
                }

                if (passwordEquals(passStr, confPassStr)) {
                    passManager.setPassword(passStr);
                    dismiss();
                } else {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.passwords_mismatch));
                }
            }
        };
    }

    private View.OnClickListener changePasswordListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and the first failure shows its message under the
                // confirm field and stops: empty old password, empty new password, new password
                // too short, empty confirmation, then mismatch. For example, old secret1 with new
                // abc gives the minimum-length message without looking at the confirmation.
                final String oldPassStr = oldPassword.getText().toString();
                final String passStr = password.getText().toString();
                String confPassStr = confirmPassword.getText().toString();
                if (StringUtils.isNullOrEmpty(oldPassStr)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.please_enter_your_old_password));
                    return;
                }
                if (StringUtils.isNullOrEmpty(passStr)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
                    return;
                }
                if (!VippieUserUtil.isPasswordLongEnough(passStr)) {
                    confirmPasswordInputLayout.setError(getPassMinLengthString());
                    return;
                }
                if (StringUtils.isNullOrEmpty(confPassStr)) {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_password_field_cannot_be_blank_));
                    return;
                }
                if (passwordEquals(passStr, confPassStr)) {
                    passManager.changePassword(oldPassStr, passStr);
                    dismiss();
                } else {
                    confirmPasswordInputLayout.setError(mContext.getString(R.string.new_passwords_mismatch));
                }
            }
        };
    }

    private boolean passwordEquals(final String passStr, final String confPassStr) {
        // An empty or null first value never counts as equal, even when both are empty. The
        // comparison is case-sensitive.
        return !StringUtils.isNullOrEmpty(passStr) && passStr.equals(confPassStr);
    }

    private String getPassMinLengthString() {
        // The limit 6 is put into the resource format string; the message is rebuilt only while
        // the cache is empty.
        if (StringUtils.isNullOrEmpty(minPassLengthMsg)) {
            minPassLengthMsg = String.format(
                    mContext.getString(R.string.dialog_hint_pass_requirement2), 6);
        }
        return minPassLengthMsg;
    }
}
