/*
 * Listener for a user search: start, end, error, view updates, single found users, and lists of
 * results grouped by email, id, number or the whole query.
 */
package unique.packagename.features.search;

import java.util.ArrayList;

public interface IUserSearch {
	public void onFoundUserAdd(FoundUser fu);
	public void onStart();
	public void onError();
	public void onEnd();
	public void onEmail(ArrayList<FoundUser> emailSearchResults);
	public void onUpdateView();
	public void onAllQueryUsersFound(ArrayList<FoundUser> emailSearchResults);
	public void onVippieId(ArrayList<FoundUser> validIdSearchResults);
	public void onNumber(ArrayList<FoundUser> numberSearchResults);

}
