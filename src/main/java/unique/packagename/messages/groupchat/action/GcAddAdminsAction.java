/*
 * Sends the same body as member removal (id, display name and login list), but under the addAdmin
 * method.
 */
package unique.packagename.messages.groupchat.action;

import java.util.List;

public class GcAddAdminsAction extends GcDelMembersAction {

	public GcAddAdminsAction(String gcId, String dn, List<String> logins) {
		super(gcId, logins);
	}

	@Override
	public String getMethod() {
		return "addAdmin";
	}

}
