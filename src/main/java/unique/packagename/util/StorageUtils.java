/*
 * Finds the app's storage folders and moves bytes between files, streams, assets, URIs and
 * bitmaps. Every copy goes through copyStreamToFile, and each caller opens and closes its own
 * input. Folder lookups run from getFolder to getRoot and use the context from init, or the
 * application's context when init was never called. The URI helpers turn picker results into file
 * paths or metadata by querying content providers, and getDataColumn is their shared query for the
 * MediaStore data column.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

/**
 * The app's folders and file helpers. Hidden storage is the app's own files folder; public
 * storage is a folder named after the app under the shared pictures folder, where the gallery
 * sees it. Folder paths are returned with a trailing separator, ready to take a file name.
 */
public class StorageUtils {

	private static final String TAG = "StorageUtils";

	/**
	 * Longest side, in pixels, of a saved video thumbnail.
	 */
	private static final int VIDEO_THUMBNAIL_MAX_SIZE = 320;

	public enum StorageType {
		HIDDEN,
		PUBLIC
	}

	/**
	 * What a picked document is described by: its URI, display name, extension (with the dot),
	 * MIME type and size in bytes.
	 */
	public static class FileMetadata {
		public Uri uri;
		public String filename;
		public String extension;
		public String contentType;
		public long size;
	}

	/**
	 * Application context set by init; getContext falls back to VippieApplication while this is
	 * null.
	 */
	private static Context sContext;

	public static void init(Context context) {
		// The application context is kept rather than the caller's, so this static field does not
		// hold on to an activity.
		sContext = context.getApplicationContext();
	}

	private static Context getContext() {
		return sContext != null ? sContext : VippieApplication.getContext();
	}

