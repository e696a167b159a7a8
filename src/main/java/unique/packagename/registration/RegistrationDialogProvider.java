/*
 * Static factories for the alert dialogs of the registration flow, built on the support
 * AlertDialog. The confirm dialogs share one shape through getConfirmDialog: a message formatted
 * with the number, OK calling onPositive with no values and Cancel calling onNegative. Nothing
 * here shows a dialog; callers call show on the builder, and getFeedbackDialog alone returns a
 * created dialog. Every button closes the dialog after its listener returns.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import unique.packagename.R;

/**
 * Builds the dialogs of the registration screens. Most return a builder, so the caller can show
 * the dialog and then size its window; the buttons report through a DialogListener.
 */
public class RegistrationDialogProvider {

    /**
     * Receives the button presses of a registration dialog. A dialog that asks for a value passes
     * it as the first of the values.
     */
    public interface DialogListener {
        /**
         * values is empty for plain confirmations; the feedback dialog passes the trimmed e-mail
         * as values[0], a String.
         */
        void onPositive(DialogInterface dialog, Object... values);

        /**
         * Called for the Cancel button only; closing the dialog with Back or a tap outside does
         * not reach it.
         */
        void onNegative(DialogInterface dialog);
    }

    /**
     * Asks before the activation SMS is sent to the number, given as "+48 600123456".
     */
    public static AlertDialog.Builder getSmsSendAlertDialog(Context context, String number, DialogListener listener) {
        // The number fills the string's format argument, so the caller passes it already formatted
        // for display.
        return getConfirmDialog(context, context.getString(R.string.registration_dialog_sms_ask, number), listener);
    }

    /**
     * Asks before the registration call, which reads the code out, is made to the number.
     */
    public static AlertDialog.Builder getCallbackStartDialog(Context context, String number, DialogListener listener) {
        return getConfirmDialog(context, context.getString(R.string.registration_dialog_callback_ask, number), listener);
    }

    /**
     * Offers to register a number that has no account yet.
     */
    public static AlertDialog.Builder getNotRegisteredNumberDialog(Context context, String number, DialogListener listener) {
        return getConfirmDialog(context, context.getString(R.string.registration_dialog_not_registered_number, number), listener);
    }

    /**
     * Tells that a username account waits for the activation link sent by e-mail; the positive
     * button goes on to log in.
     */
    public static AlertDialog.Builder getAccountActivationInProgressDialog(Context context, final DialogListener listener) {
        // Uses its own button labels, so it does not go through getConfirmDialog.
        return new AlertDialog.Builder(context)
                .setMessage(R.string.registration_dialog_activation_in_progress)
                .setPositiveButton(R.string.registration_dialog_log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                });
    }

    /**
     * Asks for an e-mail address when the code never came; the positive button passes the typed
     * address as the first value.
     */
    public static AlertDialog getFeedbackDialog(Context context, final DialogListener listener) {
        // The field belongs to this one dialog and is read only when Send is pressed.
        final EditText email = new EditText(context);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(R.string.registration_dialog_feedback_email_hint);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.registration_dialog_feedback_title)
                .setMessage(R.string.registration_dialog_feedback_message)
                .setView(email)
                .setPositiveButton(R.string.registration_dialog_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed so stray spaces around the address are dropped; an empty field
                        // still calls onPositive with an empty string.
                        listener.onPositive(dialog, email.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                })
                .create();
    }

    /**
     * Offers to open the system location settings when GPS is off.
     */
    public static AlertDialog.Builder getEnableGPSDialog(final Context context) {
        // Cancel has no listener and only closes the dialog.
        return new AlertDialog.Builder(context)
                .setMessage(R.string.registration_dialog_enable_gps)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The intent sets no FLAG_ACTIVITY_NEW_TASK, so the context given must be
                        // an activity; from any other context startActivity fails.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
    }

    /**
     * Explains where the operator code comes from.
     */
    public static AlertDialog.Builder getOperationCodeHint(Context context) {
        // Only an OK button with no listener; pressing it just closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.registration_dialog_operator_code_title)
                .setMessage(R.string.registration_dialog_operator_code_hint)
                .setPositiveButton(android.R.string.ok, null);
    }

    /**
     * Shared by the three number dialogs; the listener is final so the anonymous click handlers
     * can hold it.
     */
    private static AlertDialog.Builder getConfirmDialog(Context context, String message, final DialogListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                });
    }
}
