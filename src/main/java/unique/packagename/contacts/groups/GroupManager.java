/*
 * Returns a fresh GroupsDaoImpl as IGroupsDao on each getDao call.
 */
package unique.packagename.contacts.groups;

public class GroupManager {
	
	public static IGroupsDao getDao() {
		return new GroupsDaoImpl();
	}
}
