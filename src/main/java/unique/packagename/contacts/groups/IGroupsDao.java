/*
 * Declares the single read operation for contact groups, taking a Context.
 */
package unique.packagename.contacts.groups;

import android.content.Context;

import java.util.List;

public interface IGroupsDao {

	List<Group> getGroups(Context context);

}
