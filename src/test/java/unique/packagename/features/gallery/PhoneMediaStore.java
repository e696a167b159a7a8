/*
 * A ContentProvider registered under the "media" authority so that MediaStore content URIs resolve
 * in tests. Pictures and videos live in two static row lists, newest first. addPicture and
 * addVideo write a file, prepend its row, and register an input stream for its URI on the shadow
 * resolver. query returns every row of a list, or just the row whose id ends the URI, and openFile
 * opens that row's file read-only. The lists outlive each test, so install must run before
 * anything is added.
 */
package unique.packagename.features.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's media store, which Robolectric does not have: pictures and videos on the phone's
 * storage, listed by content://media/external/{images,video}/media and opened by their item URIs.
 */
public class PhoneMediaStore extends ContentProvider {

    /**
     * Each row is {id, album, date taken in milliseconds, file path}, matching the columns query
     * returns; rows are added at index 0.
     */
    private static final List<Object[]> IMAGES = new ArrayList<>();
    private static final List<Object[]> VIDEOS = new ArrayList<>();

    /** Registers the store on the test's application; the files added go to the given folder. */
    public static void install() {
        // The static lists would otherwise keep rows from an earlier test.
        IMAGES.clear();
        VIDEOS.clear();
        // "media" is the authority of the MediaStore content URIs, so queries for them reach this
        // provider.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
    }

    /** Writes a JPEG of the given size and colour and lists it in the album; answers its content URI. */
    public static Uri addPicture(File folder, String album, int width, int height, int color) throws IOException {
        // Names are numbered from the row count, so the first picture is IMG_1.jpg and the second
        // IMG_2.jpg.
        File file = new File(folder, "IMG_" + (IMAGES.size() + 1) + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Image ids start at 100 and go up by one per picture, so the first is 100 and the second
        // 101.
        long id = 100 + IMAGES.size();
        IMAGES.add(0, new Object[]{id, album, System.currentTimeMillis(), file.getPath()});
        return readable(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id)), file);
    }

    /** Read as a plain stream: closing a ParcelFileDescriptor needs java.io opened to Robolectric. */
    private static Uri readable(Uri uri, File file) {
        // Any openInputStream on this URI reads the file directly.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Lists a video (any bytes: nothing here plays it) in the album; answers its content URI. */
    public static Uri addVideo(File folder, String album, byte[] data) throws IOException {
        File file = new File(folder, "VID_" + (VIDEOS.size() + 1) + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Video ids start at 500 and go up by one per video.
        long id = 500 + VIDEOS.size();
        VIDEOS.add(0, new Object[]{id, album, System.currentTimeMillis(), file.getPath()});
        return readable(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id)), file);
    }

    public static Uri addPicture(File folder, String album) throws IOException {
        // Defaults to a 64 by 48 red picture.
        return addPicture(folder, album, 64, 48, Color.RED);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Object[]> rows = rows(uri);
        // The same four columns serve images and videos; the projection, selection and sort order
        // are ignored.
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        for (Object[] row : rows) {
            // The row id is a Long, so both sides are compared as strings.
            if (id == null || id.equals(row[0].toString())) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type is chosen only by whether "video" is a path segment.
        return uri.getPathSegments().contains("video") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id with no matching row ends in FileNotFoundException.
        for (Object[] row : rows(uri)) {
            if (row[0].toString().equals(uri.getLastPathSegment())) {
                return ParcelFileDescriptor.open(new File((String) row[3]), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    private static List<Object[]> rows(Uri uri) {
        return uri.getPathSegments().contains("video") ? VIDEOS : IMAGES;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused.
        throw new UnsupportedOperationException("the tests only read the media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the tests only read the media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the tests only read the media store");
    }
}
