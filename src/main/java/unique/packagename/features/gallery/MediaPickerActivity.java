/*
 * Hosts a tabbed picker with image and video album pages, built only once storage write permission
 * is held. onCreate reads an optional item limit, then either builds the pager at once or asks
 * EasyPermissions for the permission. The EasyPermissions callbacks build the same pager on grant
 * or close the activity on denial. Two boolean intent extras, both defaulting to true, choose
 * which tabs appear. showItemPickerFragment stacks an item grid over the pager and hides the tab
 * strip, and onBackPressed shows the strip again.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends VippieActionBarActivity
        implements EasyPermissions.PermissionCallbacks {

    public static final String EXTRA_SHOW_IMAGES = "extra_allow_images";
    public static final String EXTRA_SHOW_VIDEO = "extra_allow_video";
    public static final String RESULT_SUBTYPE = "RESULT_TYPE";

    /**
     * These helpers write the extras that getGalleryTabsPagerAdapter reads, and they return the
     * same intent so calls can be chained.
     */
    public static Intent setShowImagesExtra(Intent inputIntent, boolean value) {
        inputIntent.putExtra(EXTRA_SHOW_IMAGES, value);
        return inputIntent;
    }

    public static Intent setShowVideosExtra(Intent inputIntent, boolean value) {
        inputIntent.putExtra(EXTRA_SHOW_VIDEO, value);
        return inputIntent;
    }

    private FragmentPagerAdapter mPagerAdapter;
    protected MotorTrackerViewPager mViewPager;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;
    /**
     * Default limit, replaced by the "max_items" extra when present and exposed through
     * getMaxItem.
     */
    private int maxItemsToSelected = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_media_pick);

        if (getIntent().getExtras() != null) {
            // If extras exist but lack "max_items", the default limit is kept.
            maxItemsToSelected = getIntent().getExtras().getInt("max_items", maxItemsToSelected);
        }
        mViewPager = (MotorTrackerViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The pager setup here matches onPermissionsGranted, so it runs whichever way the
        // permission is obtained. An offscreen limit of 2 keeps up to two pages on either side
        // alive, enough for both tabs.
        if (EasyPermissions.hasPermissions(this, perms)) {
            mPagerAdapter = getGalleryTabsPagerAdapter();

            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setAdapter(mPagerAdapter);

            setupTabs();
        } else {
            // Request code 8 is passed back to the callbacks, which ignore it.
            EasyPermissions.requestPermissions(this, "We require Storage Permission.", 8, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void setupTabs() {

        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    class MediaPickerTabsPagerAdapter extends FragmentPagerAdapter {
        ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
        /**
         * Starts as images then video, in the same order initPages adds pages.
         */
        String[] titles = new String[] {
                getString(R.string.tab_images), getString(R.string.tab_video)
        };

        public MediaPickerTabsPagerAdapter(FragmentManager fm, boolean showImages,
                boolean showVideos) {
            super(fm);
            initPages(showImages, showVideos);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // titles is trimmed in initPages so that it lines up with pages.
            SpannableString string = new SpannableString(titles[position]);
            string.setSpan(new TypefaceSpan(), 0, string.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return string;
        }

        /**
         * Titles are trimmed only when images are hidden. With showImages false and showVideos
         * true, both arrays hold just the video entry. With only images shown, titles keeps two
         * entries but getCount is 1, so index 1 is never requested. With both false there are no
         * pages.
         */
        void initPages(boolean showImages, boolean showVideos) {
            if (!showImages) {
                titles = new String[] { titles[1] };
            }
            if (showImages) {
                AlbumsGalleryPickerFragment photosFr = AlbumsGalleryPickerFragment.newInstance();
                pages.add(photosFr);
            }
            if (showVideos) {
                AlbumsGalleryPickerFragment videosFr = AlbumsGalleryPickerFragment.newInstance();
                videosFr.setDisplayMode(AlbumsGalleryPickerFragment.DisplayMode.VIDEO);
                pages.add(videosFr);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

    }

    @NonNull
    protected FragmentPagerAdapter getGalleryTabsPagerAdapter() {
        Intent intent = getIntent();
        // A missing extra counts as true, so a plain intent shows both tabs.
        boolean showPhotos = intent.getBooleanExtra(EXTRA_SHOW_IMAGES, true);
        boolean showVideos = intent.getBooleanExtra(EXTRA_SHOW_VIDEO, true);
        return new MediaPickerTabsPagerAdapter(getSupportFragmentManager(), showPhotos, showVideos);
    }

    @Override
    public String getName() {
        return getString(R.string.gallery_title);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        mPagerAdapter = getGalleryTabsPagerAdapter();

        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);

        setupTabs();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // On denial the pager never gets an adapter, so the activity closes.
        finish();
    }

    public int getMaxItem() {
        return this.maxItemsToSelected;
    }

    protected void showItemPickerFragment(AlbumsGalleryPickerFragment.DisplayMode pMode,
            List<MediaContent> filteredContent) {
        ImagesGalleryPickerFragment fragment = new ImagesGalleryPickerFragment();
        fragment.setExtraContent(pMode, filteredContent);
        // The item grid goes into the R.id.fragment container under tag "fr" and onto the back
        // stack, so Back removes it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment, fragment, "fr")
                .addToBackStack("fr")
                .commit();
        mPagerSlidingTabStrip.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The strip is restored before super pops the back stack; when no item grid is shown the
        // strip is already visible.
        mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }
}
