/*
 * Builds Android contacts-provider cursor loaders from the current filter type, search text and
 * excluded ids, and keeps a tree of contact groups with a current position in it. getCursorLoader
 * picks one of four loaders by type. The all, favorite and buddy loaders share a WHERE clause from
 * getSelection and an argument list from getSelectionArgs, and their placeholders must stay in the
 * same order. reloadContactGroups loads the groups, links children to parents and picks the
 * default group; changeGroupTo and its variants then move the current group and return its path.
 */
package unique.packagename.contacts.view;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.util.StringUtils;

public class ContactsSearchQuery {
	/**
	 * The index constants below read columns by position, so this order must not change; for
	 * example LOOKUP_KEY 6 is the seventh entry.
	 */
	@SuppressLint("InlinedApi")
	static final String[] PROJECTION = {Contacts._ID, // 0
			Contacts.DISPLAY_NAME, // 1
			Contacts.PHOTO_THUMBNAIL_URI, // 2
			"sort_key", // 3
			Contacts.CONTACT_PRESENCE, // 4
			Contacts.CONTACT_STATUS, // 5
			Contacts.LOOKUP_KEY,//6

	};
	/**
	 * Used only by the phone loader; here index 0 is the contact id and index 5 is the number,
	 * while the phone row id sits at 4.
	 */
	static final String[] PHONE_PROJECTION = new String[]{
			Phone.CONTACT_ID, // 0
			Phone.DISPLAY_NAME, // 1
			Phone.PHOTO_THUMBNAIL_URI, // 2
			"sort_key", //3
			Phone._ID, // 4
			Phone.NUMBER,//5
	};
	public static final int ID = 0;
	public static final int DISPLAY_NAME = 1;
	public static final int PHOTO_THUMBNAIL_DATA = 2;
	public static final int SORT_KEY = 3;
	public static final int PRESENCE = 4;
	public static final int STATUS = 5;
	public static final int LOOKUP_KEY = 6;
	/**
	 * Shares index 5 with STATUS and is correct only against PHONE_PROJECTION.
	 */
	public static final int PHONE_NUMBER = 5;
	@SuppressLint("InlinedApi")
	static final String SORT_ORDER = "sort_key";
	static String[] SELECTION_ARGS = null;
	private static int NO_PARENT = -1;

	/**
	 * Shared by every instance; reloadContactGroups clears its children before reusing it, so
	 * children from an earlier load do not pile up.
	 */
	private final static Group ROOT = new Group(0, NO_PARENT, "Home");

	private String[] mExcludedContactIds;
	// cache properties
	private SparseArray<Group> mGroups;
	/**
	 * Stays the root until assignChildrens meets a group marked default.
	 */
	private Group mDefaultGroup = ROOT;
	private Group mCurrentGroup;
	private List<Group> mCurrentPath;
	// search fields
	private String mSearchQuery;
	private ContactsFilter mType;

	public ContactsSearchQuery(final Activity activity) {
		this(activity, false);
	}

	public ContactsSearchQuery(final Activity activity, final boolean isSelected) {
	}

	/**
	 * Builds a WHERE clause from an optional Phone._ID NOT IN list with one placeholder per
	 * excluded id, then a non-empty display name when text is null or LIKE ? otherwise, then any
	 * extra selection. For two excluded ids and the favorite selection it gives "_id NOT IN (?,?)
	 * AND display_name<>'' AND starred=?".
	 */
	private String getSelection(String text, String selection) {
		StringBuffer sb = new StringBuffer();
		if (mExcludedContactIds != null && mExcludedContactIds.length > 0) {
			String[] placeholders = new String[mExcludedContactIds.length];
			Arrays.fill(placeholders, "?");
			sb.append(Phone._ID + " NOT IN (" + StringUtils.join(",", placeholders) + ")");
		}
		if (sb.length() > 0) {
			sb.append(" AND ");
		}
		if (text == null) {
			sb.append(Phone.DISPLAY_NAME + "<>''");
		} else {
			sb.append(Phone.DISPLAY_NAME + " LIKE ?");
		}
		if (selection != null) {
			sb.append(" AND ".concat(selection));
		}
		return sb.toString();
	}

