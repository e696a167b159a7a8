/*
 * Base activity that puts a subclass's content fragment and drawer fragment into one drawer layout
 * and keeps the action bar title in step with whichever is showing. onCreate places both
 * fragments, wires the drawer toggle, then sets the content title; the toggle switches the title
 * to the drawer fragment's name on open and back on close.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.jalvatra.util.Log;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public abstract class InnerWithDrawerActivity extends VippieActionBarActivity {

	/**
	 * Null until initDrawerOptions runs in onCreate; onOptionsItemSelected relies on it.
	 */
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inner_activity_with_drawer);
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// replace rather than add, so any fragment already in these frames is swapped out.
		transaction.replace(R.id.content_frame, getContentFragment());
		transaction.replace(R.id.drawer_frame, getDrawerFragment());

		transaction.commit();
		initDrawerOptions();

		// getContentFragment is called again here and on each drawer close, so the title comes
		// from whatever it returns at that moment.
		handleTitleIfProvided(getContentFragment());

	}

	protected void initDrawerOptions() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, R.drawable.ic_drawer,R.string.drawer_open, R.string.drawer_close) {
			
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				handleTitleIfProvided(getContentFragment());
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				handleTitleIfProvided(getDrawerFragment());
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Home closes a right-hand drawer if one is open and otherwise acts as back; returning
		// true keeps the superclass from also handling it.
		case android.R.id.home:

			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.closeDrawers();
			} else {
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fragments that do not provide a name only log a warning, leaving the current title
	 * unchanged.
	 */
	private void handleTitleIfProvided(Fragment fragment) {
		if (fragment instanceof IVippieFragment) {
			IVippieFragment providerFragment = (IVippieFragment) fragment;
			setActionBarTitle(providerFragment.getName(this));
		} else {
			Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
		}
		
	}

	public abstract Fragment getContentFragment();
	public abstract Fragment getDrawerFragment();

}
