/*
 * Shows a filterable contact list fed by two cursor loaders. Loader 1 supplies the main rows for
 * the current filter (all, buddy or favorite) and search text, and loader 10 supplies a buddy map
 * cursor that the adapter keeps separately. The shared state is the query object mQueryParams:
 * arguments and saved state seed it in onCreate, and the filter buttons and search view change it,
 * with each filter change restarting loader 1. For a buddy search, onLoadFinished merges the
 * loaded rows with a phone-number lookup into a sorted in-memory cursor. Item clicks either open
 * contact details or, depending on the pick mode, return an id, lookup key or phone number to the
 * calling activity.
 */
package unique.packagename.contacts.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Subclasses supply the layout and the query object. The layout must contain the empty_list view,
 * the three filter buttons and bottom_bar, because onCreateView looks them up by these ids and
 * uses them without null checks.
 */
public abstract class ContactsCursorFragmentAbstract extends VippieListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, IFilterFragment {

	/**
	 * Bundle key for the checked list position. It is written only when the search text is
	 * non-empty, so otherwise the position restores as 0.
	 */
	protected static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.example.android.contactslist.ui.SELECTED_ITEM";
	/**
	 * P_MODE and P_FILTER_TYPE hold enum ordinals, not names. onCreate indexes values() with them,
	 * so an int outside an enum's range throws ArrayIndexOutOfBoundsException.
	 */
	protected static final String P_MODE = "mode";
	protected static final String P_IS_TYPE_CHANGE_ALLOWED = "isTypeChangeAllowed";
	/**
	 * Extra key under which handlePhoneNumber returns the chosen SipUri in the result intent.
	 */
	public static final String KEY_URI = "uri";
	private static final int REQUEST_CODE_ADD_CONTACT = 0;
	private static final String TAG = "ContactsCursorFragmentA";

	protected static final String P_FILTER_TYPE = "type";

	public ContactsBaseCursorAdapter mAdapter;
	private ImageButton mBuddy;
	private ImageButton mFavorite;
	private ImageButton mAll;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;

	/**
	 * Created by the subclass in onCreate. It holds the filter type, group and search text that
	 * every load of loader 1 reads.
	 */
	public ContactsSearchQuery mQueryParams;

	protected int mPreviouslySelectedSearchItem = 0;
	// Set while a sync started from onResume runs, so a second resume does not start another.
	private static final AtomicBoolean sContactSyncRunning = new AtomicBoolean();
	/**
	 * Stays false when the fragment has no arguments, which hides the bottom filter bar. With
	 * arguments present and the flag omitted, it becomes true.
	 */
	protected boolean mIsTypeChangeAllowed;
	protected TextView emptyView;
	protected ContactPickMode mPickMode = ContactPickMode.NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getContactsQuery must not return null, because the argument and state handling below
		// uses the result at once.
		mQueryParams = getContactsQuery();
		if (getArguments() != null) {
			mQueryParams
					.setType(ContactsFilter.values()[getArguments().getInt(
							P_FILTER_TYPE, ContactsFilter.ALL.ordinal())]);
			mPickMode = ContactPickMode.values()[getArguments().getInt(
					P_MODE, ContactPickMode.NORMAL.ordinal())];
			mIsTypeChangeAllowed = getArguments().getBoolean(
					P_IS_TYPE_CHANGE_ALLOWED, true);
		}

		setHasOptionsMenu(true);

