/*
 * Turns a contacts cursor into a list that starts with the child groups of the query's current
 * group, followed by one row per cursor contact. Positions below the group count come from the
 * group list. Every later position is shifted down by that count before the base cursor adapter
 * handles it. Contact rows show the name with the text-query match highlighted, a presence line
 * and an avatar, and buddy contacts also get an action button. That button opens a popup with
 * call, video, message and cancel actions. While the popup is up, the adapter dims every row
 * except the chosen contact and tells the listener; the popup's buttons and a touch outside it end
 * dim mode again.
 */
package unique.packagename.contacts.view.tree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Locale;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.view.ContactPartialViewData;
import unique.packagename.contacts.view.ContactsBaseCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactsTreeCursorAdapter extends ContactsBaseCursorAdapter {

	/**
	 * Row kinds returned by getItemViewType; the hosting fragment compares against them to tell a
	 * group tap from a contact tap.
	 */
	public static final int SECTION_NORMAL = 0;
	public static final int SECTION_GROUP = 1;
	/**
	 * Must equal the number of distinct values getItemViewType can return, so the list recycles
	 * group and contact rows separately.
	 */
	private static final int VIEW_TYPE_COUNT = 2;

	protected LayoutInflater mInflater;
	private TextAppearanceSpan highlightTextSpan;
	protected ContactsSearchQuery mQueryParams;

	private Context mContext;
	private AppImageLoader mImageLoader;

	/**
	 * Set together with mActiveItem in setDimMode; mActiveItem keeps its last value after dim mode
	 * ends but is only read while this flag is true.
	 */
	private boolean mDimModeEnabled;

	private long mActiveItem;

	private IFreeActionsVisibilityListener mFreeActionsListener;

	public interface IFreeActionsVisibilityListener {
		void onVisibilityChange(boolean visible);
	}

	public ContactsTreeCursorAdapter(Context context,
			ContactsSearchQuery queryParams,
			IFreeActionsVisibilityListener freeActionsListener) {
		// Starts with no cursor, so the adapter shows only group rows until a cursor arrives.
		super(context, null, 0);

		this.mContext = context;

		mImageLoader = AppImageLoader.getInstance();
		this.mQueryParams = queryParams;
		this.mFreeActionsListener = freeActionsListener;

		mInflater = LayoutInflater.from(context);
		// One span instance is applied to every highlighted name.
		highlightTextSpan = new TextAppearanceSpan(mContext,
				R.style.searchTextHiglight);
	}

	@Override
	public int getItemViewType(int position) {
		// Example: with a current group of 3 children, positions 0 to 2 are groups and position 3
		// is cursor row 0.
		if (position < getGroupCount()) {
			return ContactsTreeCursorAdapter.SECTION_GROUP;
		} else {
			return ContactsTreeCursorAdapter.SECTION_NORMAL;
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		if (getItemViewType(position) == ContactsTreeCursorAdapter.SECTION_GROUP) {
			// Group rows come first, so the list position is also the child index; getGroupCount
			// is above zero only when a current group exists, so it is non-null here.
			return (Object) this.mQueryParams.getCurrentGroup().getChilds()
					.get(position);
		} else {
			return super.getItem(position - getGroupCount());
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == ContactsTreeCursorAdapter.SECTION_GROUP) {
			// A recycled view is reused only within its view type, so any convertView here was
			// inflated from the group layout.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contacts_group_item,
						parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			if (tv != null) {
				tv.setText(((Group) getItem(position)).getName());
			}

		} else {
			// The position is shifted down by the group count so the base adapter sees cursor
			// positions starting at 0.
			convertView = super.getView(position - getGroupCount(),
					convertView, parent);
		}

		return convertView;
	}

	@Override
	public int getCount() {
		// Example: 3 child groups and 20 cursor rows give 23 list rows.
		return super.getCount() + getGroupCount();
	}

	private int getGroupCount() {
		if (mQueryParams.getCurrentGroup() != null) {
			return mQueryParams.getCurrentGroup().getChilds().size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns where the text query first occurs in the name, ignoring case under the default
	 * locale, or -1 when there is no query or no match.
	 */
	private int indexOfSearchQuery(String displayName) {
		if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
			return displayName.toLowerCase(Locale.getDefault()).indexOf(
					mQueryParams.getTextQuery().toLowerCase(
							Locale.getDefault()));
		}
		return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The holder caches the row's child views once per inflated row, so each rebind skips the
		// findViewById lookups.
		View v = mInflater
				.inflate(R.layout.contacts_list_row, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) v.findViewById(R.id.contacts_row_name);
		holder.presenceIcon = (ImageView) v.findViewById(R.id.avatar_status_icon);
		holder.presenceText = (TextView) v.findViewById(R.id.contacts_row_presence);
		holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
		holder.action = v.findViewById(R.id.contacts_actions);
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// A row whose holder or name view is missing is left unbound.
		if (holder == null || holder.name == null) {
			return;
		}

		// cursor columns: 0 contact id, 1 display name, 2 photo thumbnail, 5 status
		String displayName = cursor.getString(1);
		int index = indexOfSearchQuery(displayName);
		if (index == -1) {
			holder.name.setText(displayName);
		} else {
			final SpannableString highlightedName = new SpannableString(displayName);
			// Example: name "Anna Smith" and query "smi" give index 5, so characters 5 to 8 are
			// highlighted.
			highlightedName.setSpan(highlightTextSpan, index, index
					+ mQueryParams.getTextQuery().length(), 0);
			holder.name.setText(highlightedName);
		}

		// A null status is set to empty text so a recycled row does not keep the previous
		// contact's status.
		if (cursor.getString(5) == null) {
			holder.presenceText.setText("");
		} else {
			holder.presenceText.setText(cursor.getString(5));
		}

		final long contactId = cursor.getLong(0);
		ContactPartialViewData partialContact = super
				.getPartialContact(contactId);

		// The partial contact's thumbnail URI, when present, takes precedence over the cursor's
		// photo column.
		if (partialContact != null) {
			// partial contact
			if (partialContact.tumbPhotoUri != null) {
				mImageLoader.displayPhoto(partialContact.tumbPhotoUri,
						holder.avatar, displayName);
			} else {
				mImageLoader.displayPhoto(
						cursor.getString(2),
						holder.avatar, displayName);
			}
		} else {
			mImageLoader.displayPhoto(
					cursor.getString(2),
					holder.avatar, displayName);
		}

		// free actions btn
		if (holder.action != null)
			bindActionBtn(cursor, holder);

		// In dim mode, every row whose id differs from the active contact fades to 0.1. Leaving
		// dim mode restores full opacity on each rebind.
		if (mDimModeEnabled) {
			if (getItemId(cursor.getPosition()) != mActiveItem) {
				view.setAlpha(0.1f);
			}
		} else {
			view.setAlpha(1f);
		}

		// The listener is set again on every bind so a recycled avatar opens the contact now bound
		// to it. It prefers the first buddy phone, falls back to the first phone, and opens
		// nothing when the contact has no phone.
		holder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// launch contact badge
				Contact contact = ContactsDAOProvider.getProvider()
						.fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				if (phone == null) {
					phone = contact.getFirstPhone();
				}
				if (phone == null) {
					return;
				}
				Intent i = ContactBadgeFragmentActivity.newInstance(context,
						phone.buildFormattedUri(), contact);
				context.startActivity(i);

			}
		});

	}

	/**
	 * notifyDataSetChanged makes visible rows rebind, which applies the new alpha values from
	 * bindView.
	 */
	private void setDimMode(long contactId) {
		mDimModeEnabled = true;
		mActiveItem = contactId;
		if (mFreeActionsListener != null) {
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();
	}

	private void disableDimMode() {
		mDimModeEnabled = false;
		if (mFreeActionsListener != null) {
			mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
		}
		notifyDataSetChanged();
	}

	/**
	 * The button shows only for contacts isBuddyContact accepts. INVISIBLE keeps its layout space,
	 * and the listener is cleared so a recycled row cannot open the popup for a non-buddy contact.
	 */
	private void bindActionBtn(Cursor cursor, final ViewHolder holder) {
		final long contactId = cursor.getLong(0);
		if (isBuddyContact(contactId)) {

			holder.action.setVisibility(View.VISIBLE);

			holder.action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showFreeActions(holder.action.getContext(), holder.action,
							contactId);
				}
			});
		} else {
			holder.action.setVisibility(View.INVISIBLE);
			holder.action.setOnClickListener(null);
		}
	}

	protected void showFreeActions(final Context context, View parent,
			final long contactId) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.contact_actions, null);

		final PopupWindow pw = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Dim mode starts before the popup is shown; every close path in the button listeners and
		// the touch interceptor turns it off again.
		setDimMode(contactId);
		setContactActionsPopupListeners(context, pw, popupView, contactId);

		pw.setFocusable(true);
		pw.setTouchable(true);

		pw.setAnimationStyle(R.style.contacts_actions_animation);

		// A PopupWindow needs a background for outside touches to reach it, which the interceptor
		// below depends on.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(false);
		// An outside touch leaves dim mode and dismisses the popup; returning false lets the popup
		// process the event normally.
		pw.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					disableDimMode();

					pw.dismiss();
				}
				return false;
			}
		});

		// The popup's top-left corner goes at the centre of the clicked button, raised by the 31dp
		// popup height. Example: a centre of (500, 800) at 2x density gives (500, 738).
		Rect smaller = new Rect();
		parent.getGlobalVisibleRect(smaller);

		// The centre point of the clicked view in window coordinates.
		int anchorX = smaller.centerX();
		int anchorY = smaller.centerY();
		Log.d("Contacts: clicked at x,y: " + anchorX + " , " + anchorY);

		int width = UIHelper.getDpAsPx(context, 85);
		int height = UIHelper.getDpAsPx(context, 31);

		pw.showAtLocation(parent, Gravity.NO_GRAVITY, anchorX,
				anchorY - height);
	}

	/**
	 * Each action loads the contact again, uses its first buddy phone, then dismisses the popup
	 * and leaves dim mode. Call and video differ only in the last argument passed to
	 * makeOutgoingSipToSipCall.
	 */
	private void setContactActionsPopupListeners(final Context context,
			final PopupWindow pw, View popupVew, final long contactId) {
		// call sms video button/cancel

		ImageView callBtn = (ImageView) popupVew
				.findViewById(R.id.contact_actions_call);
		ImageView vidBtn = (ImageView) popupVew
				.findViewById(R.id.contact_actions_video);
		ImageView smsBtn = (ImageView) popupVew
				.findViewById(R.id.contact_actions_sms);
		FrameLayout cancelBtn = (FrameLayout) popupVew
				.findViewById(R.id.contact_actions_cancel);

		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("Contacts: free call clicked");
				Contact contact = ContactsDAOProvider.getProvider()
						.fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				CallActivity.makeOutgoingSipToSipCall(context,
						phone.buildFormattedUri(), contact, false);
				pw.dismiss();
				disableDimMode();
			}

		});

		vidBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				Contact contact = ContactsDAOProvider.getProvider()
						.fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				CallActivity.makeOutgoingSipToSipCall(context,
						phone.buildFormattedUri(), contact, true);
				pw.dismiss();
				disableDimMode();
			}

		});

		smsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				Contact contact = ContactsDAOProvider.getProvider()
						.fetchByContactId(contactId);
				Phone phone = contact.getFirstBuddyPhone();
				Intent i = MessagesFragmentActivity.newInstance(context, phone,
						contact);
				context.startActivity(i);
				pw.dismiss();
				disableDimMode();
			}

		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();
				disableDimMode();
			}

		});
	}

	/**
	 * Holds one contact row's child views, created in newView and stored as the row's tag for
	 * bindView.
	 */
	class ViewHolder {
		TextView name;
		TextView presenceText;
		ImageView presenceIcon;
		ImageView avatar;
		View action;

		private ViewHolder() {
		}
	}

}
