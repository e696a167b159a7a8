/*
 * Menu entry that opens TellFriendActivity, titled from more_tell_friends and drawn with the
 * more_tell_friend icon. It supplies no fragment, so the screen is reached only through
 * performAction.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.tellfriend.TellFriendActivity;

public class MenuTellFriends implements IMenuFragment {
	/** {@inheritDoc} */  @Override public Fragment getFragment()                      { return null;                  }
	/** {@inheritDoc} */  @Override public void performAction(FragmentActivity act)    { 
		// Plain startActivity with the selecting activity as context; no result is returned to the
		// menu.
		act.startActivity(new Intent(act, TellFriendActivity.class)); 
	}
	/** {@inheritDoc} */  @Override public int getIconId()                             { return R.drawable.more_tell_friend;	 }
	/** {@inheritDoc} */  @Override public String getTitle(Resources resources) 	     { return resources.getString(R.string.more_tell_friends);  }
}
