/*
 * Every local file lives in a folder from StorageUtils and is named after a login or a group id,
 * so any path can be rebuilt where it is needed. Downloads run a stream request synchronously,
 * take the body as bytes and turn the outcome into one of the DOWNLOAD_ codes. The user's own
 * avatar is uploaded and removed through AvatarAction, while group pictures and other files go up
 * as multipart POSTs with Basic credentials to the web API. After every local change the image
 * loader's cache entry for that path is dropped so views decode the new file, and the listeners of
 * the single shared instance are told.
 */
package unique.packagename.features.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Keeps avatars, profile videos and group chat pictures on local storage in step with the server:
 * uploads and removes the user's own avatar, downloads other users' and groups' pictures and
 * videos, and tells listeners when the user's avatar changes. The download and upload methods
 * block, so they run off the main thread. It listens to the SIP manager to fetch the user's
 * avatar once after the first registration.
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	private static final String AVATARS_FOLDER = "avatars/";
	private static final String VIDEOS_FOLDER = "videos/";
	private static final String TEMP_FOLDER = "temp/";
	private static final String MY_AVATAR_SUFFIX = "av.jpg";
	private static final String THUMBNAIL_SUFFIX = "_thumbnail.jpg";

	/**
	 * Relative to the web API address; createUri in postMultipart turns it into the full address.
	 */
	private static final String GROUP_CHAT_LINK = "/gch.ashx";
	private static final String GC_METHOD_SET_AVATAR = "setAvatar";
	private static final String GC_METHOD_SET_VIDEO = "setVideo";
	/**
	 * Form field names of a group chat call: gm carries the method and pm the JSON parameters.
	 */
	private static final String GC_PARAM_METHOD = "gm";
	private static final String GC_PARAM_PARAMS = "pm";
	/**
	 * Part names used for the main file and for the optional video thumbnail.
	 */
	private static final String PART_FILE = "datafile";
	private static final String PART_THUMBNAIL = "thumbnail";

	/**
	 * Longest side of the search result thumbnails, in pixels.
	 */
	private static final int THUMBNAIL_SIZE = 96;

	/**
	 * Results of the download methods; only DOWNLOAD_OK means a file was written.
	 */
	public static final int DOWNLOAD_FAILED = 0;
	public static final int DOWNLOAD_NOT_FOUND = 1;
	public static final int DOWNLOAD_OK = 2;

	/**
	 * Sizes of a group chat picture on the server; each is a path below the group's address.
	 */
	public enum AvatarType {
		/**
		 * For example, group "17" with FULL_SIZE is fetched from "groupchat/17/avatar".
		 */
		FULL_SIZE("avatar");

		private final String mPath;

		AvatarType(String path) {
			mPath = path;
		}
	}

	/**
	 * A file sent as one part of a multipart upload.
	 */
	public static class MultiPartFile {
		/**
		 * path is read when the request is built; contentType becomes the part's MIME type and
		 * name the form part name.
		 */
		public final String path;
		public final String contentType;
		public final String name;

		public MultiPartFile(String path, String contentType, String name) {
			this.path = path;
			this.contentType = contentType;
			this.name = name;
		}
	}

	/**
	 * Created on first use by getInstance, which is synchronized so two threads cannot create two
	 * managers.
	 */
	private static AvatarManager sInstance;

	/**
	 * Copy-on-write, so listeners can be added or removed while a background download is notifying
	 * them; a listener added twice is kept once.
	 */
	private final CopyOnWriteArraySet<IAvatarListener> mListeners = new CopyOnWriteArraySet<IAvatarListener>();

	private AvatarManager() {
	}

	public static synchronized AvatarManager getInstance() {
		if (sInstance == null) {
			sInstance = new AvatarManager();
		}
		return sInstance;
	}

	public void addAvatarListener(IAvatarListener listener) {
		// Null is kept out because notifications call every listener without a check.
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	public void removeAvatarListener(IAvatarListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	/* ------------------------------------------------------------------ local files */

	/**
	 * Profile video of a user; the file id is the user's login, e.g. "alice" gives
	 * ".../videos/alice.mp4".
	 */
	public static String getFileContactVideoPath(String videoFileId) {
		return StorageUtils.getFolder(VIDEOS_FOLDER) + videoFileId + ".mp4";
	}

	public static File getFileContactVideo(String videoFileId) {
		return new File(getFileContactVideoPath(videoFileId));
	}

	public static String getFileGroupVideoPath(String gcId) {
		// The "gc" prefix keeps group files apart from user logins in the same folder; for
		// example, group "17" gives "gc17.mp4" and "gc17_thumbnail.jpg".
		return StorageUtils.getFolder(VIDEOS_FOLDER) + "gc" + gcId + ".mp4";
	}

	public static String getFileGroupChatVideoThumbPath(String gcId) {
		return StorageUtils.getFolder(VIDEOS_FOLDER) + "gc" + gcId + THUMBNAIL_SUFFIX;
	}

	/**
	 * Avatars of contacts and groups share the folder: "<login>.jpg" and "<gcId>.jpg".
	 */
	private static String getAvatarPath(String login) {
		return StorageUtils.getFolder(AVATARS_FOLDER) + login + ".jpg";
	}

	/**
	 * The user's own avatar, "<login>av.jpg" in the avatars folder; the photo change dialog writes
	 * the same file.
	 */
	public String getMyAvatarUri() {
		// For example, login "alice" gives "aliceav.jpg", separate from "alice.jpg", which is the
		// copy downloaded like any other user's avatar.
		return StorageUtils.getFolder(AVATARS_FOLDER) + getMyLogin() + MY_AVATAR_SUFFIX;
	}

	private static String getMyLogin() {
		return VippieApplication.getSettings().getUserName();
	}

	/* ------------------------------------------------------------------ own avatar */

	/**
	 * Downloads the user's avatar in the background, replaces the local copy (or removes it when
	 * the server has none) and then tells the listeners.
	 */
	public void getMyAvatar(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// This blocks the worker thread, not the caller.
				byte[] data = downloadAvatarBytes(getMyLogin(), context);
				// A failed request keeps the current file and tells no listener.
				if (data == null) {
					Log.w("AvatarManager: my avatar could not be downloaded");
					return;
				}
				String path = getMyAvatarUri();
				// Three bytes or fewer means the server has no avatar, so the local copy is
				// deleted to match.
				if (data.length > 3) {
					writeFile(path, data);
				} else {
					new File(path).delete();
				}
				AppImageLoader.getInstance().removeFromCache(path);
				// Listeners are called on this worker thread.
				notifyMyAvatarChanged();
			}
		}.start();
	}

	public void setMyAvatarImageBitmap(Bitmap bitmap) {
		String path = getMyAvatarUri();
		// Stored locally only; the server gets it through sendAvatar.
		StorageUtils.saveBitmapToPath(bitmap, path);
		AppImageLoader.getInstance().removeFromCache(path);
		notifyMyAvatarChanged();
	}

	public void removeMyAvatar() {
		String path = getMyAvatarUri();
		new File(path).delete();
		AppImageLoader.getInstance().removeFromCache(path);
		notifyMyAvatarChanged();
	}

	/**
	 * Drops the local copies of a user's avatar; for the user's own login that is the own avatar
	 * too. The server is not asked.
	 */
	public void deleteAvatar(String login) {
		String path = getAvatarPath(login);
		new File(path).delete();
		AppImageLoader.getInstance().removeFromCache(path);
		// The null check also covers equals. The own avatar has a different file name, so it needs
		// its own removal.
		if (login != null && login.equals(getMyLogin())) {
			removeMyAvatar();
		}
	}

	/**
	 * Uploads the JPEG at path as the user's avatar. Returns the server's reply, the new avatar
	 * time ("yyyy-MM-dd'T'HH:mm:ss"), or "" when the upload failed.
	 */
	public static String sendAvatar(String path) {
		Context context = VippieApplication.getContext();
		byte[] data;
		try {
			// The whole file is read into memory for the upload action.
			data = readFile(path);
		} catch (IOException e) {
			Log.e("AvatarManager: cannot read avatar " + path, e);
			return "";
		}
		return runAvatarAction(AvatarAction.getUploadAction(getMyLogin(), data, context));
	}

	/**
	 * Removes the user's avatar on the server. Returns the server's reply, the change time, or ""
	 * when the request failed.
	 */
	public static String deleteMyAvatar() {
		Context context = VippieApplication.getContext();
		return runAvatarAction(AvatarAction.getRemoveAction(getMyLogin(), context));
	}

	private static String runAvatarAction(AvatarAction action) {
		HttpActionResponse response = new HttpRequestAsyncTask(VippieApplication.getContext()).runInSyncMode(action);
		if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response.getResults() != null) {
			// Only the first result counts, trimmed of whitespace; a status other than OK, or no
			// results, gives "".
			return response.getResults()[0].trim();
		}
		return "";
	}

	/* ------------------------------------------------------------------ other users */

	/**
	 * Downloads a found user's avatar next to the contacts' avatars and tells the listeners.
	 */
	public void getAvatar(String login) {
		String path = getAvatarPath(login);
		// Runs on the caller's thread. Listeners hear only of a file actually written, not of a
		// missing avatar or a failure.
		if (saveAvatar(login, path, 0) == DOWNLOAD_OK) {
			for (IAvatarListener listener : mListeners) {
				listener.onNewAvatarDownloaded(path);
			}
		}
	}

	/**
	 * Downloads a found user's avatar scaled down for the search results, as
	 * "temp/<login>_thumbnail.jpg".
	 */
	public void getTempThumbnailAvatar(String login) {
		String path = StorageUtils.getFolder(TEMP_FOLDER) + login + THUMBNAIL_SUFFIX;
		if (saveAvatar(login, path, THUMBNAIL_SIZE) == DOWNLOAD_OK) {
			for (IAvatarListener listener : mListeners) {
				listener.onNewAvatarThumbnailDownloaded(path);
			}
		}
	}

	/**
	 * A maxSize above 0 scales the picture so its longer side is at most that many pixels.
	 */
	private int saveAvatar(String login, String path, int maxSize) {
		byte[] data = downloadAvatarBytes(login, VippieApplication.getContext());
		if (data == null) {
			return DOWNLOAD_FAILED;
		}
		if (data.length <= 3) {
			return DOWNLOAD_NOT_FOUND;
		}
		// With maxSize 0 the bytes are written exactly as received, without decoding.
		if (maxSize > 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return DOWNLOAD_FAILED;
			}
			// For example, maxSize 96 and a 400 by 300 picture give a scale of 0.24 and a 96 by 72
			// result; a picture already within 96 pixels keeps scale 1 and is saved unscaled.
			float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
			}
			if (!StorageUtils.saveBitmapToPath(bitmap, path)) {
				return DOWNLOAD_FAILED;
			}
		} else if (!writeFile(path, data)) {
			return DOWNLOAD_FAILED;
		}
		// The cache entry is dropped so a view showing this path decodes the new file.
		AppImageLoader.getInstance().removeFromCache(path);
		return DOWNLOAD_OK;
	}

	/**
	 * The avatar endpoint answers a missing avatar with at most 3 bytes or 404; both give an
	 * empty array here. Null means the request failed.
	 */
	private static byte[] downloadAvatarBytes(String login, Context context) {
		HttpActionResponse response = new HttpStreamRequestAsyncTask(context)
				.runInSyncMode(AvatarAction.getDownloadAction(login, context));
		if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
			return null;
		}
		byte[] data = (byte[]) response.getObj();
		// A successful response without a body becomes an empty array, which callers treat as no
		// avatar.
		return data != null ? data : new byte[0];
	}

	/**
	 * Downloads a user's profile video to getFileContactVideoPath(login).
	 */
	public int downloadVideoAvatar(String login) {
		// The login names both the server path and the local file, so one login always maps to the
		// same video file.
		return downloadFile("avatar/video/" + login, getFileContactVideoPath(login));
	}

	/* ------------------------------------------------------------------ group chats */

	public int getGCAvatar(String gcId, AvatarType type) {
		int result = downloadFile("groupchat/" + gcId + "/" + type.mPath, getAvatarPath(gcId));
		// The cache is cleared only when a new picture was written.
		if (result == DOWNLOAD_OK) {
			AppImageLoader.getInstance().removeFromCache(getAvatarPath(gcId));
		}
		return result;
	}

	public int getGCVideoAvatar(String gcId) {
		return downloadFile("groupchat/" + gcId + "/video", getFileGroupVideoPath(gcId));
	}

	public int getGCVideoAvatarThumbnail(String gcId) {
		return downloadFile("groupchat/" + gcId + "/video/thumbnail", getFileGroupChatVideoThumbPath(gcId));
	}

	/**
	 * Sends the group's picture. params is the JSON of the change ({"id","dn","mid"}); the reply is
	 * the server's JSON ({"mid","at"}), or "" when the upload failed.
	 */
	public static String sendGroupChatAvatar(String photoPath, String params) {
		List<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
		files.add(new MultiPartFile(photoPath, "image/jpeg", PART_FILE));
		return sendGroupChatFiles(GC_METHOD_SET_AVATAR, params, files);
	}

	/**
	 * Sends the group's video with its thumbnail. The reply is the server's JSON ({"mid","vt"}),
	 * or "" when the upload failed. A missing thumbnail is left out.
	 */
	public static String sendGroupChatAvatarVideo(String videoPath, String thumbPath, String params) {
		List<MultiPartFile> files = new ArrayList<MultiPartFile>(2);
		files.add(new MultiPartFile(videoPath, "video/mp4", PART_FILE));
		// A missing thumbnail file gives a one-part request instead of failing the upload.
		if (thumbPath != null && new File(thumbPath).exists()) {
			files.add(new MultiPartFile(thumbPath, "image/jpeg", PART_THUMBNAIL));
		}
		return sendGroupChatFiles(GC_METHOD_SET_VIDEO, params, files);
	}

	private static String sendGroupChatFiles(String method, String params, List<MultiPartFile> files) {
		Map<String, String> texts = new HashMap<String, String>(2);
		texts.put(GC_PARAM_METHOD, method);
		texts.put(GC_PARAM_PARAMS, params);
		try {
			HttpResponse response = postMultipart(GROUP_CHAT_LINK, texts, files);
			// Only HTTP 200 with a body counts; the body is read as UTF-8 text and returned as the
			// server's JSON.
			if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
			Log.w("AvatarManager: " + method + " failed with HTTP " + response.getStatusLine().getStatusCode());
		} catch (IOException e) {
			Log.e("AvatarManager: " + method + " failed", e);
		}
		return "";
	}

	/**
	 * Uploads one file to a web API link, e.g. the voicemail greeting. The result's status code is
	 * the HTTP status ("200" on success) and its size the file's length.
	 */
	public static AttachmentUploader.Result uploadAttachment(String filePath, String contentType, String link)
			throws IOException {
		List<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
		files.add(new MultiPartFile(filePath, contentType, PART_FILE));
		// No text parts are sent. An IOException from the request reaches the caller.
		HttpResponse response = postMultipart(link, null, files);
		// The body is consumed so the connection is freed; only the status is used.
		if (response.getEntity() != null) {
			EntityUtils.consume(response.getEntity());
		}
		return new AttachmentUploader.Result(String.valueOf(response.getStatusLine().getStatusCode()),
				new File(filePath).length());
	}

	/**
	 * POSTs a multipart form with the user's Basic credentials to a link of the web API.
	 */
	private static HttpResponse postMultipart(String link, Map<String, String> texts, List<MultiPartFile> files)
			throws IOException {
		HttpPost request = new HttpPost(VippieApplication.getWAServersProvider().createUri(link));
		request.setHeader("Authorization", getUserAuthorization());
		request.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Browser-compatible mode writes only the part headers a web form would send.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (texts != null) {
			for (Map.Entry<String, String> text : texts.entrySet()) {
				builder.addTextBody(text.getKey(), text.getValue(), ContentType.create("text/plain", "UTF-8"));
			}
		}
		for (MultiPartFile file : files) {
			File f = new File(file.path);
			// Each file part carries the file's own name on disk as its file name.
			builder.addPart(file.name, new FileBody(f, ContentType.create(file.contentType), f.getName()));
		}
		request.setEntity(builder.build());
		// A new client for each request. The response is returned unread, so each caller decides
		// what to do with the body.
		return FastPostHttp.getNewHttpClient().execute(request);
	}

	private static String getUserAuthorization() {
		Settings settings = VippieApplication.getSettings();
		String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		// The "user:password" text is Base64 encoded with NO_WRAP, because a line break would
		// split the header.
		return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * GETs a file below the web API address; a 404 or empty body removes any old local copy.
	 */
	private static int downloadFile(String link, String path) {
		HttpActionResponse response = new HttpStreamRequestAsyncTask(VippieApplication.getContext())
				.runInSyncMode(new GetFileAction(VippieApplication.getWAServersProvider().createUri(link)));
		// A failed request returns DOWNLOAD_FAILED and leaves any older local file in place.
		if (!HttpActionResponse.Status.OK.equals(response.getStatus())) {
			return DOWNLOAD_FAILED;
		}
		byte[] data = (byte[]) response.getObj();
		if (data == null || data.length == 0) {
			new File(path).delete();
			return DOWNLOAD_NOT_FOUND;
		}
		// An error while writing also gives DOWNLOAD_FAILED.
		return writeFile(path, data) ? DOWNLOAD_OK : DOWNLOAD_FAILED;
	}

	/**
	 * A minimal GET for downloadFile: no body, and the Authorization header as its only header.
	 */
	private static class GetFileAction implements IHttpAction {
		private final String mUrl;

		GetFileAction(String url) {
			mUrl = url;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public HttpEntity getRequestBody() {
			return null;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", getUserAuthorization());
			return headers;
		}

		/**
		 * Not reached: the stream task hands over the bytes itself.
		 */
		@Override
		public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseBody});
		}
	}

	private static boolean writeFile(String path, byte[] data) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				// Closed in finally, so the stream is released on a write error too.
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("AvatarManager: cannot write " + path, e);
			return false;
		}
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4 KB chunks until the end of the file.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void notifyMyAvatarChanged() {
		// Runs on whatever thread changed the avatar.
		for (IAvatarListener listener : mListeners) {
			listener.onMyProfileAvatarDownloaded();
		}
	}

	/* ------------------------------------------------------------------ SIP manager */

	/**
	 * After the first successful registration of this installation the user's avatar is fetched,
	 * e.g. after logging in on a new device.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int prev_status, String reason) {
		if (status == 200 && VippieApplication.getSettings().isFirstAvatarCheck()) {
			// The flag is cleared before the fetch, so the fetch is tried only once even if the
			// download fails.
			VippieApplication.getSettings().getEditor().setSetting(SettingsEditor.KEY_FIRST_AVATAR_CHECK, false);
			getMyAvatar(VippieApplication.getContext());
		}
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		// The remaining callbacks only log; nothing else in this class depends on them.
		Log.v("AvatarManager: registration started");
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		Log.v("AvatarManager: SIP manager open");
	}

	@Override
	public void onReady(ISipManager sipManager) {
		Log.v("AvatarManager: SIP manager ready");
	}

	@Override
	public void onAccounts(ISipManager sipManager) {
		Log.v("AvatarManager: accounts changed");
	}

	@Override
	public void onClose(ISipManager sipManager) {
		Log.v("AvatarManager: SIP manager closed");
	}
}
