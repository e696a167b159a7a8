/*
 * Adds a per-contact lookup, rebuilt from a second cursor, to a CursorAdapter; subclasses query it
 * by contact id while binding rows of the main cursor. The lookup is replaced as a whole, never
 * edited in place.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter of the contacts lists that also keeps the buddy map (loader 10) next to the
 * contacts cursor, so rows can tell buddies and this app's photos apart.
 */
public abstract class ContactsBaseCursorAdapter extends CursorAdapter {

	/**
	 * Never null: it starts empty and readBuddyMap always returns a map, so lookups need no null
	 * check on the map itself.
	 */
	private Map<Long, ContactPartialViewData> mBuddyMap = new HashMap<Long, ContactPartialViewData>();

	public ContactsBaseCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	/**
	 * Replaces the buddy map with the rows of the given cursor (null clears it) and redraws the
	 * rows.
	 */
	public void swapBuddyMapCursor(Cursor buddyMapCursor) {
		// The cursor is read in full here and not kept, so the adapter holds no reference to it.
		mBuddyMap = ContactPartialViewDataLoader.readBuddyMap(buddyMapCursor);
		notifyDataSetChanged();
	}

	protected ContactPartialViewData getPartialContact(long contactId) {
		return mBuddyMap.get(contactId);
	}

	protected boolean isBuddyContact(long contactId) {
		ContactPartialViewData data = mBuddyMap.get(contactId);
		// A contact present only through a photo row is not a buddy.
		return data != null && data.isBuddy;
	}
}
