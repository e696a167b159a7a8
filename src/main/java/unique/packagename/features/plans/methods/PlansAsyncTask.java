/*
 * Base of the plans requests. In the background it posts name-value pairs, starting with m set to
 * the subclass's method name, through a user-authenticated HTTP client to the /pl.ashx address
 * from the application's server provider, and returns the raw reply. Back on the UI thread, a
 * non-empty reply goes to onResponseReceived and an empty one goes to onResponseError.
 */
package unique.packagename.features.plans.methods;

import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;

public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String methodAddress = "/pl.ashx";
	protected IPlansResponse mListener;

	public PlansAsyncTask(IPlansResponse listener) {
		mListener = listener;
	}

	/**
	 * Subclasses add their parameters after calling super, which keeps m as the first pair.
	 */
	protected List<NameValuePair> getNameValuePair() {
		List<NameValuePair> pairs = new LinkedList<NameValuePair>();
		pairs.add(new BasicNameValuePair("m", getMethodName()));
		return pairs;
	}

	abstract protected String getMethodName();

	@Override
	protected String doInBackground(Void... params) {
		Log.i("PlansAsyncTask start doInBackground()");
		FastPostHttp http = new FastPostHttpUserAuth();
		List<NameValuePair> pairs = getNameValuePair();
		// request parameters could not be built
		if (pairs == null) {
			return "001";
		}
		String resp = http.request(pairs, VippieApplication.getWAServersProvider().createUri(methodAddress));
		return resp;
	}

	@Override
	protected void onPostExecute(String response) {
		if (mListener != null) {
			// Any non-empty text, including the "001" code, counts as a reply here; subclasses
			// that treat codes as errors override this method.
			if (!response.equals("")) {
				mListener.onResponseReceived(response);
			} else {
				mListener.onResponseError(response);
			}
		}
	}
}
