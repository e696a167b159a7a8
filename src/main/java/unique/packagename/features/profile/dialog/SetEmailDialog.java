/*
 * Shows an email entry dialog that starts with the text of a given TextView. Its OK button is
 * enabled only while the entry passes EmailValidator. Validation runs on each edit through a
 * CustomTextWatcher, which shows or clears the field error together with the button state. The
 * caller attaches its own OK handler and reads the trimmed entry when it fires.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.CustomTextWatcher;
import unique.packagename.util.EmailValidator;

/**
 * AlertDialog with custom design and have special view for setting an email address
 */
public class SetEmailDialog extends CustomAlertDialog {

    private EditText emailEditText;

    private TextInputLayout emailInputLayout;

    private ProgressBar setVippieIdProgress;

    private TextView subTitle;

    private Activity mContext;

    /**
     * Source of the initial value; its text is copied into the field once, at construction.
     */
    private TextView mEmail;

    public SetEmailDialog(Activity context, TextView source) {
        super(context);
        mContext = context;
        mEmail = source;
        initView();
    }

    private void initView() {
        setCustomTitle(R.string.my_profile_set_email_address);

        View customLayout = setView(R.layout.set_email_dialog);
        emailEditText = (EditText)customLayout.findViewById(R.id.value_et);
        emailInputLayout = (TextInputLayout)customLayout.findViewById(R.id.value_til);

        setVippieIdProgress = (ProgressBar)customLayout
                .findViewById(R.id.set_vippie_id_progress_bar);
        subTitle = (TextView)customLayout.findViewById(R.id.dialog_subtitle);

        // The field is prefilled before the watcher is attached, so the initial text is not
        // validated until the first edit.
        emailEditText.setText(mEmail.getText().toString());
        emailEditText.addTextChangedListener(new CustomTextWatcher(mContext) {
            @Override
            public EditText getEditText() {
                return emailEditText;
            }

            @Override
            public boolean isTextValid(String text) {
                boolean valid = EmailValidator.isValidEmail(text);
                return valid;
            }

            @Override
            public void onValidText() {
                // Clears the error shown by onInValidText and re-enables the OK button it
                // disabled.
                emailInputLayout.setError(null);
                emailInputLayout.setErrorEnabled(false);
                buttonOK.setEnabled(true);
            }

            @Override
            public void onInValidText() {
                emailInputLayout.setErrorEnabled(true);
                emailInputLayout.setError(mContext.getString(R.string.my_profile_set_email_error));
                buttonOK.setEnabled(false);
            }

            @Override
            public int getValidTextColor() {
                return Color.BLACK;
            }
        });
        setDialogActionsVisibility(true);
    }

    /**
     * Set listener to OK button
     *
     * @param listener wanted listener
     */
    public void setOkBtnListener(View.OnClickListener listener) {
        // Replaces any earlier click listener on the OK button.
        this.buttonOK.setOnClickListener(listener);
    }

    /**
     * Gets user input email
     *
     * @return email that was writen
     */
    public String getUserInputEmail() {
        // Trimmed, so spaces typed before or after an otherwise valid address are dropped.
        return emailEditText.getText().toString().trim();
    }
}
