/*
 * Builds the details screen for one calls log row from an EventData passed in the intent.
 * getFragment chooses between the plain details fragment and a contact-aware subclass, depending
 * on whether a contact id came with the intent. The subclass loads the contact in onCreate, then
 * uses it to override the title and subtitle and to hide the add-user section.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;

/**
 * Details of one calls log row: the calls with that number on that day and the ways to reach it.
 * When the number belongs to a contact the contact's name is shown and the "add to contacts"
 * section is left out.
 */
public class CallsLogInfoActivity extends InnerActivity {

    private static final String EXTRA_EVENT_DATA = "extra_event_data";
    private static final String EXTRA_CONTACT_ID = "extra_contact_id";

    public static Intent newInstance(Context context, EventData data) {
        Intent intent = new Intent(context, CallsLogInfoActivity.class);
        intent.putExtra(EXTRA_EVENT_DATA, data);
        return intent;
    }

    public static Intent newInstance(Context context, EventData data, long contactId) {
        Intent intent = newInstance(context, data);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        return intent;
    }

    @Override
    public Fragment getFragment() {
        // Without event data there is nothing to show, so the activity finishes and returns no
        // fragment.
        EventData data = getIntent().getParcelableExtra(EXTRA_EVENT_DATA);
        if (data == null) {
            finish();
            return null;
        }
        long contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
        // The -1 default means no contact was passed; any id of 0 or above, including 0, selects
        // the contact fragment.
        if (contactId >= 0) {
            return ContactCallsLogInfoFragment.newInstance(data, contactId);
        }
        return CallsLogInfoFragment.newInstance(data);
    }

    /**
     * The calls log details of a number that belongs to a contact.
     */
    public static class ContactCallsLogInfoFragment extends CallsLogInfoFragment {

        private static final String KEY_CONTACT_ID = "contact_id";

        private Contact mContact;

        public static ContactCallsLogInfoFragment newInstance(EventData data, long contactId) {
            ContactCallsLogInfoFragment fragment = new ContactCallsLogInfoFragment();
            Bundle args = new Bundle();
            // Stored under the parent's KEY_EVENT_DATA, so the inherited code reads the event the
            // same way for both fragments.
            args.putParcelable(KEY_EVENT_DATA, data);
            args.putLong(KEY_CONTACT_ID, contactId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no DAO provider mContact stays null, and every override falls back to the
            // parent's behaviour.
            if (ContactsDAOProvider.getProvider() != null) {
                mContact = ContactsDAOProvider.getProvider().fetchByContactId(getArguments().getLong(KEY_CONTACT_ID));
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (mContact != null) {
                // Hidden only when the contact was found, since the number then already belongs to
                // a contact.
                mAddUserSection.setVisibility(View.GONE);
            }
        }

        @Override
        protected String getName() {
            // An empty or missing display name falls back to the parent's title.
            if (mContact != null && !TextUtils.isEmpty(mContact.getDisplayName())) {
                return mContact.getDisplayName();
            }
            return super.getName();
        }

        @Override
        protected String getSubTitle() {
            // With a contact the title shows the name, so the subtitle shows the number instead.
            return mContact != null ? eventData.getNumber() : super.getSubTitle();
        }
    }
}
