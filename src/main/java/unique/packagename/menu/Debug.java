/*
 * Menu entry with a fixed, untranslated "debug" title and the clear icon. It returns no fragment
 * and its action is empty, so selecting it has no effect.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;

public class Debug implements IMenuFragment {
	/** {@inheritDoc} */  @Override public Fragment getFragment()                      { return null;       }
	/** {@inheritDoc} */  @Override public void performAction(FragmentActivity act)    {                    }
	/** {@inheritDoc} */  @Override public int getIconId()                             { return R.drawable.ic_menu_clear; }
	/** {@inheritDoc} */  @Override public String getTitle(Resources resources) 	     { return "debug";    }
}
