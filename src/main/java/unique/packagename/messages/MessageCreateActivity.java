/*
 * Lets the user pick a recipient from a filtered contact list, then opens the message screen for
 * that recipient. The launching intent carries the filter as an enum ordinal and a free flag; a
 * free chat picks a contact and messages its first buddy phone, otherwise a phone number is picked
 * and must be GSM-callable.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;

public class MessageCreateActivity extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose, ContactsCursorFragmentAbstract.IPhoneNumberChoose{

	protected static final String EXTRA_CHAT_FREE = "free";
	protected static final String EXTRA_TYPE = "type";
	
	protected ContactsFilter contactsFilter = ContactsFilter.BUDDY;
	protected boolean isFree =  true;
	
	/**
	 * The filter is stored by ordinal, so onCreate maps it back through ContactsFilter.values().
	 */
	public static Intent newInstance(Context context,ContactsFilter type,boolean isFree){
		Intent intent = new Intent(context,MessageCreateActivity.class);
		intent.putExtra(EXTRA_TYPE, type.ordinal());
		intent.putExtra(EXTRA_CHAT_FREE, isFree);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Missing extras fall back to BUDDY and true; an ordinal outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		this.contactsFilter = ContactsFilter.values()[getIntent().getIntExtra(EXTRA_TYPE, ContactsFilter.BUDDY.ordinal())];
		this.isFree= getIntent().getBooleanExtra(EXTRA_CHAT_FREE, true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public String getName() {
		return getString(R.string.menu_new_msg);
	}
	
	@Override
	public Fragment getFragment() {
		// Always false here, for both pick modes.
		boolean gcModsEnabled = false;

		if (isFree) {
			return ContactsListFragment.newInstance(contactsFilter, ContactPickMode.PICK_CONTACT_ID, gcModsEnabled);
		}
		else {
			return ContactsListFragment.newInstance(this.contactsFilter, ContactPickMode.PICK_PHONE_NUMBER, gcModsEnabled);
		}
	}

	/**
	 * If the contact has no buddy phone, nothing happens and this screen stays open.
	 */
	@Override
	public void onContactChosen(long contactId, String displayName) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		Phone phone = contact.getFirstBuddyPhone();
		if (phone != null) {
			Intent intent  = MessagesFragmentActivity.newInstance(this, phone, contact);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isStandardAddress, Contact contact) {
		// A new SipUri built from the chosen one is marked external and passed on; a uri that is
		// not GSM-callable only shows a toast and this screen stays open.
		if (sipUri.isGsmCallable()) {
			SipUri newSipUri = new SipUri(sipUri);
			newSipUri.setExternal(true);
			Intent intent = MessagesFragmentActivity.newInstance(this, newSipUri, contact);
			startActivity(intent);
			finish();
		}
		else {
			Toast.makeText(getContext(), R.string.contact_not_gsm_callable_alert, Toast.LENGTH_LONG).show();
		}
	}
}
