/*
 * Menu entry that opens SettingsActivity, using the more_settings string and icon. It returns no
 * fragment, so selecting it works only through performAction.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.settings.SettingsActivity;

public class MenuSettings implements IMenuFragment {
	/** {@inheritDoc} */  @Override public Fragment getFragment()                      { return null;                  }
	/** {@inheritDoc} */  @Override public void performAction(FragmentActivity act)    { 
		// Uses startActivity, not startActivityForResult, so the caller gets nothing back when
		// settings closes.
		act.startActivity(new Intent(act, SettingsActivity.class)); 
	}
	/** {@inheritDoc} */  @Override public int getIconId()                             { return R.drawable.more_settings;	 }
	/** {@inheritDoc} */  @Override public String getTitle(Resources resources) 	     { return resources.getString(R.string.more_settings);  }
}
