/*
 * Shows the device contacts as a list fragment that works as the main contacts screen in normal
 * mode and as a picker in the other pick modes. The base class supplies mQueryParams, mPickMode,
 * mAdapter and the loader callbacks. onCreate builds the adapter, onCreateView shows either the
 * list or a permission prompt, and filter pushes search text into the query and restarts loader 1.
 * In multiple-pick mode, clicked row ids are kept in a set and re-checked after each load. In
 * phone-number pick mode, typed text that looks like a phone number is offered as a clickable
 * footer row.
 */
package unique.packagename.contacts.view;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.registration.PhoneNumberUtil;

/**
 * contact listing fragment
 */
public class ContactsListFragment extends ContactsCursorFragmentAbstract {

	private ListFragmentFooter mFooterView;
	private FloatingActionButton mAddContactFab;
	/**
	 * Ids of rows toggled on in multiple-pick mode; the set outlives each reload so onLoadFinished
	 * can re-check rows once the cursor changes.
	 */
	private Set<Long> mCheckedItems = new HashSet<>();
	/**
	 * Exactly one of these two layouts is made visible: the list when both contact permissions are
	 * granted, the not-allowed layout otherwise.
	 */
	private RelativeLayout contactsListLayout;
	private RelativeLayout notAllowedContactsLayout;

	/**
	 * Stores filter and mode as enum ordinals, so the arguments stay valid only while the order of
	 * those enum constants is unchanged.
	 */
	public static ContactsListFragment newInstance(final ContactsFilter type,
	                                               final ContactPickMode mode, final boolean isTypeChangeAllowed) {
		final ContactsListFragment frag = new ContactsListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type.ordinal());
		args.putInt("mode", mode.ordinal());
		args.putBoolean("isTypeChangeAllowed", isTypeChangeAllowed);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Normal mode with type change allowed; for example, newInstance(FAVORITE) builds the same
	 * arguments as newInstance(FAVORITE, NORMAL, true).
	 */
	public static ContactsListFragment newInstance(final ContactsFilter type) {
		return newInstance(type, ContactPickMode.NORMAL, true);
	}

