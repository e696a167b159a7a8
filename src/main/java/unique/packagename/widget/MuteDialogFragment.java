/*
 * Shows a mute dialog with a list of mute periods, a notification checkbox, and OK and Cancel
 * buttons. Taps on the list and the checkbox only record state in fields, and the caller reads
 * those fields through the getters, typically from inside onButtonClick. The listener is cleared
 * on dismiss, cancel and destroy, so it must be set again for each showing.
 */
package unique.packagename.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import unique.packagename.R;

public class MuteDialogFragment extends DialogFragment {
    private OnMuteDialogClickListener mListener;

    /**
     * Index of the tapped row in the mute_types array; -1 means no row was tapped. Neither field
     * is saved to the Bundle, so a recreated fragment starts over at -1 and false.
     */
    private int selectedPeriod = -1;
    /**
     * Only changes to the checkbox are recorded, so the field stays false until the box is
     * toggled, whatever its initial state in the layout.
     */
    private boolean isShowNotification = false;

    public interface OnMuteDialogClickListener {
        void onButtonClick(int action);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mute_chat_label)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // which is the standard DialogInterface button constant,
                            // BUTTON_POSITIVE (-1) here, letting one callback tell OK from Cancel.
                            mListener.onButtonClick(which);
                        }

                        // dismiss triggers onDismiss, which nulls the listener, so the callback
                        // has already run by the time the listener is cleared.
                        dismiss();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Here which is BUTTON_NEGATIVE (-2).
                            mListener.onButtonClick(which);
                        }

                        dismiss();
                    }
                });

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.mute_dialog, null);
        final ListView lvMuteDialog = (ListView) dialogView.findViewById(R.id.list_view);
        lvMuteDialog.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.mute_diaog_list_row, getActivity().getResources().getStringArray(R.array.mute_types)));
        lvMuteDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records only the position; the selected row is not visibly highlighted by this
                // code.
                selectedPeriod = position;
            }
        });

        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isShowNotification = isChecked;
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    public int getSelectedPeriod() {
        return selectedPeriod;
    }

    public boolean isShowNotifications() {
        return isShowNotification;
    }

    public void setOnMuteDialogClickListener(OnMuteDialogClickListener buttonListener) {
        this.mListener = buttonListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }


}
