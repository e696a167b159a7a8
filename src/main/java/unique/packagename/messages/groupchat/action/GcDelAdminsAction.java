/*
 * Sends the member-removal body of id, display name and logins, but under the delAdmin method.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

public class GcDelAdminsAction extends GcDelMembersAction {

	public GcDelAdminsAction(String gcId, String dn, List<String> logins) {
		super(gcId, logins);
	}
	
	@Override
	public String getMethod() {
		return "delAdmin";
	}

}
