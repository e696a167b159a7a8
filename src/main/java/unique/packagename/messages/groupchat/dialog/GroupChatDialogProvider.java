package unique.packagename.messages.groupchat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import unique.packagename.R;

/**
 * Builds the confirmation dialogs for leaving and for deleting a group chat. Each returns a themed
 * AlertDialog.Builder that the caller still has to create or show. The positive button passes its
 * dialog and button index to the listener's onPositive, and the cancel button calls onNegative.
 */
public class GroupChatDialogProvider {
	
	public static AlertDialog.Builder getLeaveDialog(Activity context, final DialogListener listener) {
		return new AlertDialog.Builder(context, R.style.PasswordDialogTheme).setTitle(context.getString(R.string.gc_leave_group_header))
		.setMessage(context.getString(R.string.gc_leave_group_text))
		.setPositiveButton(context.getString(R.string.button_leave), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            listener.onPositive(dialog, which);
	        }
		}).setNegativeButton(context.getString(R.string.button_cancel),
		    new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		            listener.onNegative();
		            }
		        });
	}
	
	/**
	 * Same wiring as the leave dialog; only the title, message and positive-button texts differ.
	 */
	public static AlertDialog.Builder getDeleteDialog(Activity context, final DialogListener listener) {
		return new AlertDialog.Builder(context, R.style.PasswordDialogTheme).setTitle(context.getString(R.string.gc_delete_group_header))
        		.setMessage(context.getString(R.string.gc_delete_group_text)).setPositiveButton(context.getString(R.string.button_delete_gc),
   		        new DialogInterface.OnClickListener() {
   		            @Override
   		            public void onClick(DialogInterface dialog, int which) {
   		                listener.onPositive(dialog, which);
   		            }
        		}).setNegativeButton(context.getString(R.string.button_cancel),
        		        new DialogInterface.OnClickListener() {
        		            @Override
        		            public void onClick(DialogInterface dialog, int whichButton) {
        		                listener.onNegative();
        		            }
        		        });
	}
	
    /**
     * Callback shared by both dialogs; onNegative gets no arguments, and AlertDialog dismisses
     * itself after either button, so implementations need not dismiss it.
     */
    public interface DialogListener {
        public void onPositive(DialogInterface dialog, int which);
        public void onNegative();
    }

}
