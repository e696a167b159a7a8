/*
 * Base activity that shows one fragment inside the content_frame of a base layout. onCreate sets
 * the layout first and only then installs the fragment from the abstract getFragment, so the frame
 * exists before the transaction is committed. switchContent replaces the current fragment, while
 * addToBackStack also records the step so that Back restores the previous fragment. Fragments that
 * implement IVippieFragment also set the action bar title.
 */
package unique.packagename;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalvatra.util.Log;

public abstract class InnerActivity extends VippieActionBarActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setupContentView();
		
		switchContent(getFragment());
	}
	
	protected void setupContentView()
	{
		// A subclass that overrides this must still provide a view with id content_frame, or the
		// fragment replace has no container to use.
		setContentView(R.layout.base_frame);
	}

	protected void switchContent(Fragment fragment)
	{
		if (fragment != null)
		{
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
			mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			mFragmentTransaction.replace(R.id.content_frame, fragment);
			mFragmentTransaction.commit();
		}
		// This also runs for a null fragment, which then only logs a warning.
		handleTitleIfProvided(fragment);
	}
	
	protected void addToBackStack(Fragment fragment, @Nullable String backStackName, String fragmentName)
	{
		if (fragment != null)
		{
			FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
			mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// backStackName may be null. fragmentName becomes the fragment's tag, which can be
			// used to look it up later.
			mFragmentTransaction.addToBackStack(backStackName);
			mFragmentTransaction.replace(R.id.content_frame, fragment, fragmentName);
			mFragmentTransaction.commit();
		}
		handleTitleIfProvided(fragment);
	}
	
	private void handleTitleIfProvided(Fragment fragment)
	{
		if(fragment instanceof IVippieFragment) 
		{
			setActionBarTitle(((IVippieFragment)fragment).getName(this));
		}
		else
		{
			com.jalvatra.util.Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
		}
	}
	
	@Override
	public String getName()
	{
		return null;
	}
	
	public abstract Fragment getFragment();
}
