/*
 * Debug menu entry with a fixed "debug" title and the bug icon. Selecting it calls
 * SipService.register(), and it supplies no fragment.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.service.SipService;

public class MenuDebug implements IMenuFragment {
	/** {@inheritDoc} */  @Override public Fragment getFragment()                      { return null;       }
	/** {@inheritDoc} */  @Override public void performAction(FragmentActivity act)    { 
		// A static call that uses nothing from the passed activity.
		SipService.register();
	}
	/** {@inheritDoc} */  @Override public int getIconId()                             { return R.drawable.ic_bug;	 }
	/** {@inheritDoc} */  @Override public String getTitle(Resources resources) 	     { return "debug";    }
}
