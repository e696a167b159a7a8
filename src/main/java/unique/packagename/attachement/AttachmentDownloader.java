/*
 * Downloads one attachment with OkHttp to a local path and reports progress and completion for an
 * optional event. doInBackground sends a multipart POST when no Type is given and an authenticated
 * GET for original or thumbnail otherwise. On HTTP 200 the body streams into a timestamped file in
 * the attachments folder, which is then renamed to the target path. Progress goes through
 * publishProgress in async mode, or straight to onProgressUpdateSync after runInSyncMode sets the
 * mode. onPostExecuteSync then turns the Result into a success or error state change. Incoming
 * original media is redirected to the public folder when the contact or group policy, or else the
 * global setting, enables saving it.
 */
package unique.packagename.attachement;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.SafeSimpleDateFormat;
import unique.packagename.util.StorageUtils;

public class AttachmentDownloader extends AsyncTask<Void, Pair<Long, Long>, AttachmentDownloader.Result> {

	public static final String DownloadLinkGET = "/attachment";
	public static final String DownloadLink = "/download.ashx";
	private static final String TAG = "AttachmentDownloader";
	/**
	 * Long.MIN_VALUE can be neither a byte count nor the -1 OkHttp reports for an unknown length,
	 * so it marks failure unambiguously.
	 */
	private static final long DOWNLOAD_FAILED = Long.MIN_VALUE;
	/**
	 * This fixed header is used only by the POST request; the GET request builds its header from
	 * the stored user name and password.
	 */
	private static final String BASIC_AUTH = "Basic " + Base64.encodeToString(String.format("%s:%s", "USERNAME", "PASSWORD").getBytes(), Base64.NO_WRAP);
	private Type type = null;
	private Context context;
	private String path;
	private String attachmentId;
	/**
	 * Zero means no size limit is sent, because the POST adds w and h only when both are positive.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	private EventData eventForProgress;
	/**
	 * ASYNC by default; runInSyncMode switches it to SYNC before any progress is reported.
	 */
	private Mode mode = Mode.ASYNC;

	public AttachmentDownloader(Context context, Type type, String path, String attachmentId, int width, int height, @Nullable EventData eventForProgress) {

		this.context = context;
		this.type = type;
		this.path = path;
		this.attachmentId = attachmentId;
		this.maxWidth = width;
		this.maxHeight = height;
		this.eventForProgress = eventForProgress;
	}

	/**
	 * This constructor leaves width and height at 0, so POST requests built from it carry no size
	 * fields.
	 */
	public AttachmentDownloader(Context context, Type type, String path, String attachmentId, @Nullable EventData eventForProgress) {

		this.context = context;
		this.type = type;
		this.path = path;
		this.attachmentId = attachmentId;
		this.eventForProgress = eventForProgress;
	}

	@Override
	protected void onPostExecute( Result result) {
		onPostExecuteSync(result);
	}

	enum Mode {
		SYNC,
		ASYNC
	}

	/**
	 * Shared by both modes, and publishes nothing without an event and a result. Status 200
	 * reports success with the size; any other status, including the local -1, becomes an error
	 * carrying the status text, such as "404" or "-1".
	 */
	protected void onPostExecuteSync( Result result) {
		if (eventForProgress != null && result != null) {
			ProgressStateChange progress;
			if (result.statusCode.equals(HttpURLConnection.HTTP_OK)) {
				progress = ProgressStateChange.newInstance(getAttachmentTypeForProgress(), eventForProgress, result.size);
			} else {
				progress = ProgressStateChange.newErrorInstance(getAttachmentTypeForProgress(), eventForProgress, result.statusCode.toString());
			}
			progress.publish();
		}
	}

	@Override
	protected void onProgressUpdate( Pair<Long, Long>... values) {
		onProgressUpdateSync(values);
	}

	/**
	 * Each pair is (bytes so far, total), and only the first pair is used.
	 */
	protected void onProgressUpdateSync( Pair<Long, Long>... values) {
		if (eventForProgress != null) {
			Progress.newInstance(getAttachmentTypeForProgress(), eventForProgress, values[0].first, values[0].second).publish();
		}
	}

