/*
 * A pager page for the create tab that only reports the create-tab string as its name.
 */
package unique.packagename.contacts.add;

import android.content.Context;

import unique.packagename.R;
import unique.packagename.VippieFragment;

public class CreateContactFragment extends VippieFragment {

	@Override
	public String getName(Context context) {
		return getString(R.string.add_contact_create_tab);
	}
}
