/*
 * Builds a dialog on a shared frame layout with a title, a close icon, an actions row and a
 * container for caller content. Construction inflates the frame and looks up its parts. Callers
 * then add content with setView, set the title and decide whether the actions row shows. The close
 * icon and the cancel button share one listener that dismisses the dialog. The OK button gets no
 * listener here; callers attach their own through getOkButton.
 */
package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class CustomAlertDialog extends Dialog {

	/**
	 * Kept so that isDialogAvaiable can check whether the owning activity is finishing before it
	 * dismisses.
	 */
	private Activity mApp;

	private LinearLayout container;

	private TextView title;

	private ImageView dialog_exit;

	public TextView	buttonOK;

	protected TextView buttonCancel;

	private LinearLayout actionsContainer;

	

	public CustomAlertDialog(Activity context) {
		super(context,R.style.PasswordDialogTheme);
		this.mApp = context;
		init();
	}

	public CustomAlertDialog(Activity context, int theme) {
		super(context, theme);
		this.mApp = context;
		init();
	}

	private void init() {
		View v = getLayoutInflater().inflate(R.layout.custom_dialog_container, null);
		
		super.setContentView(v);
		
		// Stretches the dialog window to the full screen width, while its height wraps the
		// content.
		super.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		/**
		 * register views ids
		 */
		container = (LinearLayout) v.findViewById(R.id.dialog_container);
		
		
		dialog_exit = (ImageView) v.findViewById(R.id.message_notification_close_btn);
		
		/**
		 * set click listeners
		 */
		dialog_exit.setOnClickListener(onDialogExitButton());

		title = (TextView) v.findViewById(R.id.dialog_title);
		actionsContainer = (LinearLayout) v.findViewById(R.id.custom_dialog_action_container);
		
		buttonOK = (TextView) v.findViewById(R.id.custom_dialog_ok);
		
		buttonCancel = (TextView) v.findViewById(R.id.custom_dialog_cancel);
		// Cancel closes the dialog exactly as the close icon does.
		buttonCancel.setOnClickListener(onDialogExitButton());

	}

	/**
	 * Inflates the given layout into the dialog container.
	 * @param resId
	 * @return
	 */
	public View setView(int resId) {
		
		// Because attachToRoot is true, inflate returns the container itself, not the new layout's
		// root. A later findViewById on the result searches the whole container.
		return getLayoutInflater().inflate(resId,container,true);
	}

	/**
	 * Returns the dialog container layout
	 * @return
	 */
	public View getLayout() {
		
		return container;
	}

	protected Dialog setCustomTitle(String title) {
		
		if(this.title != null){
			
			this.title.setText(title);
		}
		return this;
	}

	protected Dialog setCustomTitle(int title) {
		
		if(this.title != null){
			
			this.title.setText(title);
		}
		return this;
	}

	
	/**
	 *  set the visibility of the exit button
	 */
	public Dialog showExitButton(boolean show) {
		
		
		if (dialog_exit != null) {
			dialog_exit.setVisibility(show == true ? View.VISIBLE : View.GONE);
		}
		return this;
	}

	
	private View.OnClickListener onDialogExitButton() {
		
		return new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				
				// Dismisses only while the dialog is showing and its activity is not finishing.
				if(isDialogAvaiable()){
					
					selfDismiss();
				}
			}
		};
	}

	public void selfDismiss(){
		
		dismiss();
	}
	private boolean isDialogAvaiable(){
		
		return isShowing() && !mApp.isFinishing();
	}
	/**
	 * Uses actionsContainer without a null check, so the frame layout must contain the actions
	 * row.
	 */
	protected void setDialogActionsVisibility(boolean visible) {
		
		if(visible){
			actionsContainer.setVisibility(View.VISIBLE);
		}else{
			actionsContainer.setVisibility(View.GONE);
		}
	}
	TextView getOkButton() {
		
		return buttonOK;
	}
	
	TextView getCancelButton() {
		
		return buttonCancel;
	}


	
	
}
