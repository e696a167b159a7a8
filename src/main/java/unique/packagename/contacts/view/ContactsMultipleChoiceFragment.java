/*
 * Presents contacts as a checkable list from which several can be chosen and returned together.
 * onCreate copies ids to exclude from the host activity's intent into the query before building
 * the adapter. Row clicks record each row's checked state in a set of ids, which onLoadFinished
 * uses to re-check rows after each reload. Tapping the invite container fetches every selected
 * contact and hands the list to the activity, through OnMultipleChoiceListener or as an OK result
 * that finishes it.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * contact listing for multiple selection
 */
public class ContactsMultipleChoiceFragment extends ContactsCursorFragmentAbstract {
	private static final String TAG = "ContactsMultipleC";
	public static final String KEY_MULTIPLE_CONTACTS_EXTRA = "key_multiple_contacts_picked";
	public static final String INTENT_EXTRA_CONTACTS = "contacts";
	private Set<Long> mCheckedItems = new HashSet<>();

	/**
	 * Unlike the list fragment, no type-change flag is stored in the arguments.
	 */
	public static ContactsMultipleChoiceFragment newInstance(final ContactsFilter type, final ContactPickMode mode) {
		final ContactsMultipleChoiceFragment frag = new ContactsMultipleChoiceFragment();
		Bundle args = new Bundle();
		args.putInt("type", type.ordinal());
		args.putInt("mode", mode.ordinal());
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			if (intent.hasExtra(INTENT_EXTRA_CONTACTS)) {
				// Ids passed as strings under "contacts" are dropped from results, because the
				// query turns them into a NOT IN clause.
				mQueryParams.setExcludedContactIds(intent.getStringArrayExtra(INTENT_EXTRA_CONTACTS));
			}
		}
		mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode, R.layout.contacts_multiple_choice_row);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);

		v.findViewById(R.id.bottom_bar).setVisibility(View.GONE);

		v.findViewById(R.id.contacts_invite_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes one DAO fetch per selected id; with nothing selected an empty list is
				// still delivered.
				final ArrayList<Contact> arrayList = new ArrayList<>(mCheckedItems.size());
				for (long contactId : mCheckedItems) {
					arrayList.add(ContactsDAOProvider.getProvider().fetchByContactId(contactId));
				}
				// A listening activity receives the list and stays open; otherwise the list goes
				// back under KEY_MULTIPLE_CONTACTS_EXTRA with RESULT_OK and the activity finishes.
				if (getActivity() instanceof OnMultipleChoiceListener) {
					((OnMultipleChoiceListener) getActivity()).onContactsChosen(arrayList);
				} else {
					Intent i = new Intent();
					i.putParcelableArrayListExtra(KEY_MULTIPLE_CONTACTS_EXTRA, arrayList);
					getActivity().setResult(Activity.RESULT_OK, i);
					getActivity().finish();
				}
			}
		});

		setActionBarTitle(R.string.contacts_invite_title);

		return v;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_multiple_choice_fragment;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		super.onLoadFinished(loader, cur);
		// Rows can shift when the cursor changes, so each position whose id was selected is
		// checked again.
		if (!mCheckedItems.isEmpty()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mCheckedItems.contains(mAdapter.getItemId(i))) {
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the row's checked state as the list view left it, so the set follows the view;
		// rows that are not Checkable leave the set unchanged.
		if (view instanceof Checkable) {
			final boolean isChecked = ((Checkable) view).isChecked();
			if (isChecked) {
				mCheckedItems.add(id);
			} else {
				mCheckedItems.remove(id);
			}
		}
	}

	@Override
	public void filter(String text) {
		if (isAdded()) { // checking if fragment is attached to activity.
			// Same loader restart as the list fragment, but no footer is updated here.
			text = TextUtils.isEmpty(text) ? null : text;
			mQueryParams.setTextQuery(text);
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	public interface OnMultipleChoiceListener {
		void onContactsChosen(ArrayList<Contact> selectedContacts);
	}
}
