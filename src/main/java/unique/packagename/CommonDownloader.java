/*
 * Supplies image streams to Universal Image Loader for contact photos, local files and HTTP URLs
 * by overriding its base downloader. Contact URIs are opened either directly as a photo resource
 * or through the contacts provider. File URIs whose extension maps to a video MIME type become an
 * in-memory JPEG thumbnail, and other files are read from disk with their length attached. HTTP
 * connections get a Basic Authorization header only when they match the configured web API's
 * scheme and authority, and a missing contact photo or file is logged and yields null.
 */
package unique.packagename;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CommonDownloader extends BaseImageDownloader
{
    private static final String TAG = "CommonDownloader";

    public CommonDownloader(Context context)
    {
        super(context);
    }

    @Override
    public InputStream getContactPhotoStream(Uri contactUri)
    {
        InputStream photoStream;
        // A path containing "photo" is taken to address the photo resource itself, so it is opened
        // as-is. Any other URI is treated as a contact, and its high-resolution photo is requested
        // through the true flag; that call may itself return null when there is no photo.
        if (contactUri.getPath().contains("photo"))
        {
            try
            {
                photoStream = context.getContentResolver().openInputStream(contactUri);
            }
            catch (FileNotFoundException e)
            {
                Log.i("CommonDownloader", "cannot open photo stream FileNotFoundException:" + e.getMessage());
                return null;
            }
        }
        else
        {
            try
            {
                photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            }
            catch (IllegalArgumentException e)
            {
                Log.i("CommonDownloader", "cannot open photo stream IllegalArgumentException:" + e.getMessage());
                return null;
            }
        }
        return photoStream;
    }

    @Override
    public HttpURLConnection createConnection(String url, Object extra) throws IOException
    {
        HttpURLConnection connection = super.createConnection(url, extra);
        Settings settings = VippieApplication.getSettings();
        // Only the app's own web API server gets the account's credentials; images from other
        // hosts (link previews, place icons) are fetched without them.
        Uri webApi = Uri.parse(settings.getWebApiUrl());
        Uri target = Uri.parse(url);
        // Both scheme and authority must match, so the same host on a different port, or http
        // against https, gets no credentials.
        if (TextUtils.equals(webApi.getScheme(), target.getScheme()) && TextUtils.equals(webApi.getAuthority(), target.getAuthority())) {
            // User name and password are joined as user:password and Base64-encoded without line
            // wrapping, since a wrapped value would break the header.
            String authorization = Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + authorization);
        }
        return connection;
    }

    @Override
    public InputStream getStreamFromFile(String imageUri, Object extra)
    {
        // Removes the file scheme prefix, leaving a plain path for FileInputStream and File.
        String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
        // The check uses only the extension in the URI. An unknown extension gives a null MIME
        // type, and the file is then read as an ordinary image.
        if(isVideoFileUri(imageUri)) {    
            return getVideoThumbnailStream(filePath);
        }
        else
        {
        try
        {
            BufferedInputStream imageStream = new BufferedInputStream(new FileInputStream(filePath),32768);
            // Wrapping the stream with the file's length tells the loader the total size it will
            // read.
            return new ContentLengthInputStream(imageStream, (int) new File(filePath).length());
        }
        catch (FileNotFoundException e)
        {
            Log.w(TAG, "Cannot find file:"+filePath);
            return null;
        }
        }
    }

    private boolean isVideoFileUri(String uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/");
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private InputStream getVideoThumbnailStream(String filePath)
    {
        // Below this API level no thumbnail is made, and the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, 2);
            if (bitmap != null)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The JPEG is encoded at quality 50 and held entirely in memory before it is
                // exposed as a stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        }
        return null;
    }
}
