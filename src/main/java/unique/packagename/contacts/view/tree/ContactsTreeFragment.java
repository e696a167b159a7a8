/*
 * Hosts the tree adapter and lets the user walk the group hierarchy. Tapping a group row, a
 * breadcrumb node or the up button moves the query to another group, rebuilds the breadcrumb bar
 * and restarts loader 1. The bar's tag keeps the group at index 0 of the last list passed to
 * updateNavigationBar. filter and changePage restore that group when a search ends or the buddy
 * page comes back. A text search clears the current group, so no group rows appear above the
 * results, and the whole navigation component fades while the adapter's action popup is open.
 */
package unique.packagename.contacts.view.tree;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsSearchQuery;

public class ContactsTreeFragment extends ContactsCursorFragmentAbstract {
	private static final int MSG_SCROLL_NAVIGATION_BAR = 1;
	private LinearLayout mNavigationBar;
	private HorizontalScrollView mNavigationScroll;

	private OwnHandler mHandler;

	private View mNavigationCmp;

	public static ContactsTreeFragment newInstance(ContactsFilter type) {

		final ContactsTreeFragment f = new ContactsTreeFragment();

		final Bundle args = new Bundle();
		// The filter is stored by its ordinal, so the bundle holds only an int.
		args.putInt("type", type.ordinal());
		f.setArguments(args);

		return f;
	}

	@Override
	public ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new OwnHandler(this);
		// The listener handed to the adapter uses mNavigationCmp, which onCreateView assigns; it
		// only fires after a row tap, when the view already exists.
		mAdapter = new ContactsTreeCursorAdapter(getActivity(),
				mQueryParams, getFreeActionsListener());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mNavigationCmp = v.findViewById(R.id.navigation_component);
		mNavigationScroll = (HorizontalScrollView) v
				.findViewById(R.id.navigation_scroll);
		mNavigationBar = (LinearLayout) v.findViewById(R.id.navigation_bar);

