/*
 * Downloads the body of each given URL as a string on the AsyncTask worker thread and returns the
 * bodies in URL order. A delayed Handler message cancels the task after CONNECTION_TIMEOUT. The
 * loop checks for cancellation before each URL, so any URLs after that point are skipped.
 */
package unique.packagename.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.util.StringUtils;

/**
 * 
 * Async Task that downloads the response bodies over HTTP for a set of URLs.
 * 
 * 
 */

public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>>{
	/**
	 * Milliseconds; used both as the whole task's cancel delay and as each connection's connect
	 * and read limit.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;

	/** Magic message used to timeout async task. */
	private static final int MSG_STOP = 1;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_STOP && !isCancelled())	cancel(true); /* stop the thread */
			super.handleMessage(msg);
		}
	};

	@Override
	protected List<String> doInBackground(final URL... params) {
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);
		List<String> responseBodyList = new ArrayList<String>();
		for (URL requestUrl : params) {
			if (isCancelled()) break;
			InputStream in = null;
			try {
				URLConnection connection = requestUrl.openConnection();
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT);
				in = connection.getInputStream();
				final String responseBody = StringUtils.convertStreamToString(in);
				// A failing URL is only logged, so list positions match the URLs only when every
				// download succeeds.
				responseBodyList.add(responseBody);
				Log.d("Response correclty parsed from URL: "+requestUrl.toString());
			} catch (IOException e) {
				Log.e("responseBodyList: Problems with Http connection to URL: "+requestUrl,e);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						Log.e(e);
					}
			}
		}
		return responseBodyList;
	}

}
