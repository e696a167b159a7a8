/*
 * Sends the getPlans request behind a progress dialog that the back button can cancel but a touch
 * outside cannot.
 */
package unique.packagename.features.plans.methods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import unique.packagename.R;

public class GetPlansAsyncTask extends PlansAsyncTask {

	private Activity mActivity;
	private ProgressDialog progressDialog;

	public GetPlansAsyncTask(IPlansResponse listener, Activity activity) {
		super(listener);
		this.mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handleBackButton();
			}
		});
		progressDialog.setMessage(mActivity.getString(R.string.profile_progress_message));
		progressDialog.show();
	}

	/**
	 * cancel(true) cancels the task and may interrupt it. AsyncTask then calls onCancelled instead
	 * of onPostExecute, so the listener is not notified.
	 */
	protected void handleBackButton() {
		cancel(true);
	}

	@Override
	protected void onPostExecute(String response) {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissal is skipped while the activity is finishing; the listener is still called
			// afterwards through super.
			if (!mActivity.isFinishing()) {
				progressDialog.dismiss();
			}
		}
		super.onPostExecute(response);
	}

	@Override
	protected String getMethodName() {
		return "getPlans";
	}
}
