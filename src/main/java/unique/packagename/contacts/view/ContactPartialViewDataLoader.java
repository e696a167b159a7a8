/*
 * Builds the contacts Data query behind the buddy map and folds its result into a map from contact
 * id to ContactPartialViewData. The Loader from getCursorLoader yields a cursor sorted by contact
 * id, which ContactsBaseCursorAdapter.swapBuddyMapCursor passes to readBuddyMap. Several rows of
 * one contact merge into a single entry.
 */
package unique.packagename.contacts.view;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.auth.Authenticator;

/**
 * Loads the buddy map of the contacts lists: the data rows of this app's raw contacts that mark a
 * buddy number (label "WhizXpress...") or carry a photo, and turns them into
 * ContactPartialViewData keyed by contact id.
 */
public class ContactPartialViewDataLoader {

	/**
	 * The column order must match the index constants below, which readBuddyMap uses to read each
	 * row.
	 */
	static final String[] PROJECTION = {
			Data.CONTACT_ID, // 0
			Data.RAW_CONTACT_ID, // 1
			Data.MIMETYPE, // 2
	};
	private static final int CONTACT_ID = 0;
	private static final int RAW_CONTACT_ID = 1;
	private static final int MIMETYPE = 2;

	/**
	 * Each ? is filled by position from the selection args: BUDDY_SELECTION takes the phone MIME
	 * type and the label pattern, PHOTO_SELECTION the photo MIME type.
	 */
	private static final String BUDDY_SELECTION = "(" + Data.MIMETYPE + "=? AND " + Phone.LABEL + " LIKE ?)";
	private static final String PHOTO_SELECTION = "(" + Data.MIMETYPE + "=? AND " + Photo.PHOTO + " IS NOT NULL)";

	private ContactPartialViewDataLoader() {
	}

	public static Loader<Cursor> getCursorLoader(Activity activity) {
		final Account account = Authenticator.getAccount(activity);
		// Buddy labels are written only by this app, so they are found without the account;
		// photos count only on this app's raw contacts.
		if (account == null) {
			return new CursorLoader(activity, Data.CONTENT_URI, PROJECTION, BUDDY_SELECTION,
					new String[] { Phone.CONTENT_ITEM_TYPE, "WhizXpress%" }, Data.CONTACT_ID);
		}
		final Uri uri = Data.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
		// The args line up with the ?s in order: two for the buddy part, then one for the photo
		// part.
		return new CursorLoader(activity, uri, PROJECTION, BUDDY_SELECTION + " OR " + PHOTO_SELECTION,
				new String[] { Phone.CONTENT_ITEM_TYPE, "WhizXpress%", Photo.CONTENT_ITEM_TYPE }, Data.CONTACT_ID);
	}

	/**
	 * Reads the whole cursor; it stays open, as its loader owns it.
	 */
	static Map<Long, ContactPartialViewData> readBuddyMap(Cursor cursor) {
		Map<Long, ContactPartialViewData> map = new HashMap<Long, ContactPartialViewData>();
		// A null or closed cursor gives an empty map, so swapBuddyMapCursor(null) clears every
		// buddy and photo.
		if (cursor == null || cursor.isClosed()) {
			return map;
		}
		// Rewinds first because the same cursor may already have been walked, for example by an
		// earlier swap; moveToNext then starts at row zero.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			long contactId = cursor.getLong(CONTACT_ID);
			// Rows of one contact share an entry, so a contact with both a buddy row and a photo
			// row ends up with both fields set.
			ContactPartialViewData data = map.get(contactId);
			if (data == null) {
				data = new ContactPartialViewData();
				map.put(contactId, data);
			}
			if (Photo.CONTENT_ITEM_TYPE.equals(cursor.getString(MIMETYPE))) {
				data.tumbPhotoUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
						cursor.getLong(RAW_CONTACT_ID)).toString();
			} else {
				data.isBuddy = true;
			}
		}
		return map;
	}
}