	@Override
	protected Result doInBackground(Void... unused) {

		try {

			new StringBuilder("start downloading attachment id:").append(attachmentId).append(" path:").append(path);

			OkHttpClient client = new OkHttpClient();
			okhttp3.Call call;

			// A null type selects the POST form. Otherwise the GET URL is the /attachment base
			// plus the type subpath plus the id, so THUMB with id "abc" ends in
			// "/attachment/thumbnail/abc".
			if (type == null) {
				Request request = buildHttpPostRequest(attachmentId, maxWidth, maxHeight);
				call = client.newCall(request);
			} else {
				Request request = buildHttpGetRequest(type, attachmentId);
				call = client.newCall(request);
			}

			okhttp3.Response response = call.execute();
			int responseCode = response.code();

			new StringBuilder("downloaded attachment id:").append(attachmentId).append(" with response:").append(responseCode);

			// Non-200 responses skip the body and keep size 0. The server code is kept, so the
			// caller sees, for example, 404.
			long size = (responseCode == HttpURLConnection.HTTP_OK) ?
					downloadStreamToFile(context, path, response) : 0;

			// A streaming or rename failure becomes status -1, so an error is reported even though
			// the server answered 200.
			if (size == DOWNLOAD_FAILED) {
				return new Result(-1, 0);
			}
			return new Result(responseCode, size);

		} catch (IOException e) {
			android.util.Log.e(TAG, "", e);
		} catch (IllegalArgumentException e) {
			android.util.Log.e(TAG, "", e);
		}
		return new Result(-1, 0);
	}

	private long downloadStreamToFile(Context context, String filepath, Response response) {

		/**
		 * Downloads to a timestamped file and renames it to the target path afterwards;
		 * incoming media may be moved to the public folder
		 */
		Calendar cal = Calendar.getInstance();
		SafeSimpleDateFormat sdf = new SafeSimpleDateFormat("yyyyddMMHHmmss");
		StorageUtils.StorageType storageType = StorageUtils.StorageType.HIDDEN;

		boolean shouldSavePhoto = false;

		// Only incoming events with a media subtype, downloaded as ORIG, can go to public storage;
		// thumbnails and POST downloads stay in hidden storage.
		if (isMediaFile(eventForProgress) && eventForProgress.isIncoming() && isType(Type.ORIG)) {
			shouldSavePhoto = isSaveIncomingMediaEnabled(eventForProgress);
			if (shouldSavePhoto) {
				// Keeps the file name and swaps the directory, so ".../a.jpg" becomes "<public
				// attachments folder>a.jpg".
				String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
				storageType = StorageUtils.StorageType.PUBLIC;
				filepath = StorageUtils.getFolder("attachments/", storageType) + filename;
				eventForProgress.addFlag(1);
				eventForProgress.saveForProcessing(context);
			}
		}

		// Data is written under a time-based temporary name first, so a partly written file never
		// appears at the target path.
		String path = StorageUtils.getFolder("attachments/", storageType) + sdf.format(cal.getTime());
		File file = new File(path);
		long bytesTransfered = 0;
		long total = 0;

		try {
			FileOutputStream os = new FileOutputStream(file);

			InputStream is = response.body().byteStream();
			// contentLength is -1 when the server sends no length; that value then flows into the
			// progress updates and the returned size.
			total = response.body().contentLength();

			/**
			 * transfer data
			 * Precondition: both output and input stream are OPENED!
			 */
			final int BUFF_SIZE = 50 * 1024;
			byte[] buff = new byte[BUFF_SIZE];
			int bytesRead = 0;
			// read returns -1 at end of stream. Chunks are at most 50 KiB and progress is reported
			// after each one, so a 120 KiB body gives updates at 50, 100 and 120 KiB (actual
			// chunks may be smaller).
			while ((bytesRead = is.read(buff)) != -1) {
				os.write(buff, 0, bytesRead);
				bytesTransfered += bytesRead;
				updateProgress(total, bytesTransfered);

			}

			os.close();
			is.close();

			// A failed rename throws into the catch below, which deletes the temporary file and
			// returns DOWNLOAD_FAILED.
			if (renameFile(path, filepath)) {

				if (shouldSavePhoto) {
					IEventFactory factory = EventFactoryProvider.getFactoryByType(eventForProgress.getType(), eventForProgress.getSubtype());
					if (factory != null) {
						// The media provider is told about the public file only after it has
						// reached its final path.
						StorageUtils.updateMediaContentProvider(context, factory.newData(eventForProgress));
					}
				}
			} else {
				throw new IOException("Could not move downloaded file to " + filepath);
			}

		} catch (Throwable e) {
			android.util.Log.e(TAG, "AttachmentManager error downloading file", e);
			if (file.exists()) {
				file.delete();
			}
			return DOWNLOAD_FAILED;
		}

		// Returns the length from the response header, not the count of bytes actually copied.
		return total;
	}

