/*
 * Binds rows of the contacts search cursor to views. newView inflates the given layout and caches
 * its child views in a ViewHolder, and bindView fills them each time a row is shown or recycled.
 * The buddy map from ContactsBaseCursorAdapter decides the presence icon and may supply the
 * avatar. The pick mode decides whether the avatar opens the contact badge. Every child view is
 * optional, so one adapter serves layouts that lack some of them.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.StatusUpdates;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.Locale;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Flat contacts list rows (list, multiple choice and search): name with the search match
 * highlighted, avatar, status text and, for buddies, the presence icon. Cursor columns follow
 * ContactsSearchQuery.PROJECTION.
 */
public class ContactsCursorAdapter extends ContactsBaseCursorAdapter {

	private final LayoutInflater mInflater;
	private final ContactsSearchQuery mQueryParams;
	private final ContactPickMode mPickMode;
	private final int mLayoutId;
	private final AppImageLoader mImageLoader;
	private final TextAppearanceSpan mHighlightTextSpan;

	public ContactsCursorAdapter(Context context, ContactsSearchQuery queryParams, ContactPickMode pickMode,
			int layoutId) {
		// Starts with no cursor and flags 0: rows appear only once a cursor is swapped in, and the
		// adapter neither requeries nor registers a content observer of its own.
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
		mQueryParams = queryParams;
		mPickMode = pickMode;
		mLayoutId = layoutId;
		mImageLoader = AppImageLoader.getInstance();
		mHighlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHiglight);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(mLayoutId, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) v.findViewById(R.id.contacts_row_name);
		holder.presenceIcon = (ImageView) v.findViewById(R.id.avatar_status_icon);
		holder.presenceText = (TextView) v.findViewById(R.id.contacts_row_presence);
		holder.avatar = (ImageView) v.findViewById(R.id.avatar_image);
		// The free actions popup belongs to the contacts tree; flat lists do not offer it.
		View action = v.findViewById(R.id.contacts_actions);
		// Checked for null because not every row layout contains the actions view.
		if (action != null) {
			action.setVisibility(View.GONE);
		}
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		final long contactId = cursor.getLong(ContactsSearchQuery.ID);
		String displayName = cursor.getString(ContactsSearchQuery.DISPLAY_NAME);

		if (holder.name != null) {
			setHighlightedName(holder.name, displayName);
		}
		if (holder.presenceText != null) {
			String status = cursor.getString(ContactsSearchQuery.STATUS);
			// Always set, even to an empty string, so a recycled row never keeps the status of the
			// contact it showed before.
			holder.presenceText.setText(status == null ? "" : status);
		}
		if (holder.presenceIcon != null) {
			// Presence is read only for buddies; for other contacts the icon is hidden, which also
			// clears an icon left on a recycled row.
			if (isBuddyContact(contactId)) {
				holder.presenceIcon.setVisibility(View.VISIBLE);
				holder.presenceIcon.setImageResource(getPresenceIcon(cursor.getInt(ContactsSearchQuery.PRESENCE)));
			} else {
				holder.presenceIcon.setVisibility(View.GONE);
			}
		}
		if (holder.avatar != null) {
			// This app's photo wins over the photo of the aggregated contact.
			ContactPartialViewData partialContact = getPartialContact(contactId);
			// A contact whose entry has tumbPhotoUri set shows that raw contact's photo. With no
			// entry, or an entry without a photo, the cursor's thumbnail is used, and it may be
			// null.
			String photoUri = partialContact != null && partialContact.tumbPhotoUri != null ? partialContact.tumbPhotoUri
					: cursor.getString(ContactsSearchQuery.PHOTO_THUMBNAIL_DATA);
			mImageLoader.displayPhoto(photoUri, holder.avatar, displayName);
			// Only plain browsing opens the contact badge from the avatar; in the pickers a tap
			// anywhere on the row picks the contact.
			if (mPickMode == ContactPickMode.NORMAL) {
				// A new listener is set on every bind, so a recycled avatar always opens the badge
				// of the contact now shown in that row.
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openContactBadge(context, contactId);
					}
				});
			} else {
				// setOnClickListener, even with null, leaves a view clickable, so clickable is
				// turned off afterwards. Taps on the avatar then reach the row, which picks the
				// contact.
				holder.avatar.setOnClickListener(null);
				holder.avatar.setClickable(false);
			}
		}
	}

	private void setHighlightedName(TextView name, String displayName) {
		// Matching ignores case in the default locale, but the span is placed on the original
		// name. For the query "an" in "Joanna", the lowercased index is 2, so characters 2 to 4
		// are highlighted.
		String query = mQueryParams.getTextQuery();
		int index = -1;
		if (!TextUtils.isEmpty(query) && displayName != null) {
			index = displayName.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
		}
		// An empty query, a null name or no match shows the plain name.
		if (index == -1) {
			name.setText(displayName);
		} else {
			SpannableString highlightedName = new SpannableString(displayName);
			highlightedName.setSpan(mHighlightTextSpan, index, index + query.length(), 0);
			name.setText(highlightedName);
		}
	}

	private void openContactBadge(Context context, long contactId) {
		// A contact that no longer exists, or one with no phone at all, opens nothing.
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		if (contact == null) {
			return;
		}
		// A buddy phone is preferred over the first phone of any kind.
		Phone phone = contact.getFirstBuddyPhone();
		if (phone == null) {
			phone = contact.getFirstPhone();
		}
		if (phone == null) {
			return;
		}
		Intent i = ContactBadgeFragmentActivity.newInstance(context, phone.buildFormattedUri(), contact);
		context.startActivity(i);
	}

	private static int getPresenceIcon(int nativePresence) {
		// AWAY and IDLE share the away icon; OFFLINE, INVISIBLE and any unknown value fall to the
		// offline icon.
		switch (nativePresence) {
		case StatusUpdates.AVAILABLE:
			return R.drawable.presence_online;
		case StatusUpdates.AWAY:
		case StatusUpdates.IDLE:
			return R.drawable.presence_away;
		case StatusUpdates.DO_NOT_DISTURB:
			return R.drawable.presence_busy;
		default:
			return R.drawable.presence_offline;
		}
	}

	/**
	 * Caches the child views of one inflated row; any field may be null when the layout lacks that
	 * view.
	 */
	static class ViewHolder {
		TextView name;
		TextView presenceText;
		ImageView presenceIcon;
		ImageView avatar;
	}
}
