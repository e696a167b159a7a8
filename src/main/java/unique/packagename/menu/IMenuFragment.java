package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Menu entries either supply a fragment to show or act through performAction when getFragment
 * returns null.
 */
public interface IMenuFragment {
	/** @return if a fragmentActivity/fragment is getting launch an Activity should return null. */
	public Fragment getFragment();  
	/** called to perform the action associated with this menu item */
	public void performAction(FragmentActivity act);
	/** @return the id to the icon resource associated with this graphical menu entry. */
    public int getIconId();
    /** @return the title associated with this graphical menu entry. */
    public String getTitle(Resources resources);
}
