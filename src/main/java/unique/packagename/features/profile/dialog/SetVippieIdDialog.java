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
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

/**
 * AlertDialog with custom design and have special view for Setting Vippie ID
 */
public class SetVippieIdDialog extends CustomAlertDialog {

    private EditText vippieIdEditText;

    private TextInputLayout vippieIdInputLayout;

    private ProgressBar setVippieIdProgress;

    private TextView subTitle;

    private Activity mContext;

    public SetVippieIdDialog(Activity context) {
        super(context);
        mContext = context;
        initView();
    }

    /**
     * Dialog for choosing an ID. OK is enabled only when the validator returns the "correct"
     * message resource.
     */
    private void initView() {
        setCustomTitle(mContext.getString(R.string.set_vippie_id_dialog_title, mContext.getText(R.string.app_name)));

        View customLayout = setView(R.layout.set_vippie_id_dialog);
        vippieIdEditText = (EditText)customLayout.findViewById(R.id.value_et);
        vippieIdInputLayout = (TextInputLayout)customLayout.findViewById(R.id.value_til);

        setVippieIdProgress = (ProgressBar)customLayout
                .findViewById(R.id.set_vippie_id_progress_bar);
        subTitle = (TextView) customLayout.findViewById(R.id.dialog_subtitle);
        subTitle.setText(String.format(mContext.getString(R.string.profile_username_alert),
                mContext.getString(R.string.app_name)));
        vippieIdInputLayout.setHint(mContext.getString(R.string.set_vippie_id_dialog_hint,
                mContext.getText(R.string.app_name)));
        vippieIdEditText.addTextChangedListener(new CustomTextWatcher(mContext) {
            @Override
            public EditText getEditText() {
                return vippieIdEditText;
            }

            @Override
            public boolean isTextValid(String text) {
                // Empty text is rejected before the validator runs; invalidHintText then keeps its
                // previous value.
                if (StringUtils.isNullOrEmpty(text)) {
                    return false;
                }
                // The validator returns a string resource id describing the result, so validity
                // and the error text come from one call.
                int isUserNameValidResid = VippieUserUtil.isVippieIdValidWithExplain(text);
                boolean valid = R.string.set_username_msg_username_correct == isUserNameValidResid;
                String appName = mContext.getString(R.string.app_name);
                // Showing the hint which is appropriate for the result got from the user name
                // analysis.
                invalidHintText = mContext.getString(isUserNameValidResid, appName, appName);
                return valid;
            }

            @Override
            public void onValidText() {
                vippieIdInputLayout.setError(null);
                vippieIdInputLayout.setErrorEnabled(false);
                buttonOK.setEnabled(true);
            }

            @Override
            public void onInValidText() {
                vippieIdInputLayout.setErrorEnabled(true);
                vippieIdInputLayout.setError(invalidHintText);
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
     * Setup message to show when trying to set unacceptable Vippie ID
     *
     * @param resId message id to show
     */
    public void setHintMsg(int resId) {
        setHintMsg(mContext.getString(resId));
    }

    /**
     * Setup message to show when trying to set unacceptable Vippie ID
     *
     * @param message message to show
     */
    private void setHintMsg(final String message) {
        vippieIdInputLayout.setErrorEnabled(true);
        vippieIdInputLayout.setError(message);
    }

    /**
     * Set listener to OK button
     *
     * @param listener wanted listener
     */
    public void setOkBtnListener(View.OnClickListener listener) {
        this.buttonOK.setOnClickListener(listener);
    }

    /**
     * Change button and progress bar visibility to show that it's busy or not
     */
    public void switchVisibilityOfBtnAndProgress() {
        // Toggles based on the current button state, so calls must come in pairs: one when work
        // starts and one when it ends.
        boolean areButtonsShowing = buttonOK.getVisibility() == View.VISIBLE;
        // hide the button while busy, show it otherwise
        buttonOK.setVisibility(areButtonsShowing ? View.GONE : View.VISIBLE);
        // show the progress bar while busy, hide it otherwise
        setVippieIdProgress.setVisibility(areButtonsShowing ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets user name that was writen
     *
     * @return user name
     */
    public String getUserInputName() {
        return vippieIdEditText.getText().toString().trim();
    }
}
