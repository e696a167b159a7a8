/*
 * Shows a two-tab screen for adding a contact: the first tab hosts contact search, and clicking
 * the second tab starts the system contact-creation flow through a PhoneBookActionsHandler. That
 * handler is kept so results coming back from the contacts app reach it in onActivityResult, where
 * it may request a contacts sync.
 */
package unique.packagename.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.search.SearchContactFragment;
import unique.packagename.widget.MotorTrackerViewPager;

public class AddContactActivity extends VippieActionBarActivity {

	private MotorTrackerViewPager mViewPager;
	/**
	 * Null until the create tab is first clicked, so earlier results are ignored; each click
	 * replaces it, so only the latest request's results are routed.
	 */
	private PhoneBookActionsHandler mPBActionsHandler;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_activity);
		getSupportActionBar().setElevation(0);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.add_contact_tabs);
		AddContactPagerAdapter pagerAdapter = new AddContactPagerAdapter(getSupportFragmentManager());
		mViewPager = (MotorTrackerViewPager) findViewById(R.id.add_contact_pager);
		// With swiping off, pages change only through the tab layout or setCurrentItem.
		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(mViewPager);

		// Child 0 of the TabLayout is its strip of tab views, and child 1 of that strip is the
		// create tab.
		LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
		tabStrip.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestContactAdd();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, including on return from the contacts
		// app, so the search page is shown.
		mViewPager.setCurrentItem(0);
	}

	@Override
	public String getName() {
		return getString(R.string.add_contact_title);
	}

	private void requestContactAdd() {
		// No data is set, so the insert screen opens blank, and an OK result always requests a
		// sync because the stored number is null.
		mPBActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPBActionsHandler != null) {
			mPBActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}

	class AddContactPagerAdapter extends FragmentPagerAdapter {

		ArrayList<IVippieFragment> tabs = new ArrayList<>();
		/**
		 * Titles are indexed by position and must stay in the same order as the tabs added in
		 * initTabs.
		 */
		String[] titles = new String[]{getString(R.string.add_contact_search_tab), getString(R.string.add_contact_create_tab)};

		AddContactPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			initTabs();
		}

		@Override
		public Fragment getItem(int position) {
			return (Fragment) tabs.get(position);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		void initTabs() {
			tabs.add(new SearchContactFragment());
			tabs.add(new CreateContactFragment());
		}
	}
}
