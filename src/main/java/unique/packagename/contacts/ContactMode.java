/*
 * Encodes a contact-screen mode as an integer extra in an Intent and decodes it again. setMode
 * dispatches to the constant's setupStartIntent, which stores that constant's ordinal under
 * ACTIVITY_MODE_INTENT_KEY. getModeFromIntent indexes values() with the stored integer, so the
 * declared order of the constants is what senders and readers share. Reordering or inserting
 * constants changes how existing intents are read.
 */
package unique.packagename.contacts;

import android.content.Intent;

public enum ContactMode {
	NORMAL() {
		@Override
		final void setupStartIntent(Intent intent) {
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());

		}
	},
	PICK_MULTIPLE_VIPPIE_NUMBER {
		@Override
		final void setupStartIntent(Intent intent) {
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());

		}
	},
	PICK_PHONE_NUMBER_FOR_SHARE {
		@Override
		final void setupStartIntent(Intent intent) {
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_SHARE.ordinal());

		}
	},
	PICK_PHONE_NUMBER {
		@Override
		final void setupStartIntent(Intent intent) {
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER.ordinal());

		}
	},
	PICK_CONTACT_ID {
		@Override
		final void setupStartIntent(Intent intent){
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_CONTACT_ID.ordinal());
		}
	},
	PICK_PHONE_NUMBER_FOR_TELL {
		@Override
		final void setupStartIntent(Intent intent){
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL.ordinal());
		}
	},
	PICK_PHONE_NUMBER_FOR_TELL_SMS {
		@Override
		final void setupStartIntent(Intent intent){
			intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TELL_SMS.ordinal());
		}
	};
	
	public final static  
		String INTENT_EXTRA_TYPE_FILTER = "filter";
	
	/**
	 * Values passed to setTypeFilter and stored under INTENT_EXTRA_TYPE_FILTER. Nothing in this
	 * enum reads them back.
	 */
	public final static int TYPE_FILTER_VIPPIE = 1;
	public final static int TYPE_FILTER_ALL = 2;
	public final static  int TYPE_FILTER_NONE = 0;
	public final static int TYPE_FILTER_FAVORITE = 3;

	public static final String ACTIVITY_MODE_INTENT_KEY = "mode";

	/**
	 * A null intent, or one without the extra, yields NORMAL. Otherwise the stored value must be a
	 * valid ordinal of this enum.
	 */
	public static ContactMode getModeFromIntent(Intent intent) {
		ContactMode result = NORMAL;
		if (intent != null) {
			int modeValue = intent.getIntExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
			// Example: PICK_PHONE_NUMBER is the fourth constant, so it is stored as 3 and read
			// back as values()[3].
			result = ContactMode.values()[modeValue];
		}
		return result;
	}

	abstract void setupStartIntent(Intent result);

	public static void setMode(ContactMode mode, Intent intent) {
		mode.setupStartIntent(intent);
	}

	public static final String KEY_URI = "uri";

	public static void setTypeFilter(Intent intent, int no) {
		intent.putExtra(INTENT_EXTRA_TYPE_FILTER, no);
		
	}
	
}
