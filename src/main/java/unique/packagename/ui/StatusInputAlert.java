/*
 * Shows a dialog where the user edits their status text and picks a presence state. On confirm it
 * updates the caller's text and icon views. It then writes only the changed fields to the user
 * profile and asks the SIP presence manager to publish them. The dialog is prefilled from the
 * current status view and the stored profile. Each call to showInputAlert builds a new dialog and
 * replaces mDialog, so the listener and isDialogAvaiable act on the most recent dialog.
 */
package unique.packagename.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvatra.sip.ISipPresenceManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.IUserProfileEditor;
import unique.packagename.features.profile.UserProfileProvider;

public class StatusInputAlert {
	
	private CustomAlertDialog mDialog;
	private Activity mActivity;

	public StatusInputAlert(Activity activity) {
		
		
		this.mActivity = activity;
		
	}
	public void showInputAlert(final TextView set_my_status_tv,final ImageView state_iv) {
		
		mDialog = new CustomAlertDialog(mActivity);
		
		mDialog.setCustomTitle(mActivity.getString(R.string.dialog_set_status_title));
		mDialog.setDialogActionsVisibility(true);
		
		// The returned view is the dialog's container, so the lookups below find the fields of the
		// inflated status layout inside it.
		View v = mDialog.setView(R.layout.set_status_dialog);
		
		final EditText et = (EditText) v.findViewById(R.id.enter_status_et);
		et.setText(set_my_status_tv.getText());
		
		final RadioGroup rg = (RadioGroup) v.findViewById(R.id.presence_group);
		
		final IUserProfile myProfile = UserProfileProvider.getMyProfile();
		
		
		// Stored statuses 2 and 3 both select the online button. Any status not listed leaves no
		// button checked.
		switch (myProfile.getPresenceStatus()) {
		case 2:
		case 3:
			
				rg.check(R.id.presence_online);
			break;

		case 4:
			rg.check(R.id.presence_away);
			break;
		case 5:
			
				rg.check(R.id.presence_busy);
	
			
			break;
		
		default:
			break;
		}
		mDialog.getOkButton().setOnClickListener(setStatusConfirmListener(rg,et,set_my_status_tv,state_iv));
		// Asks for the soft keyboard to be shown as soon as the dialog opens, so the status text
		// can be typed at once.
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mDialog.show();
	}
	private View.OnClickListener setStatusConfirmListener(final RadioGroup rg, final EditText et, final TextView set_my_status_tv, final ImageView state_iv) {
		
		return new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				String presence_text = et.getText().toString();
				// The caller's views are updated before publishing, whether or not anything
				// changed.
				set_my_status_tv.setText(presence_text);
				
				int presence = getSelectedPresence(rg);
				
				state_iv.setImageResource(UserProfileProvider.getPresenceIcon(presence));
				
				publishNote(presence, presence_text);
				
				if(isDialogAvaiable()){///avoid crashes
					
					mDialog.dismiss();
				}

			}
		};
	}
	/**
	 * Maps the checked button back to a status code. No checked button or an unknown id gives 3.
	 * Online gives 2, so a stored 3 confirmed unchanged is saved and published as 2.
	 */
	private int getSelectedPresence(RadioGroup rg) {
		int result = 3;
		switch (rg.getCheckedRadioButtonId()) {
		case R.id.presence_online:
			result = 2;
			break;
		case R.id.presence_busy:
			result = 5;
			break;
		case R.id.presence_away:
			result = 4;
			break;
		}
		
		return result;
	}
	private boolean isDialogAvaiable() {
		
		return mDialog != null && mDialog.isShowing() && !mActivity.isFinishing();
	}

	/**
	 * Collects both changes in one editor so there is a single commit. For example, with the same
	 * text and status 4 against a stored 2, the editor is first made at the status step, with
	 * presence true and note false. If nothing differs, nothing is committed or published. A null
	 * stored text compares as unequal and counts as a change.
	 */
	private void publishNote(int status, String text) {
		IUserProfile myProfile = UserProfileProvider.getMyProfile();
		IUserProfileEditor editor = null;
		boolean note = false;
		if (!text.equals(myProfile.getPresenceText())) {
			editor = myProfile.edit().setPresenceText(text);
			note = true;
		}
		boolean presence = false;
		if (status != myProfile.getPresenceStatus()) {
			if (editor == null) {
				editor = myProfile.edit();
			}
			editor.setPresenceStatus(status);
			presence = true;
		}
		if (editor != null) {
			editor.commit();
			ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
			if (presenceManager != null) {
				// The flags tell the presence manager which of the two parts changed.
				presenceManager.publishMyPresence(presence, note);
			}
		}
		
	}
}
