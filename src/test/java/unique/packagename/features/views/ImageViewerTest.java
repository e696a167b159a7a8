package unique.packagename.features.views;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import unique.packagename.R;
import unique.packagename.features.MediaHost;
import unique.packagename.util.StorageUtils;
import unique.packagename.MainLooperWait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pictureShownFullScreenIsSavedToTheGallery() throws Exception {
        File picture = new File(app.getCacheDir(), "avatar_48600100200.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, ImageViewer.newInstance(app, Uri.fromFile(picture)))
                .setup().get();
        ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
        MainLooperWait.until("picture", () -> image.getDrawable() != null);
        assertEquals(300, image.getDrawable().getIntrinsicWidth());

        shadowOf(viewer).clickMenuItem(R.id.viewer_menu_save);
        File saved = new File(StorageUtils.getPublicMediaDirectory(), picture.getName());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.viewer_save_confirmation), ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
    }
}
