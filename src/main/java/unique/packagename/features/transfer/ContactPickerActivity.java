/*
 * Reuses the message-recipient screen as a contact picker that returns its choice to the caller.
 * It returns either the chosen contact's id under "contactId" or the chosen phone's SipUri under
 * EXTRA_PICK_PHONE. newInstance packs the filter, a preview flag and the pick mode into the
 * intent.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.messages.MessageCreateActivity;

public class ContactPickerActivity extends MessageCreateActivity {

	public static final String EXTRA_PICK_MODE = "extra_mode";

	public static final String EXTRA_PICK_PHONE = "extra_phone";

	private ContactPickMode pickMode;

	public static Intent newInstance(Context context, ContactsFilter filter, ContactPickMode pickMode, boolean viewPreview){
		Intent intent = new Intent(context, ContactPickerActivity.class);
		// Enums travel as ordinals, so sender and receiver must share the same enum order; the
		// "type" and "free" keys are not read in this class.
		intent.putExtra("type", filter.ordinal());
		intent.putExtra("free", viewPreview);
		intent.putExtra(EXTRA_PICK_MODE, pickMode.ordinal());

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the mode is ready if the parent's setup calls getFragment;
		// a missing extra falls back to PICK_CONTACT, and an ordinal outside ContactPickMode's
		// values throws.
		this.pickMode = ContactPickMode.values()[getIntent().getIntExtra(EXTRA_PICK_MODE, ContactPickMode.PICK_CONTACT.ordinal())];
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment() {
		// contactsFilter is inherited state, and the last argument is false whatever preview flag
		// newInstance received.
		return ContactsListFragment.newInstance(this.contactsFilter,this.pickMode, false);
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void onContactChosen(long contactID, String key) {
		Intent data = new Intent();
		data.putExtra("contactId", contactID);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	@Override
	public void onPhoneChosen(SipUri sipUri, boolean free, Contact contact) {
		Intent data = new Intent();
		// putExtra accepts the SipUri only as a Parcelable or Serializable, and the caller reads
		// it back under EXTRA_PICK_PHONE.
		data.putExtra(EXTRA_PICK_PHONE, sipUri);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
