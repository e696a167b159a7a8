/*
 * Hosts WallpaperGalleryFragment in a plain frame. When a tile is tapped, the fragment sets this
 * activity's result and finishes it, and the chooser sheet receives that URI under its gallery
 * request code.
 */
package unique.packagename.features.wallpaper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class WallpaperGalleryActivity extends VippieActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_frame);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, new WallpaperGalleryFragment());
        ft.commit();
    }

    @Override
    public String getName() {
        return getString(R.string.wallpaper_chooser_wallpaper_galery);
    }
}