	/**
	 * Binds values in getSelection's placeholder order: excluded ids, then a %-wrapped
	 * mSearchQuery when text is non-null, then the extra arguments. It returns null rather than an
	 * empty array when there is nothing to bind.
	 */
	private String[] getSelectionArgs(String text, String... selectionArgs) {
		List<String> args = new ArrayList<String>();
		if (mExcludedContactIds != null && mExcludedContactIds.length > 0) {
			Collections.addAll(args, mExcludedContactIds);
		}
		if (text != null) {
			args.add("%" + mSearchQuery + "%");
		}
		if (selectionArgs != null) {
			Collections.addAll(args, selectionArgs);
		}
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	public Loader<Cursor> getCursorLoader(Activity activity) {
		Loader<Cursor> ret = null;

		// Any other type, including null, gets the phone loader.
		if (mType == ContactsFilter.BUDDY) {
			ret = getBuddyCursor(activity);
		} else if (mType == ContactsFilter.FAVORITE) {
			ret = getFavoriteCursorLoader(activity);
		} else if (mType == ContactsFilter.ALL) {
			ret = getAllCursorLoader(activity);
		} else {
			ret = getPhoneCursorLoader(activity);
		}

		return ret;
	}

	private Loader<Cursor> getPhoneCursorLoader(Activity activity) {
		// With no search the plain phone URI is used; the filter URI needs a path segment, so the
		// query is encoded into it.
		final Uri uri = (mSearchQuery == null ? Phone.CONTENT_URI : Uri.withAppendedPath(
				Phone.CONTENT_FILTER_URI, Uri.encode(mSearchQuery)));
		// The phone loader passes no selection, so excluded ids and the display-name condition are
		// not applied to it.
		final String sortOrder = "sort_key COLLATE LOCALIZED ASC";
		return new CursorLoader(activity, uri, PHONE_PROJECTION, null, null, sortOrder);
	}

	private Loader<Cursor> getFavoriteCursorLoader(final Activity activity) {
		final Uri uri = (mSearchQuery == null ? ContactsContract.Contacts.CONTENT_URI : Uri.withAppendedPath(
				Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery)));
		final String sortOrder = "sort_key COLLATE LOCALIZED ASC";
		// starred=? bound to "1" keeps only favorites, while the search text goes into the filter
		// URI path.
		return new CursorLoader(activity, uri, PROJECTION, getSelection(null, Contacts.STARRED + "=?"), getSelectionArgs(null, "1"),
				sortOrder);
	}

