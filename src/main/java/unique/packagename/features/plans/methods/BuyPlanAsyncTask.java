/*
 * Sends a buyPlan request for one plan id, reusing the inherited id parameter, while a progress
 * dialog is shown. When the request finishes, a numeric reply is treated as an error code and
 * anything else as a success payload.
 */
package unique.packagename.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class BuyPlanAsyncTask extends GetSinglePlanAsyncTask {

	private Context mContext;
	private ProgressDialog progressDialog;

	public BuyPlanAsyncTask(IPlansResponse listener, int id, Context context) {
		super(listener, id);
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.please_wait));
	}

	@Override
	protected String getMethodName() {
		return "buyPlan";
	}

	@Override
	protected void onPostExecute(String response) {
		progressDialog.hide();
		// an empty answer is reported as error code "999"
		if (StringUtils.isNullOrEmpty(response)) {
			response = "999";
		}
		Log.d("xxxA Buy result is =" + response);
		if (mListener != null) {
			// Only all-digit strings count as errors. For example, "999" or the base task's "001"
			// go to onResponseError, while "12a" or a JSON body go to onResponseReceived.
			if (!isNumeric(response)) {
				mListener.onResponseReceived(response);
			} else {
				mListener.onResponseError(response);
			}
		}
	}

	private boolean isNumeric(String str) {
		return str.matches("\\d+");
	}
}