		v.findViewById(R.id.navigation_up).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// changeGroupToParent returns the group list used to rebuild the
						// breadcrumb.
						navigateTo(mQueryParams.changeGroupToParent());

					}
				});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// update presence for all
		VippieApplication.getSipManager().getPresenceManager()
				.refreshAllPresences();
	}

	private ContactsTreeCursorAdapter.IFreeActionsVisibilityListener getFreeActionsListener() {
		return new ContactsTreeCursorAdapter.IFreeActionsVisibilityListener() {

			@Override
			public void onVisibilityChange(boolean visible) {
				// fade navigation cmp
				if (visible) {
					mNavigationCmp.setAlpha(0.1f);
				} else {
					mNavigationCmp.setAlpha(1f);
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Group rows open that group; contact rows fall through to the base class with the
		// unshifted list position.
		int type = mAdapter.getItemViewType(position);
		if (type == ContactsTreeCursorAdapter.SECTION_GROUP) {
			Group group = (Group) mAdapter.getItem(position);
			navigateTo(mQueryParams.changeGroupTo(group));
		} else if (type == ContactsTreeCursorAdapter.SECTION_NORMAL) {
			super.onItemClick(arg0, arg1, position, arg3);
		}
	}

	@Override
	public void filter(String query) {
		// early out
		if (!isAdded())
			return;

		// Empty text is treated as null, so "" and null count as the same query, and an unchanged
		// query returns without reloading.
		String activeQuery = (TextUtils.isEmpty(query)) ? null : query;
		String oldQuery = (TextUtils.isEmpty(mQueryParams.getTextQuery())) ? null
				: mQueryParams.getTextQuery();
		if (TextUtils.equals(activeQuery, oldQuery)) {
			return;
		}
		mQueryParams.setTextQuery(activeQuery);

		// Clearing the search restores the group saved on the navigation bar, or no group if none
		// was saved. A non-empty search drops the current group so results are not preceded by
		// group rows.
		if (activeQuery == null) {
			// restore the group saved in the navigation bar
			if (mNavigationBar.getTag() != null) {
				mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
			} else {
				mQueryParams.changeGroupTo(null);
			}
		} else {
			if (mQueryParams.getCurrentGroup() != null) {
				mQueryParams.changeGroupTo(null);
			}
		}

		getLoaderManager().restartLoader(1, null,
				this);
	}

	private void updateNavigationBar(List<Group> groups) {
		if (groups == null || !isAdded())
			return;
		mNavigationBar.removeAllViews();
		int size = groups.size();
		// The list is added from last to first, so index 0 ends at the right end and becomes the
		// saved tag. Example: [C, B, Home] shows the home icon, "/", B, "/", C. The list must be
		// non-empty because index 0 is read.
		for (int i = size - 1; i >= 0; i--) {
			addNode(groups.get(i), mNavigationBar);
		}
		// save last group top
		mNavigationBar.setTag(groups.get(0));
		// scroll to visible last, need to wait for ui layout..
		mHandler.sendEmptyMessageDelayed(MSG_SCROLL_NAVIGATION_BAR, 100);
	}

	private void navigateTo(List<Group> groups) {
		updateNavigationBar(groups);
		// Group rows depend only on the query's current group, so they refresh at once while
		// loader 1 reloads the contacts.
		mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(1, null,
				this);
	}

	private void addNode(final Group group, LinearLayout navigationBar) {
		View v;
		// A group named exactly "Home" is drawn as an icon with no divider; every other group is
		// preceded by a "/" divider. The 10 margins are raw pixels.
		if ("Home".equals(group.getName())) {
			ImageView iconHome = new ImageView(getActivity());
			v = iconHome;
			iconHome.setImageResource(R.drawable.home);
		} else {
			// add divider
			navigationBar.addView(getDivider());
			TextView titleView = new TextView(getActivity());
			v = titleView;
			titleView.setText(group.getName());
			titleView.setTextSize(18f);

		}
		v.setTag(group);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		v.setLayoutParams(params);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The group comes from the clicked node's tag, so each breadcrumb node navigates
				// to its own group.
				Group group = (Group) v.getTag();
				navigateTo(mQueryParams.changeGroupTo(group));

			}
		});

		navigationBar.addView(v);
	}

	private View getDivider() {
		TextView divider = new TextView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		divider.setLayoutParams(params);
		divider.setText("/");
		divider.setTextSize(18f);

		return divider;
	}

	@Override
	public void changePage(ContactsFilter page) {
		mQueryParams.setType(page);
		// ALL and FAVORITE drop the group and hide the bar. BUDDY shows the bar and goes to the
		// default group the first time. Later visits restore the saved group without rebuilding
		// the bar, since it still holds that path.
		switch (page) {
		case ALL:
			mQueryParams.changeGroupTo(null);
			mNavigationCmp.setVisibility(View.GONE);
			break;
		case FAVORITE:
			mQueryParams.changeGroupTo(null);
			mNavigationCmp.setVisibility(View.GONE);
			break;
		case BUDDY:
			// set groups or default
			if (mNavigationBar.getTag() == null) {
				navigateTo(mQueryParams.changeGroupToDefault());
			} else {
				// restore saved group
				mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
			}
			mNavigationCmp.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// The group is set before the base class handles the page change.
		super.changePage(page);
	}

	/**
	 * A weak reference keeps a delayed scroll message from holding the fragment; the message is
	 * dropped if the fragment has been collected.
	 */
	static class OwnHandler extends Handler {
		WeakReference<ContactsTreeFragment> frag;

		OwnHandler(ContactsTreeFragment f) {
			this.frag = new WeakReference<ContactsTreeFragment>(f);
		}

		@Override
		public void dispatchMessage(Message msg) {
			// get fragment
			ContactsTreeFragment f = frag.get();
			if (f != null) {
				switch (msg.what) {
				case MSG_SCROLL_NAVIGATION_BAR:
					// auto scroll navigate bar to visible last item
					f.mNavigationScroll.fullScroll(View.FOCUS_RIGHT);

					break;
				}
			}
		}

	}

	@Override
	public ContentObserver getContactChangeObserver() {
		return new ContactsContentObserver(new Handler());
	}

	class ContactsContentObserver extends ContentObserver {

		ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Groups are reloaded before notifying, so the rebuilt group rows reflect the changed
			// contacts.
			mQueryParams.reloadContactGroups(getActivity());
			ContactsTreeFragment.super.mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.contacts_tree_fragment;
	}
}
