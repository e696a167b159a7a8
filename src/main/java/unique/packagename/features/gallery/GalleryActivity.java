/*
 * Shows a three-tab pager of media, documents and links for a single chat. The chat's contact
 * number and chat type come from intent extras. Storage permissions are checked first. The pager
 * is built right away if they are granted, or through EasyPermissions' onPermissionsGranted
 * callback after the request. On denial the activity finishes, after offering the system settings
 * dialog when a permission was permanently denied.
 */
package unique.packagename.features.gallery;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.messages.threads.EventsFragment;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class GalleryActivity extends VippieActionBarActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

	public static final String SET_CHAT_TYPE = "chattype";
	public static final String SET_CONTACT_NUMBER = "contactnumber";

	class GalleryTabsPagerAdapter extends FragmentPagerAdapter {
		ArrayList<IVippieFragment> pages;
		/**
		 * Built in the adapter's field initializer, so the activity's resources must be available
		 * when setupViewPager creates the adapter; the order must match the pages added in
		 * initPages.
		 */
		String tabsTitles[] = new String[] { getString(R.string.tab_media), getString(R.string.tab_docs), getString(R.string.tab_links) };

		public GalleryTabsPagerAdapter(FragmentManager fm){
			super(fm);
			pages = new ArrayList();
			initPages();
		}

		@Override
		public Fragment getItem(int i){
			return (Fragment) pages.get(i);
		}

		public CharSequence getPageTitle(int i){
			SpannableString localSpannableString = new SpannableString(tabsTitles[i]);
			// The TypefaceSpan covers the whole title, from 0 to its length.
			localSpannableString.setSpan(new TypefaceSpan(), 0, localSpannableString.length(), 18);
			return localSpannableString;
		}

		/**
		 * Both branches add exactly three pages: the media gallery, then file and link event lists
		 * whose filters depend on whether the chat type is FREE_CHAT. getExtras() must be
		 * non-null, so the launching intent has to carry the extras.
		 */
		public void initPages(){
			pages.add(MediaGalleryFragment.newInstance(getIntent().getStringExtra(SET_CONTACT_NUMBER), (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE)));
			if(getIntent().getExtras().get(SET_CHAT_TYPE) == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {
				pages.add(EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER)));
			}
			else{
				pages.add(EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER)));
			}

		}

		/**
		 * Hard-coded to match the three pages initPages always adds.
		 */
		@Override
		public int getCount(){
			return 3;
		}
	}

	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.gallery);
		String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};
		// setupViewPager only runs once both permissions are held, so no tab queries storage
		// without them.
		if(EasyPermissions.hasPermissions(this, permissions)) {
			setupViewPager();
		}else {
			EasyPermissions.requestPermissions(this, "We require Storage Permission.", 7, permissions);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		setupViewPager();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// The settings dialog is shown only when the user blocked further prompts; either way the
		// activity closes, since the tabs need storage access.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
		finish();
	}

	private void setupViewPager(){
		ViewPager localViewPager = (ViewPager)findViewById(R.id.viewpager);
		PagerSlidingTabStrip localPagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		GalleryTabsPagerAdapter localGalleryTabsPagerAdapter = new GalleryTabsPagerAdapter(getSupportFragmentManager());
		if (localViewPager != null){
			// With three pages, a limit of 2 keeps every tab alive, so switching tabs does not
			// recreate their fragments.
			localViewPager.setOffscreenPageLimit(2);
			localViewPager.setAdapter(localGalleryTabsPagerAdapter);
		}
		if (localPagerSlidingTabStrip != null)
			localPagerSlidingTabStrip.setViewPager(localViewPager);
	}
	public String getName(){
		return getString(R.string.media_links_docs);
	}
}
