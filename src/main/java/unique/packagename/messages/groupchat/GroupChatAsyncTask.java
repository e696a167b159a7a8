/*
 * Runs one call to the group chat web API: doInBackground posts the subclass's parameters to a
 * path resolved by the application's server provider, and onPostExecute sends a non-empty reply to
 * handleResponse and anything else to handleError. runInSyncMode performs the same steps on the
 * calling thread.
 */
package unique.packagename.messages.groupchat;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

/**
 * Group chat web API call. 
 */
public abstract class GroupChatAsyncTask extends AsyncTask<Void, Void, String> {
	private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";
	
	/**
	 * Calls the lifecycle methods directly in AsyncTask's order, so the network request blocks the
	 * caller; it must not be used on the UI thread.
	 */
	public void runInSyncMode(Void... params) {
		onPreExecute();
		onPostExecute(doInBackground(params));
	}
	
	@Override
	protected String doInBackground(Void... params) {
		
		FastPostHttpUserAuth request = new FastPostHttpUserAuth();
		String response = request.request(providedParams(), VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK));
		return response;
	}
	
	abstract List<NameValuePair> providedParams();
	abstract void handleError(String error);
	abstract void handleResponse(String response);
	
	@Override
	protected void onPostExecute(String response) {
		// Both null and empty replies count as errors, so handleError can receive null.
		if (!StringUtils.isNullOrEmpty(response)) {
			handleResponse(response);
		} else {
			handleError(response);
		}
	}
}
