/*
 * Builds the launch intents for the contacts screen and, on start, chooses which contacts fragment
 * it shows. The factories store a ContactsFilter ordinal under "type" and a ContactPickMode
 * ordinal under "mode". getFragment decodes both and returns a multiple-choice fragment for
 * PICK_MULTIPLE_VIPPIE_NUMBER and a list fragment for every other mode. onCreate only adjusts how
 * the soft keyboard behaves.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;

public class ContactsFragmentActivity extends InnerActivity {
	protected static final String P_MODE = "mode";
	protected static final String P_FILTER_TYPE = "type";
	public static final String EXTRA_FOR_RESULT_LOOKUP_KEY = "contact_lookup_key";
	public static final String EXTRA_FOR_RESULT_CONTACT_ID = "contact_id";

	/**
	 * Same intent as newInstance with PICK_MULTIPLE_VIPPIE_NUMBER, so getFragment opens the
	 * multiple-choice fragment.
	 */
	public static Intent newMutliChooserContacts(Context context, ContactsFilter t) {
		Intent i = new Intent(context, ContactsFragmentActivity.class);
		i.putExtra(P_FILTER_TYPE, t.ordinal());
		i.putExtra(P_MODE, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
		return i;
	}

	public static Intent newInstance(Context context, ContactPickMode m, ContactsFilter t) {
		Intent i = new Intent(context, ContactsFragmentActivity.class);
		i.putExtra(P_FILTER_TYPE, t.ordinal());
		i.putExtra(P_MODE, m.ordinal());
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window resizes when the keyboard opens, and the keyboard is kept hidden when the
		// screen is entered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public Fragment getFragment() {
		if (getIntent() != null) {
			// Missing extras default to the ALL filter and the NORMAL mode. Stored values are
			// ordinals, so they must match the current order of both enums.
			ContactsFilter type = ContactsFilter.values()[getIntent().getIntExtra(P_FILTER_TYPE, ContactsFilter.ALL.ordinal())];
			ContactPickMode mode = ContactPickMode.values()[getIntent().getIntExtra(P_MODE, ContactPickMode.NORMAL.ordinal())];
			switch (mode) {

			case PICK_MULTIPLE_VIPPIE_NUMBER:
				return ContactsMultipleChoiceFragment.newInstance(type, mode);

			default:
				// Every mode other than multiple choice, including NORMAL, uses the list fragment
				// with false as its last argument. The null-intent branch passes true instead.
				return ContactsListFragment.newInstance(type, mode, false);

			}
		} else {
			// fallback to default contact list
			return ContactsListFragment.newInstance(ContactsFilter.ALL, ContactPickMode.NORMAL, true);
		}

	}
}