	public static ContactsListFragment newInstance(final ContactPickMode mode) {
		return newInstance(ContactsFilter.ALL, mode, true);
	}

	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses mQueryParams and mPickMode as they stand after super.onCreate, with the plain list
		// row layout instead of the multiple-choice row.
		mAdapter = new ContactsCursorAdapter(getActivity(), mQueryParams, mPickMode, R.layout.contacts_list_row);
	}

	@Override
	public void onResume() {
		Log.e("TESTY", "onResume w contactlist");
		super.onResume();
	}

	/**
	 * Keeps at most one footer. Null text, text under 3 characters, or text that PhoneNumberUtil
	 * does not accept removes the footer. Other text updates the existing footer or adds a new
	 * one. For example "12" removes it, while a number PhoneNumberUtil accepts adds the footer or
	 * updates its text.
	 */
	private void handleFooterForPhoneNumbers(String text) {
		if (text == null || text.length() < 3 || !PhoneNumberUtil.isPhoneNumber(text)) {
			if (mFooterView != null) {
				// Clearing the field lets the next accepted text create a fresh footer instead of
				// updating a detached one.
				getListView().removeFooterView(mFooterView);
				mFooterView = null;
			}
		} else {
			if (mFooterView == null) {
				mFooterView = new ListFragmentFooter(getContext());
				mFooterView.changeText(text);
				mFooterView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The footer text is read at click time, so later changeText updates are
						// used; the URI is marked external before it goes to handlePhoneNumber.
						SipUri uri = new SipUri(mFooterView.getText(), "", mFooterView.getText(), "");
						uri.setExternal(true);
						handlePhoneNumber(uri, null);
					}
				});
				getListView().addFooterView(mFooterView);
			} else {
				mFooterView.changeText(text);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The add button is only shown and wired in normal mode; every pick mode hides it.
		mAddContactFab = (FloatingActionButton) v.findViewById(R.id.contacts_add_fab);

		if (mPickMode == ContactPickMode.NORMAL) {
			mAddContactFab.setVisibility(View.VISIBLE);
			mAddContactFab.setOnClickListener(getAddContactListener());
		} else {
			mAddContactFab.setVisibility(View.GONE);
		}
		setupActivityTitle();

		notAllowedContactsLayout = (RelativeLayout) v.findViewById(R.id.not_allowed_access);
		contactsListLayout = (RelativeLayout) v.findViewById(R.id.contacts_list);

		RelativeLayout allowAccessContactsButton = (RelativeLayout) v.findViewById(R.id.allow_access_contacts_button);

		// When both contact permissions are held, it reads the sync-finished value from the app
		// account's user data. If that value is empty, it writes an empty value, relaunches the
		// app's launch activity with CLEAR_TOP and finishes this activity. Without the permissions
		// it requests both under request code 99.
		allowAccessContactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String[] permissions = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
				if (EasyPermissions.hasPermissions(getActivity(), permissions)) {
					// Permissions granted: restart the app once so contacts get synced
					Account account = Authenticator.getAccount(getActivity());
					AccountManager accountManager = AccountManager.get(getActivity());
					String userData = accountManager.getUserData(account, "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC");
					if (TextUtils.isEmpty(userData)) {
						accountManager.setUserData(Authenticator.getAccount(getActivity()), "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");

						Intent mStartActivity = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mStartActivity);

						getActivity().finish();

					}
				} else {
					EasyPermissions.requestPermissions(
							getActivity(), "We require Contact Permission.",
							99, permissions);
				}


			}
		});

		// Only one layout is switched on here; disablePermissionRequiredDialog can swap them
		// later.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS)
						== PackageManager.PERMISSION_GRANTED) {
			contactsListLayout.setVisibility(View.VISIBLE);
		} else {
			notAllowedContactsLayout.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.contact_list_fragment;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The context menu is attached only in normal mode, so pick modes get no long-press menu
		// on rows.
		if (mPickMode == ContactPickMode.NORMAL) {
			registerForContextMenu(getListView());
		}

	}

	private View.OnClickListener getAddContactListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent startAddContactActivity = new Intent(getActivity(), AddContactActivity.class);
				startActivity(startAddContactActivity);
			}
		};
	}

	private void setupActivityTitle() {
		// Modes not listed here, such as the phone or multiple pick modes, fall through to the
		// plain contacts title.
		switch (mPickMode) {
			case PICK_PHONE_NUMBER_FOR_SHARE:
				setActionBarTitle(R.string.vippie_share);
				break;
			case PICK_PHONE_NUMBER_FOR_TELL:
				setActionBarTitle(R.string.tell_who_invites_you);
				break;
			case PICK_PHONE_NUMBER_FOR_TELL_SMS:
				setActionBarTitle(R.string.more_tell_friends);
				break;
			case NORMAL:
			default:
				setActionBarTitle(R.string.contacts_title);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-pick mode a click toggles the row id in the set and then notifies the host
		// activity if it implements ItemSelectionChangeListener; other modes use the base click
		// handling.
		if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
			if (mCheckedItems.contains(id)) {
				mCheckedItems.remove(id);
			} else {
				mCheckedItems.add(id);
			}
			if (getActivity() instanceof ItemSelectionChangeListener) {
				((ItemSelectionChangeListener) getActivity()).onItemSelectionStateChange();
			}
		} else {
			super.onItemClick(parent, view, position, id);
		}

	}

	/**
	 * Counts the checks held by the list view itself, not the size of mCheckedItems.
	 */
	public int getCheckedCount() {
		return getListView().getCheckedItemCount();
	}

	/**
	 * Makes one DAO lookup per selected id; the result follows the HashSet's iteration order, not
	 * the list order.
	 */
	public List<Contact> getCheckedContacts() {
		List<Contact> result = new ArrayList<>();
		for (long id : mCheckedItems) {
			result.add(ContactsDAOProvider.getProvider().fetchByContactId(id));
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
		super.onLoadFinished(loader, cur);
		// Re-checks rows after a reload, since row positions can change with a new cursor: each
		// adapter position whose id is in the set is marked checked.
		if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER && !mCheckedItems.isEmpty()) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mCheckedItems.contains(mAdapter.getItemId(i))) {
					getListView().setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void filter(String text) {
		if (isAdded()) { // checking if fragment is attached to activity.
			// Empty text becomes null so the query runs without a search; restarting loader 1
			// discards the old cursor and runs the new query.
			mQueryParams.setTextQuery(!TextUtils.isEmpty(text) ? text : null);
			getLoaderManager().restartLoader(1, null, this);
			// The footer is updated on every filter call, after the loader restart, whatever the
			// result count.
			postQueryToFooter(text);
		}
	}

	private void postQueryToFooter(String query) {
		// Only PICK_PHONE_NUMBER mode offers typed numbers as a footer; every other mode ignores
		// the query here.
		switch (mPickMode) {
			case PICK_PHONE_NUMBER:
				handleFooterForPhoneNumbers(query);
				break;
			default:
				break;
		}

	}

	/**
	 * Passing true shows the list and hides the permission prompt, and false does the reverse. The
	 * null checks allow calls before onCreateView has found the layouts.
	 */
	public void disablePermissionRequiredDialog(boolean grant) {
		if (grant) {
			if (contactsListLayout != null) {
				contactsListLayout.setVisibility(View.VISIBLE);
			}
			if (notAllowedContactsLayout != null) {
				notAllowedContactsLayout.setVisibility(View.GONE);
			}
		} else {
			if (contactsListLayout != null) {
				contactsListLayout.setVisibility(View.GONE);
			}
			if (notAllowedContactsLayout != null) {
				notAllowedContactsLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