		// Only the search text and checked position come back from saved state. The filter type is
		// not saved and is taken from the arguments again.
		if (savedInstanceState != null) {
			// If we're restoring, restore the search term
			mQueryParams.setTextQuery(savedInstanceState.getString("query"));
			mPreviouslySelectedSearchItem = savedInstanceState.getInt(
					STATE_PREVIOUSLY_SELECTED_KEY, 0);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// emptyView was found in onCreateView, which runs before this method, so it is already set
		// here.
		getListView().setEmptyView(emptyView);
		// The two true flags pause image loading both while scrolling and while flinging.
		getListView().setOnScrollListener(
				new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
		// Only this pick mode lets several rows be checked at once. Every other mode keeps the
		// list's default choice mode.
		if (ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.equals(mPickMode)) {
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		}
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
		// The first page load always runs here. Only onCreateView restarts loader 10.
		// Initialise loader
		changePage(mQueryParams.getType());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(getLayoutId(), container, false);
		emptyView = ((TextView) v.findViewById(R.id.empty_list));
		mBuddy = (ImageButton) v.findViewById(R.id.contacts_filter_vippie);
		mAll = (ImageButton) v.findViewById(R.id.contacts_filter_all);
		mFavorite = (ImageButton) v.findViewById(R.id.contacts_filter_favorites);

		// Without the bar the user has no way to call changePage, so the type from the arguments
		// stays fixed.
		if (!mIsTypeChangeAllowed) {
			v.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}
		setBottomOnClickListeners();
		// A new observer is created on every view creation. It is registered only when contacts
		// permission is granted, and with notifyForDescendants true, so a change under any contact
		// URI triggers it.
		contactsContentObserver = getContactChangeObserver();
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			getLoaderManager().restartLoader(10, null, this);
		return v;
	}

	private void setBottomOnClickListeners() {
		mBuddy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(ContactsFilter.BUDDY);
			}
		});
		mAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(ContactsFilter.ALL);
			}
		});
		mFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(ContactsFilter.FAVORITE);
			}
		});
	}

	/**
	 * Requires onCreateView to have run, since the three buttons are used directly. BUDDY keeps
	 * the current group, while ALL and FAVORITE clear it. restartLoader, unlike initLoader, drops
	 * the previous result and runs the query again with the new type.
	 */
	protected void changePage(ContactsFilter type) {
		mQueryParams.setType(type);
		switch (type) {
		case ALL:
			mQueryParams.changeGroupTo(null);
			mBuddy.setSelected(false);
			mFavorite.setSelected(false);
			mAll.setSelected(true);
			break;
		case BUDDY:
			mBuddy.setSelected(true);
			mFavorite.setSelected(false);
			mAll.setSelected(false);
			break;
		case FAVORITE:
			mQueryParams.changeGroupTo(null);
			mBuddy.setSelected(false);
			mFavorite.setSelected(true);
			mAll.setSelected(false);
			break;
		default:
			break;
		}
		// Without READ_CONTACTS nothing is loaded, and the list keeps whatever cursor it already
		// had.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
			getLoaderManager().restartLoader(1, null, this);
	}

	/**
	 * Save the currently selected search position.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
			// Saves the current search string
			outState.putString("query", mQueryParams.getTextQuery());

			// getListView is reached only while the fragment is attached.
			if (isAdded()) {
				int indexCheckedItem = getListView().getCheckedItemPosition();
				outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, indexCheckedItem);
			}
		}
	}

    /**
     * Loader 1 is the main list and loader 10 is the buddy map. Any other id is logged and yields
     * no loader. Loader 10 also yields nothing without contacts permission.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Load the Contacts data in a worker thread

        if (loaderId == 1) {
            return mQueryParams.getCursorLoader(getActivity());
        } else if(loaderId == 10) {
        	if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
				return mQueryParams.getBuddyMapCursorLoader(getActivity());
			else
				return null;
        } else {
            Log.e(TAG, "onCreateLoader - incorrect ID provided (" + loaderId + ")");
            return null;
        }
    }

    /**
     * Holds one row while the merged search result is built, so the rows can be sorted before they
     * are copied into a MatrixCursor.
     */
    class ContactHolder implements Comparable<ContactHolder>{
        public String iD = "";
        public String DisplayName = "";
        public String PhotoThumbnailUri = "";
        public String SortKey = "";
        public String ContactPresense = "";
        public String ContactStatus = "";
        public String LookupKey = "";

        ContactHolder(String iD, String DisplayName, String PhotoThumbnailUri, String SortKey, String ContactPresense, String ContactStatus, String LookupKey) {
            this.iD = iD;
            this.DisplayName = DisplayName;
            this.PhotoThumbnailUri = PhotoThumbnailUri;
            this.SortKey = SortKey;
            this.ContactPresense = ContactPresense;
            this.ContactStatus = ContactStatus;
            this.LookupKey = LookupKey;
        }

        @Override
        public int compareTo(@NonNull ContactHolder other) {
            // Plain String.compareTo is case-sensitive. For example, "alice" sorts after "Zed"
            // because lowercase letters have higher code points.
            return DisplayName.compareTo(other.DisplayName);
        }
    }

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<ContactHolder> contactslist = new ArrayList<>();
        // Only loader 1 with non-empty text and the BUDDY filter takes the merge path. Every other
        // loader 1 result goes to the adapter unchanged.
        if(loader.getId() == 1) {
            if (!TextUtils.isEmpty(mQueryParams.getTextQuery()) && mQueryParams.getType() == ContactsFilter.BUDDY) {
                String searchQuery = mQueryParams.getTextQuery();

                //Usuniecie spacji z kwerendy
                Pattern p = Pattern.compile("([0-9+-]*\\)*\\(*\\s*)+");
                Matcher m = p.matcher(searchQuery);

                if (m.matches()) {
                    searchQuery = searchQuery.replace(" ", "");
                }
                // Zapytanie w poszukiwaniu kontaktow z numerami telefonów spełniajaca kryteria
                Cursor contacts_id = getActivity().getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(searchQuery)),
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                //Tablica do zawierania kontaktow i statusow pasujacych do zapytania
                MatrixCursor CurWithContactsAndState = new MatrixCursor((
                        new String[]{ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                                ContactsContract.Contacts.SORT_KEY_PRIMARY,
                                ContactsContract.Contacts.CONTACT_PRESENCE,
                                ContactsContract.Contacts.CONTACT_STATUS,
                                ContactsContract.Contacts.LOOKUP_KEY}
                ));
                //Dwa while przechodzace po obu kursorach nie mogacych mimo sortowania za jednym razem porownac _ID literalnie
                Boolean phoneMatchesLeft = true;

                // The merge runs only when both cursors have rows. Otherwise the else branch
                // filters by name alone.
                if (data.moveToFirst() && contacts_id != null && contacts_id.moveToFirst()) {
                    // moveToFirst served as an emptiness test, so the cursor is reset to -1 and
                    // the first moveToNext then reads row 0.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        // contacts_id only moves forward, so this walk relies on data also
                        // arriving in ascending id order. Trace with phone ids [3,7] and data ids
                        // [2,3,5,8]: 2 is below 3, so it goes to the name check. 3 is equal, so it
                        // is added whatever its name. For 5, the walk advances to 7, which is
                        // above 5, so 5 goes to the name check. For 8, no phone id is left, so
                        // phoneMatchesLeft turns false and 8 goes to the name check below.
                        while (true) {
                            if (phoneMatchesLeft) {
                                if ((contacts_id.getInt(0) - data.getInt(0)) < 0) {
                                    if (contacts_id.moveToNext()) {
                                        continue;
                                    } else {
                                        phoneMatchesLeft = false;
                                    }
                                } else {
                                    if ((contacts_id.getInt(0) - data.getInt(0)) > 0) {
                                        if (data.getString(1).toLowerCase().contains(mQueryParams.getTextQuery().toLowerCase())) {
                                            contactslist.add(
                                                    new ContactHolder(
                                                            data.getString(0),
                                                            data.getString(1),
                                                            data.getString(2),
                                                            data.getString(1).substring(0,1),
                                                            data.getString(4),
                                                            data.getString(5),
                                                            data.getString(6)
                                                    )
                                            );
                                        }
                                        break;
                                    } else //jesli _ID sa takie same, to znacza, że kontakt z wynikow jest poszukiwany
                                    {
                                        contactslist.add(
                                                new ContactHolder(
                                                        data.getString(0),
                                                        data.getString(1),
                                                        data.getString(2),
                                                        data.getString(1).substring(0,1),
                                                        data.getString(4),
                                                        data.getString(5),
                                                        data.getString(6)
                                                )
                                        );
                                        break;
                                    }
                                }
                            }

                            // Reached only when contacts_id ran out while passing the current row,
                            // or on later rows once phoneMatchesLeft is false.
                            if (data.getString(1).toLowerCase().contains(mQueryParams.getTextQuery().toLowerCase())) {
                                contactslist.add(
                                        new ContactHolder(
                                                data.getString(0),
                                                data.getString(1),
                                                data.getString(2),
                                                data.getString(1).substring(0,1),
                                                data.getString(4),
                                                data.getString(5),
                                                data.getString(6)
                                        )
                                );
                            }
                            break;
                        }
                    }
                } else {
                    if (data.moveToFirst()) {
                        data.moveToPosition(-1);
                        while (data.moveToNext()) {
                            if (data.getString(1).toLowerCase().contains(mQueryParams.getTextQuery().toLowerCase())) {
                                contactslist.add(
                                        new ContactHolder(
                                                data.getString(0),
                                                data.getString(1),
                                                data.getString(2),
                                                data.getString(1).substring(0,1),
                                                data.getString(4),
                                                data.getString(5),
                                                data.getString(6)
                                        )
                                );
                            }
                        }
                    }
                }
                // Only the cursor opened here is closed. data belongs to the loader and stays
                // open.
                if (contacts_id != null) contacts_id.close();

                // Sorting by display name replaces the id order that the merge produced.
                Collections.sort(contactslist);
                for (ContactHolder ch : contactslist) {
                    CurWithContactsAndState.addRow(
                            new String[]{
                                    ch.iD,
                                    ch.DisplayName,
                                    ch.PhotoThumbnailUri,
                                    ch.SortKey,
                                    ch.ContactPresense,
                                    ch.ContactStatus,
                                    ch.LookupKey
                            }
                    );
                }

                // From here the adapter shows the merged copy, not the loader's cursor.
                mAdapter.changeCursor(CurWithContactsAndState);
            } else {
                mAdapter.changeCursor(data);
            }

        } else if(loader.getId() == 10) {
            // The buddy map goes to a separate adapter slot, so it never replaces the main list
            // cursor.
            mAdapter.swapBuddyMapCursor(data);
        }
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the main cursor is cleared on reset. The buddy map cursor is left with the adapter.
		if (loader.getId() == 1) {
			mAdapter.changeCursor(null);
		}
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.contacts_title);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Place an action bar item for searching.
		inflater.inflate(R.menu.search_contact, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// The add item is made visible only in NORMAL mode. Other modes keep the menu resource's
		// default.
		if(mPickMode.equals(ContactPickMode.NORMAL)) {
			menu.findItem(R.id.action_add).setVisible(true);
		}

		customizeSearchView(searchView);
		searchView.setQueryHint(getString(R.string.contacts_search_hint));
		searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Set listeners for SearchView
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Do nothing
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Called when the action bar search text has changed.
				filter(newText);
				return true;
			}
		});

		// If there's a previously active search made, restore it
		if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
			MenuItemCompat.expandActionView(searchItem);
		}

		// Hide irrelevant menus if search view expanded
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				setOptionsItemVisibility(menu, false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				setOptionsItemVisibility(menu, true);
				getActivity().invalidateOptionsMenu();
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void customizeSearchView(SearchView searchView) {
		// Restyles the inner text field and the search plate of the support SearchView by their
		// appcompat ids.
		SearchView.SearchAutoComplete autoCompleteTextView = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text));
		autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.search_text_hint));
		autoCompleteTextView.setTextColor(getResources().getColor(R.color.search_text));
		int searchPlateId = android.support.v7.appcompat.R.id.search_plate;
		searchView.findViewById(searchPlateId).setBackgroundResource(R.drawable.textfield_default_holo_dark);
	}

	private void setOptionsItemVisibility(final Menu menu, boolean visible) {
		menu.findItem(R.id.action_add).setVisible(visible);
		menu.findItem(R.id.action_add_search).setVisible(visible);
		menu.findItem(R.id.action_contact_sync).setVisible(visible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			showAddContactActivity();
			break;
		case R.id.action_contact_sync:
			// Unlike onResume, this path does not check sContactSyncRunning, so each tap starts
			// its own sync thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.e("TESTY", "weszlo w startFirstTimeContact w thread");
					ContactsSyncAdapter mSyncAdapter = new ContactsSyncAdapter(getContext(), true);
					mSyncAdapter.onPerformSync(Authenticator.getAccount(getContext()), null, null, null, new SyncResult());
				}
			}).start();
			break;
		}

		// Handled items are also passed to super, since this method always returns super's result.
		return super.onOptionsItemSelected(item);
	}

	private void showAddContactActivity() {
		// The handler is kept so that onActivityResult can forward request code 11 to it.
		mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Column 0 is the contact id and column 6 is the lookup key, in both the loader cursor and
		// the merged MatrixCursor.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);

		switch (mPickMode) {
		case PICK_PHONE_NUMBER:
		case PICK_PHONE_NUMBER_FOR_TELL:
		case PICK_PHONE_NUMBER_FOR_TELL_SMS:
			long contactId = cursor.getLong(0);
			handleContactPick(contactId);
			break;
		// Clicking in share mode does nothing.
		case PICK_PHONE_NUMBER_FOR_SHARE:
			break;
		case PICK_CONTACT_ID:
			long cId = cursor.getLong(0);
			String lookup = cursor.getString(6);
			// A host activity that implements the callback receives the choice and stays open. Any
			// other host gets a result intent and is finished.
			if (getActivity() instanceof IContactNumberChoose) {
				((IContactNumberChoose) getActivity()).onContactChosen(cId, lookup);
			} else {
				Intent intentData = new Intent();
				intentData.putExtra("contact_id", cId);
				intentData.putExtra("contact_lookup_key", lookup);
				getActivity().setResult(Activity.RESULT_OK, intentData);
				getActivity().finish();
			}
			break;
		case PICK_CONTACT:
			handlePickContact(cursor);
			break;
		// NORMAL and any other mode without a case open the details screen.
		default:
			long currentContactId = cursor.getLong(0);
			String currentLookup = cursor.getString(6);
			contactDetails(currentContactId, currentLookup);
			break;
		}
	}

	private void handlePickContact(Cursor cursor) {
		Intent intent = new Intent();

		long currentContactId = cursor.getLong(0);
		String currentLookup = cursor.getString(6);
		intent.putExtra("contact_id", currentContactId);
		intent.putExtra("contact_lookup_key", currentLookup);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void contactDetails(long contactId, String lookupKey) {
		Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contactId);
		intent.putExtra("EXTRA_LOOKUP_KEY", lookupKey);
		startActivity(intent);
	}

	/**
	 * Several numbers open a chooser, exactly one is used directly, and none shows a toast.
	 */
	private void handleContactPick(long contactId) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		if (contact.getPhones().size() > 1) {
			selectAndHandlePhoneNumber(getActivity(), contact);
		} else if (contact.getPhones().size() == 1) {
			SipUri uri = contact.getPhones().iterator().next();
			handlePhoneNumber(uri, contact);
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.on_empty_phone_chosen),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The labels follow the order of getPhones, but a click is resolved by index in getPhoneList.
	 * Both must list the numbers in the same order, or the wrong number is chosen.
	 */
	private void selectAndHandlePhoneNumber(Context context, final Contact contact) {
		List<String> listItems = new ArrayList<String>();
		for (Phone entry : contact.getPhones()) {
			listItems.add(entry.getTypeLabel(context) + " " + entry.getNumber());
		}
		VippieApplication.showContactNumbersDialog(context, contact.getDisplayName(), listItems.toArray(new String[listItems.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SipUri uri = contact.getPhoneList().get(which);
						handlePhoneNumber(uri, contact);
						dialog.dismiss();
					}
				});
	}

	protected void handlePhoneNumber(SipUri uri, Contact contact) {
		if (getActivity() instanceof IPhoneNumberChoose) {
			((IPhoneNumberChoose) getActivity()).onPhoneChosen(uri, false, contact);
		} else {
			Intent intentData = new Intent();
			intentData.putExtra(KEY_URI, uri);
			getActivity().setResult(Activity.RESULT_OK, intentData);
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored. Any OK result with a code other than 11 is
		// passed on as the host's result and finishes it, while 11 goes to the add-contact handler
		// if that flow was started.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			default:
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
				break;
			case 11:
				if (mPhoneBookActionsHandler != null) {
					mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
				}
				break;
			}

		}

	}

	/**
	 * Host activities implement these interfaces to receive a choice without being finished.
	 */
	public interface IPhoneNumberChoose {
		void onPhoneChosen(SipUri sipUri, boolean isVippie, Contact contact);
	}

	public interface IContactNumberChoose {
		void onContactChosen(long contactId, String lookupKey);
	}

	protected abstract int getLayoutId();

	protected abstract ContactsSearchQuery getContactsQuery();

	/**
	 * onChange redraws rows from the current cursor and does not run the loader query again. The
	 * Handler is built on the thread that calls getContactChangeObserver, so onChange is delivered
	 * there.
	 */
	class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The sync receiver never outlives the visible fragment.
		unregisterContactSyncReceiver();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy while getActivity still returns the host.
		getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
		super.onDestroy();
	}

	/**
	 * Protected so subclasses can supply their own observer for onCreateView to register.
	 */
	protected ContentObserver getContactChangeObserver() {
		return new ContactsContentObserver(new Handler());
	}

	@Override
	public void onResume() {
		super.onResume();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The flag is cleared only after the sync call returns. That sync runs on a new thread.
		if(preferences.getBoolean("contactChange", false) && sContactSyncRunning.compareAndSet(false, true)) {
			final Context appContext = getActivity().getApplicationContext();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ContactsSyncAdapter mSyncAdapter = new ContactsSyncAdapter(appContext, true);
					mSyncAdapter.onPerformSync(Authenticator.getAccount(appContext), null, null, null, new SyncResult());
					preferences.edit()
							.putBoolean("contactChange", false)
							.apply();
					sContactSyncRunning.set(false);
				}
			}).start();
		}
	}

	class ContactSyncStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "ok" and "fail" show a toast and unregister the receiver. Other values leave it
			// registered.
			String status = intent.getStringExtra("com.dalromex.whizxpress.CONTACTS_SYNC");
			switch (status) {
			case "ok":
				Toast.makeText(getContext(), R.string.contact_action_sync_done, Toast.LENGTH_LONG).show();
				unregisterContactSyncReceiver();
				break;
			case "fail":
				Toast.makeText(getContext(), R.string.contact_action_sync_failed, Toast.LENGTH_LONG).show();
				unregisterContactSyncReceiver();
				break;
			}

		}
	}

	/**
	 * Set in onCreateView and read again in onDestroy.
	 */
	private ContentObserver contactsContentObserver;
	private ContactSyncStateReceiver contactsSyncBroadcastReceiver;

	/**
	 * The null check and the reset to null make repeated calls harmless. onStop and the receiver
	 * both call this method.
	 */
	private void unregisterContactSyncReceiver() {
		if (contactsSyncBroadcastReceiver != null) {
			getActivity().unregisterReceiver(contactsSyncBroadcastReceiver);
			contactsSyncBroadcastReceiver = null;
		}
	}
}