	private Loader<Cursor> getAllCursorLoader(final Activity activity) {
		final Uri uri = (mSearchQuery == null ? ContactsContract.Contacts.CONTENT_URI : Uri.withAppendedPath(
				Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchQuery)));
		final String sortOrder = "sort_key COLLATE LOCALIZED ASC";
		return new CursorLoader(activity, uri, PROJECTION, getSelection(null, null), getSelectionArgs(null),
				sortOrder);
	}

	@SuppressLint("InlinedApi")
	private Loader<Cursor> getBuddyCursor(final Activity activity) {
		final Account account = Authenticator.getAccount(activity);
		final String selection = getSelection(null, null);
		final String[] selectionArgs = getSelectionArgs(null);
		final Uri uri;
		final Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
		// With an app account, its name and type are added as query parameters on the contacts
		// URI; without one the plain URI is used.
		if (account != null) {
			uri = baseUri.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();
		} else {
			uri = baseUri;
		}
		CursorLoader cursorLoader;
		// Search text only changes the sort to contact id here; it is not added to the URI or the
		// selection.
		if (TextUtils.isEmpty(mSearchQuery)) {
			cursorLoader = new CursorLoader(activity, uri, PROJECTION, selection, selectionArgs, "sort_key COLLATE LOCALIZED ASC");
		} else {
			cursorLoader = new CursorLoader(activity, uri, PROJECTION, selection, selectionArgs, Contacts._ID);
		}
		return cursorLoader;
	}

	public void setTextQuery(final String query) {
		mSearchQuery = query;
	}

	public String getTextQuery() {
		return mSearchQuery;
	}

	public void setType(final ContactsFilter type) {
		mType = type;
	}

	// group management
	public void reloadContactGroups(final Activity activity) {
		// Rebuilds the id-to-group map from the DAO on each call. Id 0 is treated as the root, and
		// the shared ROOT is only inserted when no loaded group has id 0.
		final SparseArray<Group> groupsResult = new SparseArray<Group>();
		final List<Group> groups = GroupManager.getDao().getGroups(activity);
		for (final Group group : groups) {
			groupsResult.put(group.getId(), group);
		}

		// Add root
		if (groupsResult.get(0) == null) {
			ROOT.removeChildrens();
			groupsResult.put(0, ROOT);
		}
		assignChildrens(groupsResult);
		mGroups = groupsResult;
	}

	private void assignChildrens(final SparseArray<Group> groups) {
		// Links each group to its parent within the same map, and groups whose parent is absent
		// stay unlinked; iteration runs in ascending id order, so the last default group met wins.
		for (int i = 0; i < groups.size(); i++) {
			int key = groups.keyAt(i);
			final Group group = groups.get(key);
			if (group.getParentId() != NO_PARENT) {
				Group parent = groups.get(group.getParentId());
				if (parent != null) {
					parent.addChild(group);
				}
			}
			if (group.isDefault()) {
				mDefaultGroup = group;
			}
		}
	}

	// Returns path in reverse order: current group is first element
	private List<Group> getPath(final Group currentGroup) {
		// Returns null when no group is given or groups were never loaded; for C whose parent is
		// B, whose parent is the root A, the list is C, B, A.
		if (currentGroup != null && mGroups != null) {
			List<Group> path = new ArrayList<Group>();
			Group group = currentGroup;
			path.add(group);
			// Follows parent ids up to a group with no parent; a missing parent ends the path.
			while (group.getParentId() != NO_PARENT) {
				Group parent = mGroups.get(group.getParentId());
				if (parent == null) {
					break;
				}
				group = parent;
				path.add(group);
			}
			return path;
		} else {
			return null;
		}
	}

	public Group getCurrentGroup() {
		return mCurrentGroup;
	}

	public List<Group> changeGroupTo(final Group group) {
		// Compares by identity, so reselecting the current group returns the cached path without
		// rebuilding it.
		if (group != mCurrentGroup) {
			mCurrentGroup = group;
			mCurrentPath = getPath(mCurrentGroup);
		}
		return mCurrentPath;
	}

	public List<Group> changeGroupToParent() {
		// Needs a current group and loaded groups. At a group with no parent the path is
		// unchanged, and a parent id missing from mGroups sets both the current group and the path
		// to null.
		final int parentId = mCurrentGroup.getParentId();

		if (parentId != NO_PARENT) {
			return changeGroupTo(mGroups.get(parentId));
		} else {
			return mCurrentPath;
		}
	}

	public List<Group> changeGroupToDefault() {
		return changeGroupTo(mDefaultGroup);
	}

	public ContactsFilter getType() {
		return mType;
	}

	public void setExcludedContactIds(final String[] excludedContactIds) {
		mExcludedContactIds = excludedContactIds;
	}

	public Loader<Cursor> getBuddyMapCursorLoader(final Activity activity) {
		return ContactPartialViewDataLoader.getCursorLoader(activity);
	}

	/**
	 * Loader ids; both filter methods restart loader 1, which is QUERY_ID.
	 */
	public static final int QUERY_ID = 1;
	public static final int QUERY_BUDDY_MAP = 10;
}