	private static File getRoot(StorageType type) {
		Context context = getContext();
		if (type == StorageType.PUBLIC) {
			// The app's visible label names the public folder, so a localised label gives a
			// localised folder name.
			String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), label);
		}
		File external = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so hidden storage
		// then falls back to internal files.
		return external != null ? external : context.getFilesDir();
	}

	public static String getFolder(String name) {
		return getFolder(name, StorageType.HIDDEN);
	}

	/**
	 * The named folder in the given storage, created if missing.
	 */
	public static String getFolder(String name, StorageType type) {
		File folder = new File(getRoot(type), name);
		// A folder that cannot be created is only logged; the path is still returned, and later
		// writes into it will fail.
		if (!folder.exists() && !folder.mkdirs()) {
			Log.w(TAG + " cannot create folder " + folder);
		}
		// The trailing separator lets callers append a file name directly to the result.
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * The app's public pictures folder, where images the user saves go.
	 */
	public static String getPublicMediaDirectory() {
		// An empty name resolves to the public root itself.
		return getFolder("", StorageType.PUBLIC);
	}

	public static void copyFile(String source, String destination) throws IOException {
		copyFile(new File(source), new File(destination));
	}

	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			copyStreamToFile(in, destination);
		} finally {
			in.close();
		}
	}

	public static void copyFromUriToFile(Context context, Uri uri, File destination) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		// A provider may return null instead of throwing, so that case is turned into an
		// IOException like other open failures.
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		try {
			copyStreamToFile(in, destination);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a file bundled in the app's assets, e.g. "wallpaper/wallpaper_1.png", to the destination.
	 */
	public static void copyAssetToFile(Context context, String asset, File destination) throws IOException {
		InputStream in = context.getAssets().open(asset);
		try {
			copyStreamToFile(in, destination);
		} finally {
			in.close();
		}
	}

	static void copyStreamToFile(InputStream in, File destination) throws IOException {
		// Opening the destination creates it, or truncates an existing file. Only the output is
		// closed here, because the input belongs to the caller. The copy runs in 8 KiB chunks
		// until read returns -1.
		OutputStream out = new FileOutputStream(destination);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	public static boolean renameFile(String from, String to) {
		// renameTo fails, for example, when the source is missing or the target is on another file
		// system; the caller then gets false and a log line.
		boolean renamed = new File(from).renameTo(new File(to));
		if (!renamed) {
			Log.w(TAG + " cannot rename " + from + " to " + to);
		}
		return renamed;
	}

	public static void saveStringInFile(File file, String content) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Overwrites the whole file with the content's UTF-8 bytes.
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the bitmap as a JPEG; false when it cannot be written.
	 */
	public static boolean saveBitmapToPath(Bitmap bitmap, String path) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				// Quality is 90 of 100. The result is compress's own success flag; failing to open
				// or close the file also gives false, through the catch.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG + " cannot save bitmap to " + path, e);
			return false;
		}
	}

	/**
	 * Saves a frame of the video, scaled to fit VIDEO_THUMBNAIL_MAX_SIZE, as a JPEG at thumbPath
	 * and returns that path; null when no frame can be taken or written.
	 */
	public static String createResizedVideoThumbnail(String videoPath, String thumbPath) {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (frame == null) {
			Log.w(TAG + " no frame for video thumbnail " + videoPath);
			return null;
		}
		// The longest side is brought down to at most 320, and smaller frames are never enlarged.
		// E.g. 640×480 gives scale 0.5 and a 320×240 thumbnail, while 200×100 gives min(1, 1.6) =
		// 1 and is saved unscaled.
		float scale = Math.min(1f, (float) VIDEO_THUMBNAIL_MAX_SIZE / Math.max(frame.getWidth(), frame.getHeight()));
		Bitmap thumbnail = scale < 1f
				? Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true)
				: frame;
		return saveBitmapToPath(thumbnail, thumbPath) ? thumbPath : null;
	}

	/**
	 * Has the media scanner index an attachment saved to public storage, so it shows in the
	 * gallery.
	 */
	public static void updateMediaContentProvider(Context context, EventData data) {
		// Only image attachments carry a path to scan; other event types are ignored.
		if (data instanceof ImageAttachmentEventData) {
			String path = ((ImageAttachmentEventData) data).getOrigPath();
			if (!TextUtils.isEmpty(path)) {
				MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
			}
		}
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// exp counts how many whole units fit, which picks the prefix letter. E.g. 1536 bytes with
		// si false gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si true gives "1.5 kB".
		// Values below one unit, negatives included, print as plain bytes.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Describes a picked document from the provider's display name and size; null when the
	 * provider has no row for it.
	 */
	public static FileMetadata dumpImageMetaData(Context context, Uri uri, String type) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			FileMetadata metadata = new FileMetadata();
			metadata.uri = uri;
			// Columns missing from the provider's row fall back: the name to the URI's last path
			// segment, the size to 0.
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			metadata.filename = nameIndex >= 0 ? cursor.getString(nameIndex) : uri.getLastPathSegment();
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			metadata.size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : 0;
			// A MIME type given by the caller takes precedence over the provider's.
			metadata.contentType = !TextUtils.isEmpty(type) ? type : resolver.getType(uri);

			int dot = metadata.filename != null ? metadata.filename.lastIndexOf('.') : -1;
			if (dot >= 0) {
				// The extension keeps its dot and its case, e.g. "photo.JPG" gives ".JPG". Without
				// a dot it comes from the MIME type, e.g. "image/png" gives ".png", and it is ""
				// when the type has no known extension.
				metadata.extension = metadata.filename.substring(dot);
			} else {
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(metadata.contentType);
				metadata.extension = extension != null ? "." + extension : "";
			}
			return metadata;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The file path behind a file URI, a document from the external storage, downloads or media
	 * providers, or a content URI with a data column; null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		// file: URIs already hold the path.
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			// Document ids take the form "type:rest", e.g. "primary:DCIM/a.jpg" or "image:42".
			String[] split = documentId.split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					// Only the primary volume is mapped: "primary:DCIM/a.jpg" becomes the external
					// storage root plus "/DCIM/a.jpg". Other volumes give null.
					return Environment.getExternalStorageDirectory() + File.separator + split[1];
				}
				return null;
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				if (documentId.startsWith("raw:")) {
					// A "raw:" id carries the file path itself after the prefix.
					return documentId.substring("raw:".length());
				}
				try {
					// Numeric ids are looked up in the public downloads table; an id that is not a
					// number gives null.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(documentId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				// The part after the colon is the row's _id in the matching MediaStore table, e.g.
				// "image:42" queries the images table for _id 42.
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			// Any other content URI is queried directly for a data column.
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/**
	 * The file path of a file URI or of a media content URI, read from its data column.
	 */
	public static String getPathOld(Activity activity, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return getDataColumn(activity, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow, or a provider that rejects the projection, throws
				// IllegalArgumentException; it is caught, and the result is null.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (IllegalArgumentException e) {
			Log.w(TAG + " no data column for " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
