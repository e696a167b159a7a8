/*
 * Checks how ShareActionHelper copies a share intent into the home screen's start intent. A file
 * written under external storage is shared as a file: uri and must come out as a content: uri of
 * the app's file provider that can be queried and opened. A file from the app's own data directory
 * is dropped from the share, while the text extra still goes through.
 */
package unique.packagename.util;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A file shared to the app is handed on as a content uri of the app's file provider. */
@RunWith(RobolectricTestRunner.class)
public class ShareActionHelperTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sharedFileGoesOnThroughTheFileProvider() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File photo = new File(pictures, "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // "jpeg bytes" is ten UTF-8 bytes, which the provider's SIZE column must report.
            out.write("jpeg bytes".getBytes(StandardCharsets.UTF_8));
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Intent tabs = new Intent(mContext, TabsFragmentActivity.class);

        ShareActionHelper.extractDataFromStartIntent(share, tabs, mContext);

        Uri uri = tabs.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider maps the external Pictures folder to the "pictures" path segment and keeps
        // the file name.
        assertEquals("content://com.dalromex.whizxpress.provider/pictures/holiday.jpg", uri.toString());
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("holiday.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // Name, size and type come from the provider's query and getType, not from the original
        // file uri.
        assertEquals(10, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertEquals("image/jpeg", mContext.getContentResolver().getType(uri));
        // Action and MIME type are copied to the target as they were.
        assertEquals(Intent.ACTION_SEND, tabs.getAction());
        assertEquals("image/jpeg", tabs.getType());
    }

    @Test
    public void fileOfTheAppItselfIsNotSharedButTheTextIs() {
        // A file inside the app's own data directory must not be handed on through a share.
        File own = new File(mContext.getApplicationInfo().dataDir, "shared_prefs/settings.xml");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))
                .putExtra(Intent.EXTRA_TEXT, "look at this");
        Intent tabs = new Intent(mContext, TabsFragmentActivity.class);

        ShareActionHelper.extractDataFromStartIntent(share, tabs, mContext);

        // The stream is dropped, but the text extra is still copied.
        assertNull(tabs.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("look at this", tabs.getStringExtra(Intent.EXTRA_TEXT));
    }
}
