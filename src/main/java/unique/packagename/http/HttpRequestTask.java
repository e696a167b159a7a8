/*
 * Runs the given actions synchronously on the calling thread through
 * HttpRequestAsyncTask.doInBackground.
 */
package unique.packagename.http;

import android.content.Context;

public class HttpRequestTask {
	public static HttpActionResponse execute(Context context, IHttpAction... action) {
		return new HttpRequestAsyncTask(context).doInBackground(action);
	}
}
