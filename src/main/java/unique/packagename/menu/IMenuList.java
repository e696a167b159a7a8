package unique.packagename.menu;

import java.util.List;

/**
 * The order of the returned list is the order in which items are shown.
 */
public interface IMenuList {
	
	/** @return the list of items to add to the menu bar. */
	public List<IMenuFragment> getMenuList();   
}
