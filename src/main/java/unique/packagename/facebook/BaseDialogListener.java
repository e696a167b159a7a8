/*
 * Gives Facebook dialog listeners shared handling of failure outcomes: errors, Facebook errors and
 * cancellation each show a short toast on the held activity, leaving onComplete to subclasses.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import unique.packagename.R;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	
	protected final Activity mActivity;

	public BaseDialogListener(Activity activity) {
		this.mActivity = activity;
	}

	public void onError(DialogError e) {
		Toast.makeText(mActivity, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public void onFacebookError(FacebookError e) {
		Toast.makeText(mActivity, "Facebook Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public void onCancel() {
		// Cancel text comes from a string resource, unlike the two error toasts, which prefix the
		// exception message.
		Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_action_canceled), Toast.LENGTH_SHORT).show();
	}
	
}
