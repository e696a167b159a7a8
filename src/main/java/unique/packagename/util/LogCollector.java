/*
 * Mails the app's log. The log storage is flushed and its content is requested as a stream; the
 * handler copies that stream to a cache file and opens a share chooser with the file attached. A
 * read failure or a copy failure is only logged, and nothing is sent.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class LogCollector {	
	private static final String TAG = "LogCollector";

	/**
	 * Copies the app's log storage to a file and hands it to a mail app, addressed to "to", with the
	 * app's version in the subject and the description as the text.
	 */
	public void collectAndSendLog(final Context context, final String appVersion, final String to,
			final String description) {
		ILogStorage storage = VippieApplication.getLogStorage();
		// Flushed first so that entries still buffered are part of the stream requested next.
		storage.flush();
		storage.requestLogInputStream(new ILogInputStreamHandler() {
			@Override
			public void onLogInputStream(ILogStorage logManager, InputStream inputStream) {
				// Always the same file name in the cache directory, so each call overwrites the
				// previous copy.
				File log = new File(context.getCacheDir(), "log.txt");
				try {
					try {
						StorageUtils.copyStreamToFile(inputStream, log);
					} finally {
						// The stream is closed even when copying fails.
						inputStream.close();
					}
				} catch (IOException e) {
					Log.e(TAG + " cannot copy the log", e);
					return;
				}
				// The FileProvider URI plus the read grant let the receiving app open a file
				// private to this app. The authority must match a provider declared in the
				// manifest, and the cache directory must be among its configured paths.
				Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_EMAIL, new String[] {to})
						.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + appVersion)
						.putExtra(Intent.EXTRA_TEXT, description)
						.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.dalromex.whizxpress.provider", log))
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// FLAG_ACTIVITY_NEW_TASK is needed because context is not necessarily an activity.
				context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

			@Override
			public void onLogInputStreamException(ILogStorage logManager, Exception e) {
				Log.e(TAG + " cannot read the log", e);
			}
		});
	}

	public static void handleSystemLog(final Context context) {
	}
}
