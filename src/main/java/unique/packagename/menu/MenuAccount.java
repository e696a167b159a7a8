/*
 * Menu entry that opens AccountFragmentActivity when selected and takes its title and icon from
 * the more_account resources. It returns no fragment, so the screen is reached only through
 * performAction.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.recharge.AccountFragmentActivity;

public class MenuAccount implements IMenuFragment {
	/** {@inheritDoc} */  @Override public Fragment getFragment()                      { return null;                  }
	/** {@inheritDoc} */  @Override public void performAction(FragmentActivity act)    { 
		// An explicit intent built with the selecting activity as context; no result comes back to
		// the menu.
		act.startActivity(new Intent(act, AccountFragmentActivity.class)); 
	}
	/** {@inheritDoc} */  @Override public int getIconId()                             { return R.drawable.more_account;  }
	/** {@inheritDoc} */  @Override public String getTitle(Resources resources) 	     { return resources.getString(R.string.more_account);  }
}
