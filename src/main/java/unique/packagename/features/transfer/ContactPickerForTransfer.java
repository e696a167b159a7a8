/*
 * Shows the BUDDY-filtered contact list and, when one is chosen, returns RESULT_OK with its id
 * under "contactId" and closes. The key passed with the choice is dropped, and a caller must start
 * this screen for a result to receive the id.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;

public class ContactPickerForTransfer extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose {

	@Override
	public Fragment getFragment() {
		return ContactsListFragment.newInstance(ContactsFilter.BUDDY,ContactPickMode.PICK_CONTACT_ID, false);
	}

	@Override
	public void onContactChosen(long contactID, String key) {
		Intent data = new Intent();
		data.putExtra("contactId", contactID);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

}