	private Progress.AttachmentSizeType getAttachmentTypeForProgress() {
		Progress.AttachmentSizeType type;
		// Anything other than ORIG, including a null type, is reported as a thumbnail.
		if (this.isType(Type.ORIG)) {
			type = Progress.AttachmentSizeType.FULL;
		} else {
			type = Progress.AttachmentSizeType.THUMBNAIL;
		}
		return type;
	}

	private boolean isType(Type type) {
		return this.type != null && this.type.equals(type);
	}

	private boolean isMediaFile(EventData event) {
		if (event != null) {
			// subtypes that carry media attachments
			switch (event.getSubtype()) {
				case 2:
				case 3:
				case 4:
				case 6:
					return true;
			}
		}
		return false;
	}

	private boolean isSaveIncomingMediaEnabled(EventData event) {

		Policy contactPolicy;
		// type 4 is a group chat event: fetch the group policy (1), otherwise the contact policy (0)
		if (event.getType() == 4) {
			contactPolicy = new PoliciesRepository().fetch(event.getRemoteSipUri().getGroupChatId(), 1);
		} else {
			contactPolicy = new PoliciesRepository().fetch(event.getRemoteSipUri().getUser(), 0);
		}

		// A policy stored for this contact or group takes precedence; without one, the global
		// setting decides.
		return contactPolicy.wasWritten() ? contactPolicy.enableSaveIncomingMedia() : VippieApplication.getSettings().isSaveIncomingMediaEnabled();
	}

	private Request buildHttpGetRequest(Type type, String attachmentId) {
		StringBuilder url = new StringBuilder(VippieApplication.getWAServersProvider().createUri(DownloadLinkGET)).append(type.getSubpath()).append("/").append(attachmentId);

		Settings settings = VippieApplication.getSettings();
		String auth_header = String.format("%s:%s", settings.getUserName(), settings.getPassword());

		return new Request.Builder()
				.url(url.toString())
				.addHeader("Authorization", "Basic " + Base64.encodeToString(auth_header.getBytes(), Base64.NO_WRAP))
				.addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
				.build();
	}

	private Request buildHttpPostRequest(String attachmentId, int maxWidth, int maxHeight) {
		Settings settings = VippieApplication.getSettings();
		MultipartBody.Builder postBuilder = new MultipartBody.Builder();

		postBuilder
				.addFormDataPart("id", attachmentId)
				.addFormDataPart("l", settings.getUserName());

		// Both limits must be positive, so 320 by 0 sends neither field.
		if (maxWidth > 0 && maxHeight > 0) {
			postBuilder
					.addFormDataPart("w", String.valueOf(maxWidth))
					.addFormDataPart("h", String.valueOf(maxHeight));
		}

		return new Request.Builder()
				.url(VippieApplication.getWAServersProvider().createUri(DownloadLink))
				.addHeader("Authorization", BASIC_AUTH)
				.addHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent())
				.post(postBuilder.build())
				.build();
	}

	private void updateProgress(long total, long bytes) {
		Pair<Long, Long> result = new Pair<>(bytes, total);
		if (mode == Mode.SYNC) {
			onProgressUpdateSync(result);
		} else {
			publishProgress(result);
		}
	}

	/**
	 * Returns false when the source file is missing or File.renameTo does not succeed.
	 */
	public boolean renameFile(String oldPath, String newPath) {
		File oldfile = new File(oldPath);
		if (oldfile.exists()) {
			return oldfile.renameTo(new File(newPath));
		}
		return false;
	}

	/**
	 * Runs the whole download on the calling thread, which therefore must not be the main thread,
	 * since Android rejects network calls there. The mode is set first so progress goes straight
	 * to onProgressUpdateSync, and onPreExecute and onPostExecuteSync are called by hand because
	 * execute is bypassed.
	 */
	public Result runInSyncMode() {
		mode = Mode.SYNC;
		onPreExecute();
		Result result = doInBackground();
		onPostExecuteSync(result);
		return result;
	}

	public enum Type {

		ORIG(""),
		THUMB("/thumbnail");

		Type(String subpath) {
			this.subpath = subpath;
		}

		private String subpath;

		public final String getSubpath() {
			return subpath;
		}
	}

	public static class Result {

		public final Integer statusCode;
		public final long size;

		/**
		 * statusCode is either the HTTP code from the server or -1 for a local or network failure.
		 */
		public Result(int statusCode, long size) {
			this.statusCode = statusCode;
			this.size = size;
		}
	}
}
