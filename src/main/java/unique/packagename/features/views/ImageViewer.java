/*
 * Shows one media URI, taken from the launching intent, full screen by putting the fragment from
 * getFragment into content_frame. onCreate reads the URI before it builds that fragment, so the
 * fragment always gets the intent's value. Subclasses can swap the fragment, the menu resource and
 * the title through three overridable hooks. The viewer closes with a fade when the home button or
 * back is pressed or a touch reaches the activity. The save item copies the URI into the public
 * media directory, and resume and pause report foreground state to the application.
 */
package unique.packagename.features.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;

public class ImageViewer extends AppCompatActivity {

    public static final String TAG = "ImageViewer";

    protected static final String EXTRA_URI = "extra_uri";

    protected Handler mHandler = new Handler();

    protected Uri uri;

    /**
     * Builds the launch intent; the URI travels as a parcelable extra under EXTRA_URI, which
     * onCreate reads back.
     */
    public static Intent newInstance(Context context, Uri uri) {
        Intent intent = new Intent(context, ImageViewer.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_URI, uri);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_viewer);
        setupToolbar();
        // Fade in on entry; finish and onBackPressed set the same pair for the exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Null when the intent carries no such extra; the value is passed on to the fragment
        // unchecked.
        uri = getIntent().getParcelableExtra(EXTRA_URI);

        // show image
        setActionBarTittle();
        // replace, not add, so a fragment restored by the manager after recreation is swapped for
        // a fresh one rather than stacked under it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, getFragment(uri));
        ft.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the runtime class name, so a subclass such as VideoViewer reports its own name.
        VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        // Set before super.onResume, the reverse of the order used in onPause.
        VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that it sets the exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Any touch no child view consumed closes the viewer; the isFinishing check keeps the
        // later events of the same gesture (move, up) from calling finish again.
        if (!this.isFinishing()) {
            finish();
        }

        return super.onTouchEvent(event);
    }

    private void setupToolbar() {
        Toolbar actionBar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        ActionBar ab = getSupportActionBar();
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
        // finish.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Neither case returns early; the result always comes from the superclass call at the end.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.viewer_menu_save:
                // File and content URIs are read through the content resolver; a web URI fails to
                // open and is only logged.
                if (uri != null) {
                    Log.d(TAG, "ImageViewer saveMember image uri: " + uri);
                    try {
                        // A file keeps its name (the directory string ends with a separator), and a
                        // file of that name there is overwritten; a content URI's copy gets a name
                        // of its own.
                        File destinationPath = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                                ? File.createTempFile("IMG_", ".jpg", new File(StorageUtils.getPublicMediaDirectory()))
                                : new File(StorageUtils.getPublicMediaDirectory() + uri.getLastPathSegment());
                        // The confirmation toast is shown only when the copy returns normally; an
                        // IOException is only logged and the user sees nothing.
                        StorageUtils.copyFromUriToFile(this, uri, destinationPath);
                        Toast.makeText(ImageViewer.this, ImageViewer.this.getString(R.string.viewer_save_confirmation), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for subclasses to supply a different content fragment; VideoViewer returns a video
     * player here.
     */
    protected Fragment getFragment(Uri uri) {
        return ZoomImageFragment.getInstance(uri);
    }

    /**
     * Hook called from onCreate; empty here, so the toolbar shows no title.
     */
    public void setActionBarTittle() {
        // no title here
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuId(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu resource inflated by onCreateOptionsMenu; a subclass can return its own.
     */
    protected int getMenuId() {
        return R.menu.image_viewer;
    }
}
