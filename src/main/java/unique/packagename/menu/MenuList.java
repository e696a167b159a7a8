package unique.packagename.menu;

import java.util.ArrayList;
import java.util.List;

 /**
  * Builds a fixed menu once, in constructor order: profile, account, tell friends, settings, help.
  */
 public class MenuList implements IMenuList {
	private List<IMenuFragment> mMenuList;
	
	/**
	 * This list object is used to dynamically build the icon menu, add in **the order** the
	 * items that you wish to see. If you wish to show a fragment then return a valid fragment object inside the method "getFragment".
	 * If you wish to perform and action when the menu item is pressed then implement the "performAction" method with your code. 
	 */
	 public MenuList(){
		List<IMenuFragment> menuList = new ArrayList<>();
		 menuList.add(new MenuMyProfile());
		 menuList.add(new MenuAccount());
		 menuList.add(new MenuTellFriends());
		 menuList.add(new MenuSettings());
         menuList.add(new MenuHelp());
		mMenuList = menuList;
	}
	
	/** {@inheritDoc} */
	@Override   public List<IMenuFragment> getMenuList(){
		// The same mutable list is returned each time, so changes made by callers persist.
		return mMenuList;
	}
}
